package com.google.android.gms.games.snapshot;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game server's saved games: the player's snapshots by name, kept in memory;
 * commitAndClose stores an opened snapshot's contents with the time of the commit.
 */
public class Snapshots {

    public static class LoadSnapshotsResult {
        private final List<SnapshotMetadata> snapshots;

        LoadSnapshotsResult(List<SnapshotMetadata> snapshots) {
            this.snapshots = snapshots;
        }

        public Status getStatus() {
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public List<SnapshotMetadata> getSnapshots() {
            return snapshots;
        }

        public void release() {
            snapshots.clear();
        }
    }

    public static class OpenSnapshotResult {
        private final Snapshot snapshot;

        OpenSnapshotResult(Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        /** Null stands for a snapshot that is open already and not yet closed. */
        public Status getStatus() {
            return new Status(snapshot != null ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_SNAPSHOT_ALREADY_OPEN);
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }
    }

    public static class CommitSnapshotResult {
        public Status getStatus() {
            return new Status(GamesStatusCodes.STATUS_OK);
        }
    }

    private final Map<String, Snapshot> saved = new LinkedHashMap<String, Snapshot>();
    private final Set<String> opened = new HashSet<String>();

    /** Stand-in method for a run or test: the player's saved snapshots are these and no others. */
    public synchronized void declare(Snapshot... snapshots) {
        saved.clear();
        opened.clear();
        for (Snapshot s : snapshots) {
            saved.put(s.metadata.getUniqueName(), s);
        }
    }

    public synchronized PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
        checkConnected(client);
        List<SnapshotMetadata> all = new ArrayList<SnapshotMetadata>();
        for (Snapshot s : saved.values()) {
            all.add(s.metadata);
        }
        return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult(all));
    }

    /**
     * Opens a copy of the named snapshot; callers always ask to create it when missing. A snapshot
     * stays open, and can't be opened again, until it is committed or discarded.
     */
    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfMissing) {
        checkConnected(client);
        if (!opened.add(name)) {
            return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(null));
        }
        Snapshot stored = saved.get(name);
        Snapshot opened = stored != null
                ? new Snapshot(stored.metadata, stored.contents.bytes)
                : new Snapshot(new SnapshotMetadata(name, 0, null), new byte[0]);
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(opened));
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change) {
        checkConnected(client);
        String name = snapshot.metadata.getUniqueName();
        opened.remove(name);
        saved.put(name, new Snapshot(new SnapshotMetadata(name, System.currentTimeMillis(), change.description),
                snapshot.contents.bytes));
        return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult());
    }

    /** Closes an opened snapshot and drops its changes; the stored one stays as it was. */
    public synchronized void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        opened.remove(snapshot.metadata.getUniqueName());
    }

    public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton,
            boolean allowDelete, int maxSnapshots) {
        return new Intent("com.google.android.gms.games.SELECT_SNAPSHOT").putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton).putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots);
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
    }
}
