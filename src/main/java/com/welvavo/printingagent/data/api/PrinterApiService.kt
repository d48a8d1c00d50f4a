/*
 * Retrofit calls for pairing this device's printer with the backend: request a pairing code and
 * poll its status until the back office confirms it.
 */
package com.welvavo.printingagent.data.api

import com.google.gson.JsonObject

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface PrinterApiService {
    @POST("printers/pairing/request/")
    suspend fun requestPairingCode(@Body body: JsonObject): Response<JsonObject>

    @GET("printers/pairing/status/{code}/")
    suspend fun pairingStatus(@Path("code") code: String): Response<JsonObject>
}
