package co.ab180.airbridge.internal.storage.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Holds the `log` table, where the Reporter keeps error reports until they are sent. */
internal class DatabaseStorage(context: Context) : SQLiteOpenHelper(context, "airbridge.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE log (uuid TEXT PRIMARY KEY, level INTEGER NOT NULL, data TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
