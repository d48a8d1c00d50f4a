/*
 * Builds and caches one Retrofit instance and one PrinterApiService in object-level fields keyed
 * by a normalized base URL. getInstance rebuilds the Retrofit client whenever the requested URL
 * differs from the one last configured. getApiService goes through getInstance first, so a new URL
 * also drops the cached service, and creates its service only when none is cached. reset clears
 * all three fields, so the next call builds everything afresh.
 */
package com.welvavo.printingagent.data.api

import android.content.Context

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

/**
 * Singleton API client for backend communication
 * Configures Retrofit with logging and timeouts
 */
object ApiClient {
    
    private var instance: Retrofit? = null
    private var apiService: PrinterApiService? = null
    private var configuredBaseUrl: String? = null

    /**
     * Get or create Retrofit instance
     */
    fun getInstance(baseUrl: String, context: Context): Retrofit {
        val normalizedUrl = baseUrl.trim().let {
            if (it.endsWith("/")) it else "$it/"
        }

        // A different URL clears the cached instance and service, so the null check below builds a
        // new client for it.
        if (configuredBaseUrl != normalizedUrl) {
            reset()
        }

        if (instance == null) {
            // Create logging interceptor
            val loggingInterceptor = HttpLoggingInterceptor { message ->
                Timber.tag("OkHttp").d(message)
            }.apply {
                // BASIC logs only the request line and the response status, time and size, not
                // headers or bodies.
                level = HttpLoggingInterceptor.Level.BASIC
            }
            
            // Build OkHttp client with timeouts
            val client = OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
            
            instance = Retrofit.Builder()
                .baseUrl(normalizedUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                
            // The URL is recorded only after the build succeeds, so later calls with the same URL
            // reuse this instance.
            configuredBaseUrl = normalizedUrl
        }
        
        return instance!!
    }
    
    /**
     * Get API service instance
     */
    fun getApiService(baseUrl: String, context: Context): PrinterApiService {
        val retrofit = getInstance(baseUrl, context)
        if (apiService == null) {
            apiService = retrofit.create(PrinterApiService::class.java)
        }
        // Non-null here because it was either just assigned or cached by an earlier call.
        return apiService!!
    }
    
    /**
     * Reset instances
     */
    fun reset() {
        instance = null
        apiService = null
        configuredBaseUrl = null
    }
}
