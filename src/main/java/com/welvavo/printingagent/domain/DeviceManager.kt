/*
 * Keeps this device's pairing settings in the "device_prefs" SharedPreferences: API key, backend
 * URL, outlet id, chosen printer identifier and a device id generated once and never cleared.
 */
package com.welvavo.printingagent.domain

import android.content.Context
import java.util.UUID

class DeviceManager(context: Context) {
    private val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)

    fun getApiKey(): String? = prefs.getString("api_key", null)
    fun getBaseUrl(): String? = prefs.getString("base_url", null)
    fun getOutletId(): String? = prefs.getString("outlet_id", null)

    fun getDeviceId(): String =
        prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    fun saveApiKey(apiKey: String) = prefs.edit().putString("api_key", apiKey).apply()
    fun saveBaseUrl(baseUrl: String) = prefs.edit().putString("base_url", baseUrl).apply()
    fun saveOutletId(outletId: String) = prefs.edit().putString("outlet_id", outletId).apply()
    fun savePrinterIdentifier(identifier: String) = prefs.edit().putString("printer_identifier", identifier).apply()

    fun clear() = prefs.edit()
        .remove("api_key").remove("base_url").remove("outlet_id").remove("printer_identifier")
        .apply()
}
