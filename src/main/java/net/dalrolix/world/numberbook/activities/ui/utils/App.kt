package net.dalrolix.world.numberbook.activities.ui.utils

import android.app.Application
import android.content.Context
import android.preference.PreferenceManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Both are lateinit, so reading app or context before onCreate runs throws.
        app = this
        context = this
    }

    override fun attachBaseContext(base: Context) {
        // Applies the saved "lang" locale before any resources load; with no saved language the
        // system locale stays.
        if (PreferenceManager.getDefaultSharedPreferences(base).getString("lang", "") != "") {
            val lang = PreferenceManager.getDefaultSharedPreferences(base).getString("lang", "")
            super.attachBaseContext(LocaleHelper.onAttach(base, lang!!))
        } else {
            super.attachBaseContext(base)
        }
    }

    companion object {
        lateinit var app: App
        lateinit var context: Context
    }
}
