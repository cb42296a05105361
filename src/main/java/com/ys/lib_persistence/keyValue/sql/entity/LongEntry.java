/*
 * Entry that pairs a string key with a boxed long value.
 */
package com.ys.lib_persistence.keyValue.sql.entity;

public class LongEntry extends KeyValueEntry<Long> {

    public LongEntry() {
    }

    public LongEntry(String key, Long value) {
        super(key, value);
    }

}
