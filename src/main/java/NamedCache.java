/**
 * An LruCache keyed by a String's hash, for the lookups that name their entries.
 */
public final class NamedCache {
    public final LruCache cache = new LruCache();

    public final Object get(String name, int time) {
        // Names are keyed by hashCode alone, so two names with equal hashes share one entry.
        return cache.get(name.hashCode(), time);
    }

    public final Object lookup(String name, int time) {
        return get(name, time);
    }

    public final Object load(String name, int time) {
        return get(name, time);
    }

    public final void put(String name, Object value) {
        cache.put(name.hashCode(), value);
    }

    public final Object remove(String name) {
        return cache.remove(name.hashCode());
    }
}
