/*
 * Holds the personalized-recommendations switch as one boolean in private SharedPreferences. A
 * missing value reads as true, so the switch is on from first launch until setEnabled(false) is
 * called.
 */
package com.priretia.app001

import android.content.Context

object PersonalizationStore {
    private const val PREFS = "cwyp_personalization"
    private const val KEY_ENABLED = "enabled"

    /**
     * Personalized recommendations stay on until the user turns them off.
     */
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
