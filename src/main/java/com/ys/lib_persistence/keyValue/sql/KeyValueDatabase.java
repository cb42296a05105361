package com.ys.lib_persistence.keyValue.sql;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.ys.lib_persistence.keyValue.sql.dao.KeyValueDao;

import java.io.File;

import app.persist.store.KeyValueStore;

public abstract class KeyValueDatabase extends RoomDatabase {

    public abstract KeyValueDao keyValueDao();

    private static volatile KeyValueDatabase instance;

    /**
    getInstance - Returns the lazily created singleton instance of the database

    @param context the context used to build the database

    @return singleton of the KeyValueDatabase */
    public static KeyValueDatabase getInstance(Context context) {

        // Double-checked locking: the volatile field makes a fully built instance visible to other
        // threads, and the second null check inside the lock stops two threads that both saw null
        // from each building a database.
        if (instance == null) {
            synchronized (KeyValueDatabase.class) {
                if (instance == null) {
                    instance = buildDatabase(context);
                }
            }
        }
        return instance;
    }

    /**
    buildDatabase - Builds the keyValue database, stored either in the app's database folder
    or in the YSConfig folder of the external storage

    @param context context used to build the database

    @return KeyValueDatabase instance */
    private static KeyValueDatabase buildDatabase(Context context) {

        String DB_NAME;
        // The storage type is read only on the first call, because the instance is cached for the
        // rest of the process. Type 1 passes a bare file name, and any other value passes an
        // absolute path under external storage.
        if (KeyValueStore.getStorageType() == 1) {

            DB_NAME = "YS_CONFIG.db";

        }else {

            DB_NAME = Environment.getExternalStorageDirectory()+"/YSConfig/YS_CONFIG.db";

            // SQLite does not create missing parent folders, so the YSConfig folder is made before
            // the database is opened.
            File file = new File(Environment.getExternalStorageDirectory()+"/YSConfig");
            if(!file.exists())file.mkdirs();

        }

        RoomDatabase.Builder<KeyValueDatabase> builder = Room.databaseBuilder(context, KeyValueDatabase.class, DB_NAME);
        builder.allowMainThreadQueries();
        builder.enableMultiInstanceInvalidation();
        builder.fallbackToDestructiveMigration();
        builder.fallbackToDestructiveMigrationFrom(1);
        builder.fallbackToDestructiveMigrationOnDowngrade();
        builder.addCallback(new Callback() {

                    @Override
                    public void onCreate(SupportSQLiteDatabase db) {
                        super.onCreate(db);
                        Log.e("KeyValueDataBase","onCreate");
                    }

                    @Override
                    public void onDestructiveMigration(SupportSQLiteDatabase db) {
                        super.onDestructiveMigration(db);
                    }

                    @Override
                    public void onOpen(SupportSQLiteDatabase db) {
                        super.onOpen(db);
                        Log.e("KeyValueDataBase","onOpen");
                    }
                });
        return builder.build();
    }



}
