/*
 * The API clients' own rules: ApiClient's base URL handling, and CashierApi's token refresh
 * against the backend stand-in with short-lived access tokens.
 */
package com.welvavo.printingagent.data.api

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.welvavo.printingagent.BackendStub
import com.welvavo.printingagent.domain.CashierSession
import com.welvavo.printingagent.domain.CashierSessionStore
import com.welvavo.printingagent.domain.DeviceManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Checks ApiClient's service cache and CashierApi's token handling. The first test compares
 * service instances for differently written URLs. The other two call signIn, which starts
 * BackendStub with one-second access tokens, logs in through the app's own service, saves the
 * session and sleeps until the access token has expired. Each then makes one outlets call and
 * inspects the saved session to see whether the client refreshed the token or dropped the session.
 * The stub is stopped after every test.
 */
@RunWith(RobolectricTestRunner::class)
class ApiClientsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Reads the same saved session that CashierApi updates, as the checks on store.load() after
     * each call show.
     */
    private val store = CashierSessionStore(context)

    @After
    fun stop() = BackendStub.stop()

    @Test
    fun pairingServiceFollowsTheBaseUrl() {
        // The leading space and missing trailing slash are normalized: the next line sees a base
        // URL ending in "/", and the cleaned form returns this same service.
        val first = ApiClient.getApiService(" http://127.0.0.1:1/api/v1", context)
        assertEquals("http://127.0.0.1:1/api/v1/", ApiClient.getInstance("http://127.0.0.1:1/api/v1/", context).baseUrl().toString())
        assertSame(first, ApiClient.getApiService("http://127.0.0.1:1/api/v1/", context))
        // A different port gives a new service, so a cached one is reused only for the same
        // normalized URL.
        assertNotSame(first, ApiClient.getApiService("http://127.0.0.1:2/api/v1/", context))
    }

    private fun signIn(): CashierApiService {
        DeviceManager(context).saveBaseUrl(BackendStub.start(tokenTtlSeconds = 1))
        val api = CashierApi.service(context)
        // Logging in through the service under test, not BackendStub.login, means the tokens come
        // from the same client that must refresh them.
        val login = runBlocking { api.login(CashierApi.json("identifier" to "cashier", "password" to "cashier123")) }.body()!!.asJsonObject
        // The last two arguments are not checked by these tests; only the two tokens matter.
        store.save(CashierSession(login["access"].asString, login["refresh"].asString, "1", "Cashier"))
        // With a one-second lifetime, sleeping 1.5 seconds leaves the access token expired before
        // the first call.
        Thread.sleep(1500)
        return api
    }

    @Test
    fun expiredAccessTokenIsRefreshed() {
        val api = signIn()
        val expired = store.load()!!.accessToken
        // A 200 together with a changed stored token shows the client refreshed and retried rather
        // than returning 401.
        assertEquals(200, runBlocking { api.outlets() }.code())
        assertNotEquals(expired, store.load()!!.accessToken)
    }

    @Test
    fun refusedRefreshDropsTheSession() {
        val api = signIn()
        // An unknown refresh token makes the refresh fail; the client then passes the 401 back and
        // deletes the saved session, so load() gives null.
        store.save(store.load()!!.copy(refreshToken = "revoked"))
        assertEquals(401, runBlocking { api.outlets() }.code())
        assertNull(store.load())
    }
}
