/*
 * Holds one synced value whose kind is chosen by a numeric code. The codes fall into bands of 100:
 * 0–99 int, 100–199 double, 200–299 string and 300–399 high-score list. Each type test checks the
 * band, so for example SYNC_INT_HIGHEST = 2 counts as an int, and only the matching value field is
 * meant to be read.
 */
package com.ixmedex.doodlejumpandroid;

public class SyncVariant {
    public int syncType;
    public int valueAsInt;
    public double valueAsDouble;
    public String valueAsString;
    public HighScoreEntry[] valueAsHighScoreList;

    static public final int SYNC_INT_ACCUMULATING = 0;
    static public final int SYNC_INT_LATEST = 1;
    static public final int SYNC_INT_HIGHEST = 2;
    static public final int SYNC_DOUBLE_ACCUMULATING = 100;
    static public final int SYNC_STRING_LATEST = 200;
    static public final int SYNC_INT_HIGHSCORE_LIST = 300;

    public boolean isIntType() {
        // There is no lower bound, so negative codes also count as int types.
        return syncType < SYNC_DOUBLE_ACCUMULATING;
    }

    public boolean isDoubleType() {
        return (syncType >= SYNC_DOUBLE_ACCUMULATING && syncType < SYNC_STRING_LATEST);
    }

    public boolean isStringType() {
        return syncType >= SYNC_STRING_LATEST && syncType < SYNC_INT_HIGHSCORE_LIST;
    }

    public boolean isHighScoreListType() {
        return syncType >= SYNC_INT_HIGHSCORE_LIST && syncType < SYNC_INT_HIGHSCORE_LIST + 100;
    }

    public static class HighScoreEntry {

        HighScoreEntry() {
        }

        public int score;
        public String name = "";
        public String date = "";

        /**
         * XORs the name hash, the score and the date hash, with a null string counting as 0.
         * Because XOR is symmetric, swapping name and date gives the same value.
         */
        public int getHashCode() {
            int hname = 0;
            int hdate = 0;

            if (name != null)
                hname = name.hashCode();

            if (date != null)
                hdate = date.hashCode();

            return (hname ^ score ^ hdate);
        }
    }
}
