/*
 * PairingRepository through ApiClient against the backend stand-in.
 */
package com.welvavo.printingagent.domain

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.welvavo.printingagent.BackendStub
import com.welvavo.printingagent.data.api.ApiClient
import com.welvavo.printingagent.data.repository.PairingRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test starts a fresh BackendStub with its default token lifetime, builds a PairingRepository
 * over ApiClient's service for that URL and a DeviceManager, and stops the stub afterwards. One
 * test requests a code, confirms it directly on the stub as the back office would, and expects
 * waitForPairing to return a non-blank API key. The other expects waitForPairing on a code that
 * was never issued to fail with the server's own message text.
 */
@RunWith(RobolectricTestRunner::class)
class PairingRepositoryTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var baseUrl: String
    private lateinit var repository: PairingRepository

    @Before
    fun start() {
        baseUrl = BackendStub.start()
        repository = PairingRepository(ApiClient.getApiService(baseUrl, context), DeviceManager(context))
    }

    @After
    fun stop() = BackendStub.stop()

    @Test
    fun confirmedCodeGivesApiKey() = runBlocking {
        // The device identifier uses the "bt:" plus Bluetooth address form that PrinterManager
        // also looks printers up by.
        val code = repository.requestPairingCode(baseUrl, "bt:00:11:22:33:44:01").getOrThrow()
        // Confirmation is posted straight to BackendStub, since the repository has no call for it;
        // it must come before waitForPairing for a key to be issued.
        BackendStub.post("printers/pairing/confirm/", """{"code": "$code"}""")
        assertTrue(repository.waitForPairing(code).getOrThrow().isNotBlank())
    }

    @Test
    fun unknownCodeFailsWithServerMessage() = runBlocking {
        // The failure carries the backend's message, not a generic one.
        assertEquals("Invalid pairing code", repository.waitForPairing("000000x").exceptionOrNull()?.message)
    }
}
