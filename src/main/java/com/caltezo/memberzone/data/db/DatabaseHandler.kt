/*
 * Stores channels in a local SQLite table of id, channel name and logo. SQLiteOpenHelper calls
 * onCreate on first open and onUpgrade when DATABASE_VERSION rises. saveChannel inserts one row.
 * isChannelAvailable and getChannelsCount count matching rows, and getChannels returns all rows
 * newest first.
 */
package com.caltezo.memberzone.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.caltezo.memberzone.data.entity.Channel

class DatabaseHandler(context: Context)
    : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // INTEGER PRIMARY KEY makes id an alias of the rowid, so SQLite assigns it when an insert
        // leaves it out.
        val CREATE_CHANNELS_TABLE = ("CREATE TABLE " + TABLE_CHANNELS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_CHANNEL + " TEXT,"
                + KEY_LOGO + " TEXT" + ")")
        db.execSQL(CREATE_CHANNELS_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Dropping and recreating the table discards every saved channel on any version change.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CHANNELS")
        onCreate(db)
    }

    /**
     * Nothing in the table stops a channel name from appearing twice, so duplicates are avoided
     * only if isChannelAvailable is checked first.
     */
    fun saveChannel(channel: Channel) {
        val db = writableDatabase
        val values = ContentValues()
        values.put(KEY_CHANNEL, channel.channel)
        values.put(KEY_LOGO, channel.logo)

        db.insert(TABLE_CHANNELS, null, values)
        db.close()
    }

    //This method will check channel is already available
    fun isChannelAvailable(channel: String): Boolean {
        val selectQuery = "SELECT  * FROM $TABLE_CHANNELS WHERE channel = ?"
        val db = this.readableDatabase
        // The name is a bound argument, so quotes need no escaping; the match is exact and
        // case-sensitive.
        val cursor = db.rawQuery(selectQuery, arrayOf(channel))
        val count = cursor.count
        cursor.close()
        return count > 0
    }

    val getChannels: ArrayList<Channel>
        get() {
            val channels = ArrayList<Channel>()
            // The id is assigned as one more than the current largest, so descending order puts
            // the latest saved channel first.
            val selectQuery = "SELECT  * FROM $TABLE_CHANNELS ORDER BY id DESC"
            val db = this.writableDatabase
            val cursor = db.rawQuery(selectQuery, null)
            // moveToFirst is false on an empty table, and an empty list is returned.
            if (cursor.moveToFirst()) {
                do {
                    // Columns are read by position following the CREATE TABLE order: 0 id, 1
                    // channel, 2 logo.
                    val channelName = cursor.getString(1)
                    val channelLogo = cursor.getString(2)
                    channels.add(Channel(channelName, channelLogo))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return channels
        }

    //This method is to get channel count
    fun getChannelsCount(): Int {
        val selectQuery = "SELECT  * FROM $TABLE_CHANNELS"
        val db = this.readableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        val count = cursor.count
        cursor.close()
        return count
    }

    companion object {
        /**
         * Raising this value triggers onUpgrade on the next open.
         */
        var DATABASE_VERSION = 1
        var DATABASE_NAME = "viewmarket_db"
        var TABLE_CHANNELS = "channels"
        var KEY_ID = "id"
        var KEY_CHANNEL = "channel"
        var KEY_LOGO = "logo"
    }
}
