/*
 * Keeps the signed-in user's fields and free-form string settings in one private SharedPreferences
 * file, with key names read from string resources. Writes go through a single shared editor and
 * commit after every put. Reads fall back to 0 or the text "null" when an entry is missing.
 */
package com.caltezo.memberzone.utility

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.model.User

class PreferencesTools(val context: Context) {

    private val PREFERENCES_NAME = "memberxone_pref"
    private val prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    private val DEFAULT_INTEGER = 0
    val DEFAULT_LONG: Long = 0
    private val DEFAULT_FONT_SIZE = 16F
    val DEFAULT_STRING = "null"

    /**
     * Created once and reused by every save, so each put is written out by the commit that follows
     * it.
     */
    private var editor = prefs.edit()

    fun isUserSignedIn(): Boolean{
        // Checks only that the token key exists, not what value it holds.
        return prefs.contains(context.resources.getString(R.string.pref_user_token))
    }

    @SuppressLint("CommitPrefEdits")
    fun saveSetting(key: String, value: String) {
        editor.putString(key,value).commit()
    }

    fun getSetting(key: String): String {
        // A missing key yields the literal text "null", so callers must compare against
        // DEFAULT_STRING rather than test for null.
        return prefs.getString(
            key,
            DEFAULT_STRING
        ) ?: DEFAULT_STRING
    }

    fun saveUser(user: User) {
        // Each field is committed on its own, so a user is saved as five separate writes.
        this.editor.putInt(context.resources.getString(R.string.pref_user_id), user.id).commit()
        this.editor.putString(context.resources.getString(R.string.pref_user_username), user.username).commit()
        this.editor.putString(context.resources.getString(R.string.pref_user_token), user.token).commit()
        this.editor.putString(context.resources.getString(R.string.pref_user_app), user.app).commit()
        this.editor.putString(context.resources.getString(R.string.pref_user_device), user.device).commit()
    }

    val user: User get() {
        // Reads every field again on each access; if nothing is saved, the user has id 0 and
        // "null" for each string.
        return User(prefs.getInt(context.resources.getString(R.string.pref_user_id), DEFAULT_INTEGER),
            prefs.getString(context.resources.getString(R.string.pref_user_username), DEFAULT_STRING) ?: DEFAULT_STRING,
            prefs.getString(context.resources.getString(R.string.pref_user_token), DEFAULT_STRING) ?: DEFAULT_STRING,
            prefs.getString(context.resources.getString(R.string.pref_user_app), DEFAULT_STRING) ?: DEFAULT_STRING,
            prefs.getString(context.resources.getString(R.string.pref_user_device), DEFAULT_STRING) ?: DEFAULT_STRING)
    }
}
