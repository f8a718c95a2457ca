/*
 * Pooled record of a touch id, event type and x, y position.
 */
package com.ixmedex.doodlejumpandroid;

public class UITouch extends Resuable {
    public int id;
    public int eventType;
    public float x;
    public float y;
}
