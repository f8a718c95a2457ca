/*
 * Pooled record of three float components, reused through Resuable's next link.
 */
package com.ixmedex.doodlejumpandroid;

public class UIAccel extends Resuable {
    public float x;
    public float y;
    public float z;
}
