/*
 * Declares a checked exception type with no fields or behavior of its own.
 */
package com.ixdenor.analytics.mobile.aer.a.b;

public class b extends Exception
{
}
