/*
 * Entry that pairs a string key with a byte-array value.
 */
package com.ys.lib_persistence.keyValue.sql.entity;

public class BytesEntry extends KeyValueEntry<byte[]> {


    public BytesEntry() {
    }

    public BytesEntry(String key, byte[] value) {
        super(key, value);
    }

}
