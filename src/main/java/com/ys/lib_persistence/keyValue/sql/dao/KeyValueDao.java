/*
 * Declares the data-access operations for a typed key-value store. Each value kind (string, int,
 * float, long and byte array) has its own single insert, varargs batch insert, varargs batch
 * update, read-by-key, list, count-by-key and delete-by-key method. Single inserts return a long,
 * while batch, count and delete methods return an int. Some operations span the whole store rather
 * than one kind: counting, clearing, deleting one key and deleting by prefix.
 */
package com.ys.lib_persistence.keyValue.sql.dao;

import com.ys.lib_persistence.keyValue.sql.entity.BytesEntry;
import com.ys.lib_persistence.keyValue.sql.entity.FloatEntry;
import com.ys.lib_persistence.keyValue.sql.entity.IntEntry;
import com.ys.lib_persistence.keyValue.sql.entity.LongEntry;
import com.ys.lib_persistence.keyValue.sql.entity.StringEntry;

import java.util.List;

public interface KeyValueDao {

    long insertString(StringEntry entry);

    int insertStrings(StringEntry... entries);

    int updateStrings(StringEntry... entries);

    long insertInt(IntEntry intEntry);

    int insertInts(IntEntry... entries);

    int updateInts(IntEntry... entries);

    long insertFloat(FloatEntry floatEntry);

    int insertFloats(FloatEntry... entries);

    int updateFloats(FloatEntry... entries);

    long insertLong(LongEntry entry);

    int insertLongs(LongEntry... entries);

    int updateLongs(LongEntry... entries);

    long insertBytes(BytesEntry entry);

    int insertBytesAll(BytesEntry... entries);

    int updateBytes(BytesEntry... entries);

    byte[] readBytes(String key);

    long readLong(String key);

    float readFloat(String key);

    int countAll();

    int countStrings();

    int countLongs();

    int countAllRecords();

    List<StringEntry> listStrings();

    List<IntEntry> listInts();

    List<FloatEntry> listFloats();

    List<LongEntry> listLongs();

    List<BytesEntry> listBytes();

    String readString(String key);

    int readInt(String key);

    int countIntKey(String key);

    int countFloatKey(String key);

    int countLongKey(String key);

    int countStringKey(String key);

    int countBytesKey(String key);

    int clearAll();

    int deleteStringKey(String key);

    int deleteIntKey(String key);

    int deleteFloatKey(String key);

    int deleteLongKey(String key);

    int deleteBytesKey(String key);


    /**
     * Takes only a key with no value kind, unlike the per-kind delete methods above.
     */
    int deleteOne(String key);

    /**
     * Matches keys by their leading text rather than by an exact key.
     */
    int deletePrefix(String prefix);


}
