/*
 * Entry that pairs a string key with a string value.
 */
package com.ys.lib_persistence.keyValue.sql.entity;

public class StringEntry extends KeyValueEntry<String> {

    public StringEntry() {
    }

    public StringEntry(String key, String value) {
        super(key, value);
    }

}
