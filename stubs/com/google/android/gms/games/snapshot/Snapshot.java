package com.google.android.gms.games.snapshot;

/**
 * Stand-in for a saved snapshot of the player on the game's server, or an opened copy of one.
 */
public class Snapshot {
    final SnapshotMetadata metadata;
    final SnapshotContents contents;

    /** Stand-in constructor for a run or test that declares a snapshot stored earlier. */
    public Snapshot(String uniqueName, byte[] contents, long lastModified) {
        this(new SnapshotMetadata(uniqueName, lastModified, null), contents);
    }

    Snapshot(SnapshotMetadata metadata, byte[] contents) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(contents);
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
