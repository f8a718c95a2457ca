package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a Firebase Realtime Database location: a path into FirebaseDatabase's tree.
 * Writing null or removing a location also drops parents left empty. The project's rule: the
 * app's reads need a signed-in user, otherwise they are cancelled. getValue is the support
 * team's own read.
 */
public final class DatabaseReference {

    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = name;
        return new DatabaseReference(database, childPath);
    }

    public void setValue(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            value = ((Number) value).longValue();
        }
        put(path.length, value);
    }

    public void setPriority(Object priority) {
        synchronized (database.root) {
            if (get() instanceof Map) {
                child(".priority").put(path.length + 1, priority);
            }
        }
    }

    public void removeValue() {
        put(path.length, null);
    }

    /** A copy of the value here: a map for an inner location, null when nothing is here. */
    public Object getValue() {
        synchronized (database.root) {
            return copy(get());
        }
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final boolean allowed = FirebaseAuth.getInstance().getCurrentUser() != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (allowed) {
                    listener.onDataChange(new DataSnapshot(getValue()));
                } else {
                    listener.onCancelled(new DatabaseError("Permission denied"));
                }
            }
        });
    }

    private Object get() {
        Object node = database.root;
        for (String name : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(name) : null;
        }
        return node;
    }

    /** Sets the first depth names of the path to value; the root itself is only ever cleared. */
    @SuppressWarnings("unchecked")
    private void put(int depth, Object value) {
        synchronized (database.root) {
            if (depth == 0) {
                database.root.clear();
                return;
            }
            Map<String, Object>[] parents = new Map[depth];
            Map<String, Object> node = database.root;
            for (int i = 0; i < depth - 1; i++) {
                parents[i] = node;
                Object next = node.get(path[i]);
                if (!(next instanceof Map)) {
                    if (value == null) {
                        return;
                    }
                    next = new TreeMap<String, Object>();
                    node.put(path[i], next);
                }
                node = (Map<String, Object>) next;
            }
            parents[depth - 1] = node;
            if (value != null) {
                node.put(path[depth - 1], value);
                return;
            }
            node.remove(path[depth - 1]);
            for (int i = depth - 1; i > 0 && parents[i].isEmpty(); i--) {
                parents[i - 1].remove(path[i - 1]);
            }
        }
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<String, Object>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }
}
