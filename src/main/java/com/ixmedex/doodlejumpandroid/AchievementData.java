package com.ixmedex.doodlejumpandroid;

/**
 * One achievement as the engine sees it in messages 48 and 49: its id and its progress, 100 when
 * unlocked.
 */
public class AchievementData {
    public String achievement;
    public double progress;
}
