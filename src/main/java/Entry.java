/**
 * One chained slot of an LruCache bucket.
 */
final class Entry {
    int hash;
    int key;
    int lastUsed;
    Object value;
    /**
     * Next entry in the same bucket; null ends the chain.
     */
    Entry next;
}
