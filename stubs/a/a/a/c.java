package a.a.a;

/**
 * Stand-in for the crash reporter's listener type.
 */
public interface c
{
	boolean shouldAutoUploadCrashes();
}
