package fr.solrivo.smartguide.utils

import android.content.Context
import android.content.SharedPreferences

import fr.solrivo.smartguide.application.MainApp

/**
 * String values kept in the app's private preferences file.
 */
object SharedPref {

    fun read(key: String, defaultValue: String): String {
        return preferences().getString(key, defaultValue) ?: defaultValue
    }

    fun write(key: String, value: String) {
        preferences().edit().putString(key, value).apply()
    }

    private fun preferences(): SharedPreferences {
        val app = MainApp.getInstance()
        return app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
    }
}
