/*
 * Entry that pairs a string key with a boxed float value.
 */
package com.ys.lib_persistence.keyValue.sql.entity;

public class FloatEntry extends KeyValueEntry<Float> {

    public FloatEntry() {
    }

    public FloatEntry(String key, Float value) {
        super(key, value);
    }

}
