package com.google.android.gms.games.snapshot;

import java.io.IOException;

/**
 * Stand-in for the bytes of an opened snapshot.
 */
public class SnapshotContents {
    byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] readFully() throws IOException {
        return bytes.clone();
    }

    /** Replaces the whole contents. */
    public void writeBytes(byte[] content) {
        bytes = content.clone();
    }
}
