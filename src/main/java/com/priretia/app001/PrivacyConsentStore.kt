/*
 * Stores privacy-policy consent in private shared preferences together with the policy version it
 * was given for.
 */
package com.priretia.app001

import android.content.Context

object PrivacyConsentStore {
    private const val PREFS = "cwyp_privacy_consent"
    private const val KEY_ACCEPTED = "accepted"
    private const val KEY_VERSION = "version"
    const val POLICY_VERSION = 2

    fun hasAccepted(context: Context): Boolean {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An acceptance stored with version 1, or with no version, returns false until setAccepted
        // stores version 2.
        return p.getBoolean(KEY_ACCEPTED, false) && p.getInt(KEY_VERSION, 0) >= POLICY_VERSION
    }

    fun setAccepted(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACCEPTED, true)
            .putInt(KEY_VERSION, POLICY_VERSION)
            .apply()
    }
}
