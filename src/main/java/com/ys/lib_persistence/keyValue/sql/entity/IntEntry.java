/*
 * Entry that pairs a string key with a boxed integer value.
 */
package com.ys.lib_persistence.keyValue.sql.entity;

public class IntEntry extends KeyValueEntry<Integer> {

    public IntEntry() {
    }

    public IntEntry(String key, Integer value) {
        super(key, value);
    }

}
