/*
 * Test helper: starts the backend stand-in (stubs/server.py) on a free local port with fresh seed
 * data, and talks to it directly for what the app itself doesn't do (the back office's pairing
 * confirmation, reading stock or tables after a sale or tab change).
 */
package com.welvavo.printingagent

import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object BackendStub {
    private var process: Process? = null
    private var baseUrl = ""
    private val http = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()

    fun start(tokenTtlSeconds: Int = 3600): String {
        stop()
        val port = ServerSocket(0).use { it.localPort }
        val started = ProcessBuilder("python3", "stubs/server.py", "$port", "--token-ttl", "$tokenTtlSeconds")
            .redirectErrorStream(true).start()
        process = started
        val output = started.inputStream.bufferedReader()
        val firstLine = output.readLine()
        check(firstLine != null && firstLine.contains("listening")) { "stub did not start: $firstLine" }
        thread(isDaemon = true) { output.forEachLine { } }
        baseUrl = "http://127.0.0.1:$port/api/v1/"
        return baseUrl
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }

    fun post(path: String, json: String, token: String? = null): String =
        call(Request.Builder().url(baseUrl + path).post(json.toRequestBody("application/json".toMediaType())), token)

    fun get(path: String, token: String? = null): String = call(Request.Builder().url(baseUrl + path), token)

    /** The seeded cashier's access token. */
    fun login(): String = com.google.gson.JsonParser.parseString(
        post("auth/login/", """{"identifier":"cashier","password":"cashier123"}""")
    ).asJsonObject["access"].asString

    private fun call(builder: Request.Builder, token: String?): String {
        token?.let { builder.header("Authorization", "Bearer $it") }
        return http.newCall(builder.build()).execute().use { it.body!!.string() }
    }
}
