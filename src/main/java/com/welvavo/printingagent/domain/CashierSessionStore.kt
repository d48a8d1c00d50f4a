/*
 * Stores the cashier session and the "sale outcome unknown" flag in the "cashier_session"
 * SharedPreferences.
 */
package com.welvavo.printingagent.domain

import android.content.Context

class CashierSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("cashier_session", Context.MODE_PRIVATE)

    fun load(): CashierSession? {
        // A session exists only when an access token is stored. Missing other fields load as empty
        // strings instead of null.
        val access = prefs.getString("access_token", null) ?: return null
        return CashierSession(
            accessToken = access,
            refreshToken = prefs.getString("refresh_token", "").orEmpty(),
            userId = prefs.getString("user_id", "").orEmpty(),
            name = prefs.getString("name", "").orEmpty()
        )
    }

    /**
     * All four keys go in one edit and are applied together. apply() writes to disk
     * asynchronously.
     */
    fun save(session: CashierSession) = prefs.edit()
        .putString("access_token", session.accessToken)
        .putString("refresh_token", session.refreshToken)
        .putString("user_id", session.userId)
        .putString("name", session.name)
        .apply()

    /**
     * Removes only the session keys. The sale_outcome_unknown flag outlives clear and changes only
     * through setSaleOutcomeUnknown.
     */
    fun clear() = prefs.edit()
        .remove("access_token").remove("refresh_token").remove("user_id").remove("name")
        .apply()

    fun setSaleOutcomeUnknown(unknown: Boolean) = prefs.edit().putBoolean("sale_outcome_unknown", unknown).apply()

    /**
     * Reads false when the flag was never set.
     */
    fun isSaleOutcomeUnknown(): Boolean = prefs.getBoolean("sale_outcome_unknown", false)
}
