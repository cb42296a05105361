/*
 * Checks the key-value persistence layer under Robolectric: the static KeyValueStore facade,
 * KeyValueStorage and SqlSharedPreferences reading the same data, the KeyValueProvider queried
 * through the content resolver, and ModuleKeyValueStore. Keys are stored with a type suffix, as
 * "x@i", "f@f" and "model@s" show. Reading a string under a key stored as another type converts
 * the value to text. One test installs another package's provider and switches KeyValueProvider's
 * authority, so the same calls go through the resolver protocol. Host.newProcess after each test
 * closes the database and resets the store and the authority.
 */
package com.ys.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.ys.lib_persistence.keyValue.sql.KeyValueDatabase;
import com.ys.lib_persistence.keyValue.sql.KeyValueProvider;
import com.ys.lib_persistence.keyValue.sql.KeyValueStorage;
import com.ys.lib_persistence.keyValue.sql.entity.StringEntry;
import com.ys.lib_persistence.keyValue.sql.SqlSharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.persist.module.ModuleKeyValueStore;
import app.persist.store.KeyValueStore;
import controller.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStoreTest {
    /**
     * Robolectric's application; creating it runs the app's startup, which already writes the
     * program info checked below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Resetting the authority here matters after the cross-package test, which points
        // KeyValueProvider at another authority.
        Host.newProcess();
    }

    @Test
    public void appStartSavesProgramInfo() {
        // Nothing is put before these reads, so the values come from application startup; the keys
        // are the package name joined to a field name.
        assertEquals("PYS01", KeyValueStore.getString("com.ys.service_ProgramId", ""));
        assertEquals("YsServiceUlk", KeyValueStore.getString("com.ys.service_Name", ""));
        assertEquals("RELEASE", KeyValueStore.getString("com.ys.service_Flag", ""));
    }

    @Test
    public void typedValuesSurviveANewStorage() {
        KeyValueStore.put("count", 7);
        KeyValueStore.put("stamp", 1234567890123L);
        KeyValueStore.put("name", "ys");
        // A freshly built KeyValueStorage reads what KeyValueStore wrote, so the data lives in the
        // database, not in an object.
        KeyValueStorage storage = new KeyValueStorage(app);
        assertEquals(7, storage.getInt("count", -1));
        assertEquals(1234567890123L, storage.getLong("stamp", -1));
        assertEquals("ys", storage.getString("name", null));
        // A key that was never written returns the supplied default.
        assertEquals(-1, storage.getInt("missing", -1));
    }

    @Test
    public void getStringTurnsAnotherTypeUnderTheSameKeyIntoText() {
        KeyValueStore.put("x", 5);
        assertEquals("5", KeyValueStore.getString("x", null));
        KeyValueStore.put("flag", true);
        // A boolean reads back as the text "1"; ModuleKeyValueStore gives "true" instead.
        assertEquals("1", KeyValueStore.getString("flag", null));
        KeyValueStore.put("y", "");
        // The key first holds an empty string, then a long; getString returns "12", not the empty
        // string.
        KeyValueStore.put("y", 12L);
        assertEquals("12", KeyValueStore.getString("y", ""));
        assertEquals("d", KeyValueStore.getString("none", "d"));
    }

    @Test
    public void containsAndGetAllSeeEveryType() {
        KeyValueStore.put("x", 5);
        KeyValueStore.put("f", 1.5f);
        SqlSharedPreferences preferences = new SqlSharedPreferences(app);
        assertTrue(preferences.contains("x"));
        assertTrue(preferences.contains("f"));
        assertFalse(preferences.contains("none"));
        // getAll keys carry the type suffix, @i for int and @f for float, and the values keep
        // their types.
        assertEquals(5, preferences.getAll().get("x@i"));
        assertEquals(1.5f, preferences.getAll().get("f@f"));
    }

    @Test
    public void emptyKeyIsRefused() {
        // An empty key is refused, and put reports this by returning false.
        assertFalse(KeyValueStore.put("", 1));
    }

    @Test
    public void providerAnswersResolverQueriesAndInserts() {
        KeyValueStore.put("model", "M1");
        Uri base = Uri.parse("content://com.ys.service.sql");
        // The path is a table segment followed by the suffixed key; the row has a type column (0
        // for this string) and a value column.
        try (Cursor cursor = app.getContentResolver().query(Uri.withAppendedPath(base, "kv_str/model@s"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow("type")));
            assertEquals("M1", cursor.getString(cursor.getColumnIndexOrThrow("value")));
        }
        try (Cursor cursor = app.getContentResolver().query(Uri.withAppendedPath(base, "kv_str/none@s"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // A missing key still yields a row, with type -1, rather than an empty cursor.
            assertEquals(-1, cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        }
        ContentValues values = new ContentValues();
        // Insert values are keyed by the suffixed key; the returned URI's second path segment is
        // the new row id, which must be positive.
        values.put("abc@s", "hello");
        Uri inserted = app.getContentResolver().insert(Uri.withAppendedPath(base, "kv_str/abc@s"), values);
        assertTrue(Long.parseLong(inserted.getPathSegments().get(1)) > 0);
        // A value inserted through the resolver is visible through KeyValueStore.
        assertEquals("hello", KeyValueStore.getString("abc", null));
    }

    @Test
    public void anotherPackagesProviderIsReachedThroughTheProtocol() {
        // Fakes an installed package whose KeyValueProvider has another authority, so reads and
        // writes can be sent across to it.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.tcn.vending.sql";
        provider.packageName = "com.tcn.vending";
        provider.name = KeyValueProvider.class.getName();
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.tcn.vending";
        vending.providers = new ProviderInfo[]{provider};
        shadowOf(app.getPackageManager()).installPackage(vending);
        Robolectric.buildContentProvider(KeyValueProvider.class).create(provider);
        // The target authority is recorded in the local database under KVAuthority and also set on
        // KeyValueProvider, before SqlSharedPreferences is created.
        KeyValueDatabase.getInstance(app).keyValueDao().insertString(new StringEntry("KVAuthority@s", "com.tcn.vending.sql"));
        KeyValueProvider.setAuthority("com.tcn.vending.sql");

        SqlSharedPreferences preferences = new SqlSharedPreferences(app);
        // putValue returns true for int, boolean and string values written through the other
        // package's provider.
        assertTrue(preferences.putValue("door", 3));
        assertTrue(preferences.putValue("open", true));
        assertTrue(preferences.putValue("label", "A"));
        assertEquals(3, preferences.getInt("door", 0));
        assertTrue(preferences.getBoolean("open", false));
        assertEquals("A", preferences.getString("label", null));
        assertTrue(preferences.contains("door"));
        assertFalse(preferences.contains("none"));
        assertEquals(3, preferences.getAll().get("door@i"));
    }

    @Test
    public void moduleStoreKeepsTypesAndFallsBackToText() {
        // ModuleKeyValueStore keeps typed getters, and its getString turns other stored types into
        // text.
        ModuleKeyValueStore store = new ModuleKeyValueStore(app);
        assertTrue(store.put("n", 42));
        assertTrue(store.put("t", 99L));
        assertTrue(store.put("s", "v"));
        assertEquals(42, store.getInt("n", 0));
        assertEquals(99L, store.getLong("t", 0));
        assertEquals("v", store.getString("s", null));
        assertEquals("42", store.getString("n", null));
        store.put("both", "");
        store.put("both", 7L);
        // As with KeyValueStore, the long written after the empty string is what getString
        // returns: "7".
        assertEquals("7", store.getString("both", ""));
        store.put("flag", true);
        // Unlike KeyValueStore, a boolean reads back as "true"; the repeated read checks that a
        // second read gives the same answer.
        assertEquals("true", store.getString("flag", "d"));
        assertEquals("true", store.getString("flag", "d"));
        // A value of an unsupported type is refused with false.
        assertFalse(store.put("list", new Object()));
    }

    @Test
    public void lockFlagIsKeptInTheStore() {
        // The lock flag set through AppPrefs is kept in the store under LockFlagNumber.
        AppPrefs.getInstance().setLockFlag("LOCK0001");
        assertEquals("LOCK0001", AppPrefs.getInstance().getLockFlag());
        assertEquals("LOCK0001", KeyValueStore.getString("LockFlagNumber", ""));
    }
}
