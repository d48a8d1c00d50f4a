/*
 * Pairs this device with the backend: asks for a pairing code for the chosen printer, then polls
 * the code's status until the back office confirms it and the backend hands out the API key.
 */
package com.welvavo.printingagent.data.repository

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.welvavo.printingagent.data.api.PrinterApiService
import com.welvavo.printingagent.domain.DeviceManager

import java.io.IOException

import kotlinx.coroutines.delay

import retrofit2.Response

import timber.log.Timber

class PairingRepository(
    private val apiService: PrinterApiService,
    private val deviceManager: DeviceManager
) {
    // The service was already built on baseUrl; it only names the backend in the log.
    suspend fun requestPairingCode(baseUrl: String, printerIdentifier: String): Result<String> = try {
        val body = JsonObject().apply {
            addProperty("device_id", deviceManager.getDeviceId())
            addProperty("printer_identifier", printerIdentifier)
        }
        val response = apiService.requestPairingCode(body)
        val code = response.body()?.text("code")
        if (response.isSuccessful && !code.isNullOrBlank()) Result.success(code)
        else Result.failure(Exception(errorMessage(response, "Could not get a pairing code")))
    } catch (e: Exception) {
        Timber.e(e, "Pairing code request to %s failed", baseUrl)
        Result.failure(Exception("Could not reach the server: ${e.message}"))
    }

    // Polls every 2 s for up to 5 minutes; a failed connection only skips that poll.
    suspend fun waitForPairing(code: String): Result<String> {
        repeat(150) {
            val response = try {
                apiService.pairingStatus(code)
            } catch (e: IOException) {
                Timber.w(e, "Pairing status poll failed")
                null
            }
            if (response != null && !response.isSuccessful) {
                return Result.failure(Exception(errorMessage(response, "Pairing failed")))
            }
            val body = response?.body()
            if (body?.text("status") == "paired") {
                val apiKey = body.text("api_key")
                return if (apiKey.isNullOrBlank()) Result.failure(Exception("Paired, but the server sent no API key."))
                else Result.success(apiKey)
            }
            delay(2000)
        }
        return Result.failure(Exception("Pairing timed out. Request a new code and try again."))
    }

    private fun JsonObject.text(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    // The server's {"detail": "..."} text, else the fallback with the HTTP status.
    private fun errorMessage(response: Response<JsonObject>, fallback: String): String =
        runCatching { JsonParser.parseString(response.errorBody()?.string().orEmpty()).asJsonObject.text("detail") }
            .getOrNull() ?: "$fallback (HTTP ${response.code()})."
}
