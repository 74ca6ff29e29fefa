/*
 * Opens event_queue.db and, on first use, creates two tables: one for queued events and one
 * holding a count per category and device.
 */
package co.ab180.airbridge.internal.storage.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "event_queue.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // uuid is the primary key, so no two queued rows can share a uuid, and body holds the
        // event as text.
        db.execSQL("CREATE TABLE event (uuid TEXT PRIMARY KEY, type INTEGER, created_at INTEGER, body TEXT)")
        db.execSQL(
            "CREATE TABLE category_record (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "category_id TEXT, device_uuid TEXT, count INTEGER)"
        )
    }

    // The schema has one version, so there is nothing to migrate yet.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
