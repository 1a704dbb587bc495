package net.dalrolix.world.numberbook.activities.ui.utils

import android.content.Context
import android.preference.PreferenceManager

/**
 * Keeps every value in the default shared preferences, where the receivers and screens also read
 * some keys directly. A missing key reads as "".
 */
object MyPreferenceManager {
    fun saveToSharedPreferences(context: Context, key: String, value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply()
    }

    fun getFromSharedPreferences(context: Context, key: String): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "") ?: ""
    }
}
