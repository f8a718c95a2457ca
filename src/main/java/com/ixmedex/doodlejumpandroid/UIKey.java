/*
 * Pooled record of a key code and action, reused through next.
 */
package com.ixmedex.doodlejumpandroid;

public class UIKey extends Resuable {
    public int keyCode;
    public int action;
}
