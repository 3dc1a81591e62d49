/*
 * Keeps a single lifeData string in private SharedPreferences: save overwrites it, get reads it
 * back after a restart, and clear removes it.
 */
package com.priretia.app001

import android.content.Context

object LoginSessionStore {
    private const val PREFS = "cwyp_login_session"
    private const val KEY_LIFE_DATA = "life_data"

    /**
     * Keeps the page's raw lifeData string as it arrives, so a restart can hand it back.
     */
    fun save(context: Context, lifeDataJson: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LIFE_DATA, lifeDataJson)
            .apply()
    }

    /**
     * Null when nothing is kept.
     */
    fun get(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LIFE_DATA, null)

    /**
     * apply() writes to disk later but updates the in-memory copy at once, so a get() right after
     * clear() already returns null.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_LIFE_DATA)
            .apply()
    }
}
