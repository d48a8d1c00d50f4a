/*
 * POS calls against a small local HTTP server: sale outcome-unknown paths, tab checkout and split payloads.
 */
package com.welvavo.printingagent.ui.pos

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.domain.CashierSessionStore
import com.welvavo.printingagent.domain.DeviceManager
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PosRequestsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val store = CashierSessionStore(context)
    /**
     * Holds the last JSON request body per path, with "/api/v1/" stripped, for the tests to
     * inspect.
     */
    private val bodies = mutableMapOf<String, JsonObject>()
    private val replies = mutableMapOf<String, Pair<Int, String>>() // code 0: drop the connection unanswered
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address when the
     * base URL is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/api/v1/")
            val text = exchange.requestBody.readBytes().decodeToString()
            if (text.isNotBlank()) bodies[path] = JsonParser.parseString(text).asJsonObject
            // Paths with no reply set answer 200 with an empty results page.
            val (code, body) = replies[path] ?: (200 to """{"results":[]}""")
            // Throwing before sendResponseHeaders leaves the exchange unanswered, so the client
            // sees a lost reply rather than an HTTP status.
            if (code == 0) throw IllegalStateException("reply lost")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * saveBaseUrl runs before CashierApi.service(context), so the saved URL carries this server's
     * port.
     */
    private val api = DeviceManager(context).saveBaseUrl("http://127.0.0.1:${server.address.port}/api/v1/")
        .let { CashierApi.service(context) }
    private val outlet = OutletOption("1", "Main Bar", "bar", true)
    private val shift = ShiftOption("3", "Shift #3", "")
    /**
     * Tab id "9" is the one in the "bar/tabs/9/..." paths that the replies and bodies maps are
     * keyed by.
     */
    private val tab = BarTabOption("9", "T-9", "Ann", "4", "4", "open", 20.0, 0.0, 0.0, 20.0, emptyList())

    @After
    fun stop() = server.stop(0)

    /**
     * Shortens the many MutableState arguments that the POS functions take.
     */
    private fun <T> state(value: T) = mutableStateOf(value)

    /**
     * Submits a 50.00 cash sale of one Soda. runCatching keeps any exception, and both assertions
     * require the on-screen flag and the stored flag to be set whatever the failure was. The
     * throwable is returned so each test can check its own kind.
     */
    private fun submitSale(): Throwable? {
        val uncertain = state(false)
        val failure = runCatching {
            runBlocking {
                submitCashierSale(
                    listOf(CashierPaymentLine("cash", 50.0)), outlet, shift, 50.0, 0.0, 50.0, 50.0, api, store,
                    state(false), state("retail"), state(null), 50.0,
                    state(listOf(CartLine(ProductOption("7", "Soda", "", "", 50.0, null, 5.0, true), 1))),
                    uncertain, state("Shop"), state(null), state(null), state(null), state(""), state(true),
                    state(null), state(null), state(emptyList()), state(emptyList()), state(""), state(CashierPage.POS),
                    state(false), state(null), state(emptyList()), state(emptyList()), state(null),
                )
            }
        }.exceptionOrNull()
        assertTrue(uncertain.value)
        assertTrue(store.isSaleOutcomeUnknown())
        return failure
    }

    @Test
    fun saleOutcomeIsUnknownAfterServerError() {
        replies["sales/"] = 500 to """{"detail":"Server error"}"""
        // A 500 reply surfaces as ApiHttpException carrying the status code.
        assertEquals(500, (submitSale() as ApiHttpException).statusCode)
    }

    @Test
    fun saleOutcomeIsUnknownWhenTheReplyIsLost() {
        replies["sales/"] = 0 to ""
        // A dropped connection carries no status, so the error is checked by its message instead.
        assertTrue(submitSale()!!.message!!.startsWith("PrimePOS did not confirm the sale"))
    }

    /**
     * Checks a tab out with 10.00 cash plus 8.00 by voucher; uncertain is a parameter so one test
     * can watch it across two calls.
     */
    private fun checkOut(saleMessage: MutableState<String?>, uncertain: MutableState<Boolean> = state(true)) = runBlocking {
        completeBarTabCheckout(
            listOf(CashierPaymentLine("cash", 10.0), CashierPaymentLine("other", 8.0, "Voucher")), api, tab, outlet,
            10.0, 2.0, 2.0, store, shift, 10.0, state(false), uncertain, state(null), state("Shop"), state(null),
            saleMessage, state(tab), state("2"), state(true), state(null), state(null), state(emptyList()),
            state(emptyList()), state(emptyList()), state(""), state(CashierPage.POS), state(true),
            state(emptyList()), state(emptyList()), state(null),
        )
    }

    @Test
    fun tabCheckoutOutcomeIsUnknownOnlyAfterServerErrors() {
        val uncertain = state(false)
        replies["bar/tabs/9/close/"] = 400 to """{"detail":"Tab already closed"}"""
        // A 400 is a definite refusal: its "detail" becomes the error message and neither flag is
        // set.
        assertEquals("Tab already closed", runCatching { checkOut(state(null), uncertain) }.exceptionOrNull()?.message)
        assertTrue(!uncertain.value && !store.isSaleOutcomeUnknown())
        // The same uncertain state is reused, so the following assertion shows that a 502 switches
        // it and the stored flag on.
        replies["bar/tabs/9/close/"] = 502 to "{}"
        assertTrue(runCatching { checkOut(state(null), uncertain) }.isFailure)
        assertTrue(uncertain.value && store.isSaleOutcomeUnknown())
    }

    @Test
    fun tabCheckoutSendsPaymentLinesAsAnArray() {
        replies["bar/tabs/9/close/"] = 200 to
            """{"tab":{"id":9},"sale":{"receipt_number":"R-1","total":18,"items":[]}}"""
        val saleMessage = state<String?>(null)
        checkOut(saleMessage)
        val lines = bodies.getValue("bar/tabs/9/close/")["payment_lines"].asJsonArray
        // other_name appears only on the "other" line, and amounts are sent as decimals.
        assertEquals("""[{"method":"cash","amount":10.0},{"method":"other","amount":8.0,"other_name":"Voucher"}]""", lines.toString())
        // The reply's total of 18 is shown with two decimals.
        assertEquals("Tab checkout completed · Receipt #R-1 · Total 18.00", saleMessage.value)
        assertTrue(!store.isSaleOutcomeUnknown())
    }

    @Test
    fun splitByItemsSendsTheChosenItemsAsSecondGroup() = runBlocking {
        val shown = state(true)
        // The chosen item ids go as the second of two groups with the first left empty, and shown
        // is set to false once the split call returns.
        SplitBarTabByItemsAction(api, tab, outlet, state(linkedSetOf("11", "12")), shown, state(tab), state(emptyList()), state(emptyList()))()
        assertEquals("""{"split_type":"by_items","item_groups":[[],["11","12"]]}""", bodies.getValue("bar/tabs/9/split/").toString())
        assertTrue(!shown.value)
    }
}
