package com.ixmedex.doodlejumpandroid;

/**
 * Base of every pooled object: Pool links free objects through next.
 */
public class Resuable {
    Resuable next;
}
