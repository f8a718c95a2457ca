package com.ixdenor.analytics.mobile.aer.a.a;

public final class a_2
{
   /**
    * Does nothing. The argument is ignored.
    */
   public static void a(final Object pObject)
   {}
}
