/*
 * Provides a static method that accepts an exception and ignores it.
 */
package com.ixdenor.analytics.mobile.aer.a.b;

public final class a_2
{
  public static void a(final Exception ex)
  {}
}
