/*
 * Opens the addressbook.sqlite database at version 1; onCreate defines no tables, and an upgrade
 * drops any contacts table before calling onCreate.
 */
package com.norlerio.armorxmail.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactsDB extends SQLiteOpenHelper {
    private String tag = ContactsDB.class.getSimpleName();

    /**
     * Raising this makes the next open call onUpgrade, which deletes the contacts table and its
     * rows.
     */
    public static final Integer DATABASE_VERSION = 1;

    public ContactsDB(Context context) {
        super(context, "addressbook.sqlite", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS contacts");
        // 重建数据表
        onCreate(db);
    }
}
