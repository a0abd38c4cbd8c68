import java.util.Hashtable;

/**
 * Named settings kept in the RecordStore; ChatApp.flushStore writes them out.
 */
public final class Settings extends Hashtable {

    public final void saveString(String key, String value) {
        put(key, value);
    }

    /** slot 0 is the value itself. */
    public final Object loadValue(String key, int slot) {
        // The slot is not used; the key alone picks the value.
        return get(key);
    }
}
