package app.persist.store;

/**
 * The typed key-value store behind KeyValueStore: put takes a bare key, and the value's type
 * picks where it is kept.
 */
public interface KeyValueBackend {
    boolean put(String key, Object value);

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    String getString(String key, String defValue);
}
