package com.google.android.gms.games.snapshot;

/**
 * Stand-in for a saved snapshot's description on the game's server: its name, when it was last
 * stored and the description that came with it.
 */
public class SnapshotMetadata {
    private final String uniqueName;
    private final long lastModified;
    final String description;

    SnapshotMetadata(String uniqueName, long lastModified, String description) {
        this.uniqueName = uniqueName;
        this.lastModified = lastModified;
        this.description = description;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public long getLastModifiedTimestamp() {
        return lastModified;
    }
}
