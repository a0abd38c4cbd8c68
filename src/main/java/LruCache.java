/**
 * LruCache, LRU caching of Objects under int keys
 */
final public class LruCache {

    // the hash table data
    private transient Entry table[];

    // the current number of elements
    public transient int count;

    // rehash at size
    private int threshold;

    /**
     * Rejects negative capacity and turns 0 into one bucket. The threshold is 75% of the size,
     * rounded down: 11 gives 8, while 1 gives 0, so the first put on a one-bucket table grows it
     * to 3 buckets.
     */
    private LruCache(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException();
        }

        int initialSize = initialCapacity == 0 ? 1 : initialCapacity;

        table = new Entry[initialSize];

        threshold = (initialSize * 75) / 100;
    }

    public LruCache() {
        this(11);
    }

    /**
     * The key itself is the hash; masking the sign bit keeps the bucket index non-negative, e.g.
     * key -1 maps to 0x7FFFFFFF % 11. A hit stamps the caller's time, so reads keep an entry from
     * eviction.
     */
    synchronized public final Object get(int key, int time) {
        int hash = key;

        final Entry t[] = table;

        for (Entry e = t[(hash & 0x7FFFFFFF) % t.length]; e != null; e = e.next) {
            if (e.hash == hash && e.key == key) {
                e.lastUsed = time;
                return e.value;
            }
        }

        return null;
    }

    /**
     * Grows to twice plus one, e.g. 11 to 23 with threshold 17. It relinks the existing entries
     * into the new buckets without allocating. It is only reached from put, which holds the lock.
     */
    private void rehash() {
        final int oldCapacity = table.length;
        final Entry oldTable[] = table;

        final int newCapacity = oldCapacity * 2 + 1;
        final Entry newTable[] = new Entry[newCapacity];

        threshold = (newCapacity * 75) / 100;
        table = newTable;

        for (int i = oldCapacity; i-- > 0;) {

            for (Entry old = oldTable[i]; old != null;) {
                Entry e = old;
                old = old.next;

                int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                e.next = newTable[index];
                newTable[index] = e;
            }
        }
    }

    /**
     * A null value is rejected. An existing key keeps its entry, with its value swapped and
     * stamped with ChatApp.frameCount, and returns the old value. A new key returns null.
     */
    synchronized public final Object put(int key, Object value) {
        // Makes sure the value is not null
        if (value == null) {
            throw new NullPointerException();
        }

        // Replaces the value if the key is already in the hashtable.
        int hash = key;

        Entry t[] = table;

        int index = (hash & 0x7FFFFFFF) % t.length;

        Entry e;

        for (e = t[index]; e != null; e = e.next) {
            if (e.hash == hash && e.key == key) {
                Object old = e.value;
                e.value = value;
                e.lastUsed = ChatApp.frameCount;
                return old;
            }
        }

        if (count >= threshold) {
            rehash();

            // t and index still point at the old table, so the insert is retried against the grown
            // one; the retry cannot loop again because count is now below the new threshold.
            return put(key, value);
        } else {
            e = new Entry();
        }

        e.hash = hash;
        e.key = key;
        e.lastUsed = ChatApp.frameCount;
        e.value = value;

        e.next = t[index];
        t[index] = e;
        count++;

        return null;
    }

    /**
     * Buckets are emptied but capacity and threshold stay at their grown size.
     */
    synchronized public final void clear() {
        for (int i = table.length; --i >= 0;) {
            table[i] = null;
        }

        count = 0;
    }

    synchronized Object remove(int key) {
        int hash = key;

        Entry t[] = table;

        int index = (hash & 0x7FFFFFFF) % t.length;

        Entry e = t[index];

        for (Entry prev = null; e != null; prev = e, e = e.next) {
            if (e.hash == hash && e.key == key) {
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    t[index] = e.next;
                }

                count--;

                return e.value;
            }
        }

        return null;
    }

    /**
     * Scans every entry for the smallest lastUsed. It removes that entry only if at least two
     * entries exist and the oldest is more than five ticks old. With time 100, lastUsed 94 is
     * removed and 95 is kept.
     */
    synchronized public final boolean evictOldest(int time) {
        Entry oldest = null;

        // This local shadows the field and counts the entries scanned.
        int count = 0;

        for (int j = table.length; j-- > 0;) {
            for (Entry e = table[j]; e != null; e = e.next) {
                if (oldest == null || e.lastUsed < oldest.lastUsed) {
                    oldest = e;
                }
                count++;
            }
        }

        if (count > 1 && oldest.lastUsed < time - 5) {
            remove(oldest.key);
            return true;
        }

        return false;

    }

    /**
     * Walking on through e.next after remove works because remove only relinks the neighbours and
     * leaves the removed entry's next intact.
     */
    synchronized public final void evictStale(int time) {
        for (int i = table.length; i-- > 0;) {
            for (Entry e = table[i]; e != null; e = e.next) {
                if (e.lastUsed < time - 5) {
                    remove(e.key);
                }
            }
        }
    }

    synchronized public final String toString() {
        return "not support";
    }
}
