package net.dalrolix.world.numberbook.activities.ui.utils

import android.content.Context
import java.util.Locale

object LocaleHelper {
    /**
     * Returns a context whose configuration uses the given language, and makes it the default
     * locale.
     */
    fun onAttach(context: Context, lang: String): Context {
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
