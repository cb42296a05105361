/*
 * Generic key-value record with public fields. Neither constructor sets type, so it stays 0 unless
 * a caller assigns it.
 */
package com.ys.lib_persistence.keyValue.sql.entity;

public class KeyValueEntry<T> {

    public String key;
    public T value;
    public int type;

    public KeyValueEntry() {
    }

    public KeyValueEntry(String key, T value) {
        this.key = key;
        this.value = value;
    }

}
