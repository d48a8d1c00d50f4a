/*
 * Builds the Retrofit CashierApiService with bearer-token handling in its OkHttp client. An
 * interceptor adds the access token stored in CashierSessionStore to every call except login and
 * refresh. On a 401, OkHttp asks the authenticator, which first retries with a newer stored token
 * if one exists. Otherwise it posts the refresh token to auth/refresh/, saves the new access token
 * and retries once. A failed or malformed refresh clears the stored session. The service is built
 * once under a lock and reused while the URL stays the same, and json builds request bodies.
 */
package com.welvavo.printingagent.data.api

import android.content.Context

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.welvavo.printingagent.domain.CashierSessionStore
import com.welvavo.printingagent.domain.DeviceManager

import java.util.concurrent.TimeUnit

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object CashierApi {
    /**
     * Written only inside the synchronized block in service, together with baseUrl.
     */
    @Volatile private var api: CashierApiService? = null
    @Volatile private var baseUrl: String? = null

    fun service(context: Context): CashierApiService {
        // The backend URL the device saved, else the written one.
        // The trailing slash is needed both by Retrofit's baseUrl and by the refresh URL, which is
        // built by plain string concatenation.
        val normalized = (DeviceManager(context).getBaseUrl() ?: "https://backend.example/api/v1/").trim().let { if (it.endsWith("/")) it else "$it/" }
        return synchronized(this) {
            // Rebuilds on the first call or when the normalized URL changed, replacing the whole
            // client and its session store.
            if (api == null || baseUrl != normalized) {
                // The store uses the application context, so the long-lived client does not hold
                // on to the caller's context.
                val store = CashierSessionStore(context.applicationContext)
                val client = OkHttpClient.Builder()
                    .addInterceptor(Interceptor { chain ->
                        val path = chain.request().url.encodedPath
                        // Matched by path suffix, e.g. ".../api/v1/auth/login/", so these calls
                        // are sent without any bearer token.
                        val isAuthCall = path.endsWith("/auth/login/") || path.endsWith("/auth/refresh/")
                        // With no stored session, or a blank token, the request goes out without
                        // an Authorization header.
                        val accessToken = if (isAuthCall) null else store.load()?.accessToken
                        chain.proceed(chain.request().newBuilder().apply {
                            if (!accessToken.isNullOrBlank()) header("Authorization", "Bearer $accessToken")
                        }.build())
                    })
                    .authenticator(object : Authenticator {
                        override fun authenticate(route: Route?, response: Response): Request? {
                            // Example: the first 401 gives count 1 and is retried; a 401 on that
                            // retry gives count 2 and returns null, so the 401 reaches the caller.
                            if (responseCount(response) > 1) return null
                            val session = store.load() ?: return null
                            val latestAuthHeader = "Bearer ${session.accessToken}"
                            val failedAuthHeader = response.request.header("Authorization")
                            // A mismatch means another call already stored a newer token, or none
                            // was sent, so the request is retried with the stored token without
                            // refreshing again.
                            if (failedAuthHeader != latestAuthHeader) {
                                return response.request.newBuilder()
                                    .header("Authorization", latestAuthHeader)
                                    .build()
                            }
                            try {
                                val refreshJson = JsonObject().apply {
                                    addProperty("refresh", session.refreshToken)
                                }
                                val refreshRequest = Request.Builder()
                                    .url("${normalized}auth/refresh/")
                                    .post(refreshJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                                    .build()
                                // A separate plain client is used so the refresh call skips this
                                // interceptor and authenticator and cannot re-enter authenticate.
                                val refreshResponse = OkHttpClient.Builder()
                                    .connectTimeout(20, TimeUnit.SECONDS)
                                    .readTimeout(20, TimeUnit.SECONDS)
                                    .build()
                                    .newCall(refreshRequest)
                                    .execute()
                                return refreshResponse.use { refreshResponse ->
                                    if (!refreshResponse.isSuccessful) return@use null.also { store.clear() }
                                    val refreshed = JsonParser.parseString(refreshResponse.body?.string().orEmpty())
                                    val access = if (refreshed.isJsonObject) {
                                        // Only a string "access" field is accepted; a missing
                                        // field, a number or a non-object body all yield "" and
                                        // count as failure.
                                        refreshed.asJsonObject.get("access")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString.orEmpty()
                                    } else {
                                        ""
                                    }
                                    if (access.isBlank()) return@use null.also { store.clear() }
                                    // copy keeps the stored refresh token and replaces only the
                                    // access token.
                                    store.save(session.copy(accessToken = access))
                                    response.request.newBuilder()
                                        .header("Authorization", "Bearer $access")
                                        .build()
                                }
                            } catch (e: JsonParseException) {
                                // Malformed refresh payload: drop the session
                                store.clear()
                                // Returning null hands the original 401 response to the caller.
                                return null
                            }
                        }

                        // Counts this response plus every earlier one linked through
                        // priorResponse.
                        private fun responseCount(response: Response): Int {
                            var count = 1
                            var prior = response.priorResponse
                            while (prior != null) {
                                count++
                                prior = prior.priorResponse
                            }
                            return count
                        }
                    })
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build()
                api = Retrofit.Builder()
                    .baseUrl(normalized)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(CashierApiService::class.java)
                baseUrl = normalized
            }
            // Set just above or on an earlier call under the same lock.
            api!!
        }
    }

    /**
     * Example: json("name" to "A", "qty" to 2, "x" to null) gives {"name":"A","qty":2} plus a JSON
     * null under "x". Strings, enums and other types are stored as their toString text.
     */
    fun json(vararg values: Pair<String, Any?>): JsonObject = JsonObject().also { obj ->
        values.forEach { (key, value) ->
            when (value) {
                null -> obj.add(key, null)
                is Number -> obj.addProperty(key, value)
                is Boolean -> obj.addProperty(key, value)
                else -> obj.addProperty(key, value.toString())
            }
        }
    }
}
