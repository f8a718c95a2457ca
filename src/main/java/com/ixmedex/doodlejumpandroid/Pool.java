/*
 * Keeps a bounded free list of reusable objects so that hot paths can recycle them instead of
 * allocating. The list is linked through each object's own Resuable next field, so pooled types
 * must extend Resuable. There is no locking, so callers must serialize access.
 */
package com.ixmedex.doodlejumpandroid;

public class Pool<T> {
    public interface PoolObjectFactory<T> {
        public T createObject();
    }

    private final Pool.PoolObjectFactory<T> factory;
    private final int maxSize;
    private Resuable head;
    private int numObjectsInPool = 0;

    public Pool(int maxSize, PoolObjectFactory<T> factory) {

        this.factory = factory;
        this.maxSize = maxSize;
        head = null;
    }

    @SuppressWarnings("unchecked")
    public T obtain() {

        // With an empty list a fresh object comes from the factory, so obtain never returns null
        // unless the factory does.
        if (head == null) {
            return factory.createObject();
        } else {
            Resuable ref = head;
            head = head.next;
            --numObjectsInPool;
            return (T) ref;
        }
    }

    public void free(T o) {

        // Throws ClassCastException if o is not a Resuable.
        Resuable ref = (Resuable) o;

        // Once maxSize objects are held, further frees are dropped and left to the garbage
        // collector.
        if (numObjectsInPool < maxSize) {
            ref.next = head;
            head = ref;
            ++numObjectsInPool;
        }
    }
}
