/*
 * The cashier screens against the backend stand-in: sign-in, outlet and shift, cart, held sales,
 * a sale with a discount and two payments, printing to a paired Bluetooth printer, a refund, and a
 * sale whose reply is lost.
 */
package com.welvavo.printingagent.ui.pos

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.welvavo.printingagent.BackendStub
import com.welvavo.printingagent.domain.CashierSessionStore
import com.welvavo.printingagent.domain.DeviceManager
import com.welvavo.printingagent.ui.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

/**
 * performTextReplacement replaces the field's whole contents, so typing into a field again sets a
 * new value rather than appending, which is why a second sign-in on the same screen works.
 */
internal fun ComposeTestRule.type(label: String, text: String) = onNodeWithText(label).performTextReplacement(text)

/**
 * With substring true the node text only has to contain the given text, e.g. a shift row whose
 * label holds more than "Shift #1", or a refund row beginning "#RCP-000001 · 14.00 ·".
 */
internal fun ComposeTestRule.tap(text: String, substring: Boolean = false) = onNodeWithText(text, substring).performClick()

/**
 * The default credentials sign in a cashier account; other credentials are passed only to check
 * refusals.
 */
internal fun ComposeTestRule.signIn(user: String = "cashier", password: String = "cashier123") {
    type("Email or username", user)
    type("Password", password)
    tap("Sign in")
}

/**
 * Each waitForText blocks until the next screen has rendered (outlet list, then shift list, then
 * the catalog's search field), so no tap lands on a node that does not exist yet.
 */
internal fun ComposeTestRule.openPos(outlet: String, shift: String) {
    signIn()
    waitForText(outlet)
    tap(outlet)
    waitForText(shift)
    tap(shift, substring = true)
    waitForText("Search products")
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h2400dp")
class CashierFlowTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * The init block runs before the rule launches the activity, so the app already has the
     * BackendStub address saved when its first screen asks the backend anything.
     */
    init {
        DeviceManager(context).saveBaseUrl(BackendStub.start())
    }

    @get:Rule val rule = createAndroidComposeRule<CashierActivity>()

    /**
     * Each test gets its own stub run; the lost-reply test has already stopped it by this point.
     */
    @After
    fun stopStub() = BackendStub.stop()

    /**
     * Reads the catalog for outlet 1 straight from the stub with a fresh login token, bypassing
     * the UI, and picks the row whose id matches; first throws if no row has that id.
     */
    private fun stock(productId: Int): Double =
        JsonParser.parseString(BackendStub.get("products/?outlet=1", BackendStub.login())).asJsonObject["results"].asJsonArray
            .map { it.asJsonObject }.first { it["id"].asInt == productId }["stock"].asDouble

    /**
     * Tapping the tile and then waiting for the cart line (e.g. "White Bread × 2" after a second
     * tap) confirms each add before the next one.
     */
    private fun add(product: String, line: String) {
        rule.tap(product)
        rule.waitForText(line)
    }

    /** Bread ×2 and rice (14.99), 0.99 off, paid 4.00 by card and 10.00 cash out of 20 received. */
    private fun sellBreadAndRice() {
        rule.openPos("Main Shop", "Shift #1")
        add("White Bread", "White Bread × 1")
        add("White Bread", "White Bread × 2")
        add("Rice 5kg", "Rice 5kg × 1")
        rule.tap("Checkout")
        rule.type("Discount", "0.99")
        rule.tap("Card")
        rule.type("Payment amount", "4")
        rule.tap("Add payment")
        rule.tap("Cash")
        // After the 4.00 card line, Pay remaining fills the cash line with what is left: 14.00 −
        // 4.00 = 10.00.
        rule.tap("Pay remaining")
        rule.type("Cash received", "20")
        // 14.99 − 0.99 = 14.00 due, 4.00 + 10.00 = 14.00 paid, and 20 received − 10 cash owed =
        // 10.00 change.
        rule.onNodeWithText("Total 14.00 · Paid 14.00 · Change 10.00").assertExists()
        rule.tap("Complete payment")
        // This is the first sale on a freshly started stub, so the receipt number is RCP-000001.
        rule.waitForText("Sale completed · Receipt #RCP-000001 · Total 14.00")
    }

    @Test
    fun signInKeepsTheSessionUntilSignOut() {
        rule.signIn()
        rule.waitForText("Main Shop")
        assertEquals("Casey Cashier", CashierSessionStore(context).load()?.name)
        // The session lives in CashierSessionStore rather than in the activity, so after
        // recreation the outlet list returns without a new sign-in.
        rule.activityRule.scenario.recreate()
        rule.waitForText("Main Shop")
        rule.tap("Sign out")
        rule.onNodeWithText("Sign in").assertExists()
        assertNull(CashierSessionStore(context).load())
    }

    @Test
    fun signInShowsWhyAnAccountIsRefused() {
        rule.signIn(password = "wrong")
        rule.waitForText("No active account found with the given credentials")
        // A wrong password shows the server's message; these credentials pass the check but are
        // refused for lacking a tenant, and neither attempt stores a session.
        rule.signIn("admin", "admin123")
        rule.waitForText("This account has no assigned business tenant.")
        assertNull(CashierSessionStore(context).load())
    }

    @Test
    fun outletThenShiftLoadsTheCatalogAndSearchFilters() {
        rule.openPos("Main Shop", "Shift #1")
        rule.onNodeWithText("Rice 5kg").assertExists()
        rule.onNodeWithText("Grace Mensah").assertExists()
        // "brd" is not a contiguous part of "White Bread", so the search matches more loosely than
        // a plain substring test.
        rule.type("Search products", "brd")
        rule.onNodeWithText("White Bread").assertExists()
        rule.onNodeWithText("Rice 5kg").assertDoesNotExist()
    }

    @Test
    fun cartTakesAUnitAndSaleTypePrices() {
        rule.openPos("Main Shop", "Shift #1")
        // Milk 1L is listed but cannot be tapped.
        rule.onNodeWithText("Milk 1L").assertIsNotEnabled()
        rule.tap("Bottled Water 500ml")
        // A product with units opens a unit choice before any cart line is made.
        rule.waitForText("Box of 12")
        rule.tap("Box of 12")
        rule.waitForText("Bottled Water 500ml (Box of 12) × 1")
        rule.onNodeWithText("Subtotal 11.00").assertExists()
        rule.tap("Wholesale")
        // Switching the sale type to Wholesale reprices the same line, so the subtotal goes from
        // 11.00 to 9.00.
        rule.onNodeWithText("Subtotal 9.00").assertExists()
    }

    @Test
    fun heldSaleResumes() {
        rule.openPos("Main Shop", "Shift #1")
        add("White Bread", "White Bread × 1")
        // Holding empties the cart, and Resume brings the held line back.
        rule.tap("Hold sale")
        rule.onNodeWithText("White Bread × 1").assertDoesNotExist()
        rule.tap("Resume")
        rule.onNodeWithText("White Bread × 1").assertExists()
    }

    @Test
    fun saleWithDiscountAndTwoPaymentsLowersStock() {
        sellBreadAndRice()
        assertEquals(28.0, stock(2), 0.0)
        assertEquals(14.0, stock(4), 0.0)
        // The stub holds only the sale just made, so the first result is that sale; two payment
        // lines give the method "mixed".
        val sale = JsonParser.parseString(BackendStub.get("sales/?outlet=1", BackendStub.login())).asJsonObject["results"]
            .asJsonArray[0].asJsonObject
        assertEquals("mixed", sale["payment_method"].asString)
        assertEquals(0.99, sale["discount"].asDouble, 0.0)
        assertEquals(2, sale["payment_lines"].asJsonArray.size())
    }

    @Test
    fun printsTheReceiptToAPairedBluetoothPrinter() {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // getRemoteDevice keeps one device per address, and that device one socket.
        val printer = adapter.getRemoteDevice("00:11:22:33:44:02").also { shadowOf(it).setName("Counter") }
        // Only bonded devices are offered as printers, so "Counter" is the one the receipt goes
        // to.
        shadowOf(adapter).setBondedDevices(setOf(printer))
        sellBreadAndRice()
        rule.tap("Print receipt")
        rule.waitForText("Receipt sent to Counter (Bluetooth).")
        // The socket taken here is the one the app wrote to, so its output sink holds the printed
        // receipt bytes; the UUID does not matter.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        // All bytes waiting in the sink are read at once and decoded as text.
        assertTrue(String(ByteArray(sink.available()).also { sink.read(it) }).contains("Receipt #RCP-000001"))
    }

    @Test
    fun refundsOneLine() {
        sellBreadAndRice()
        rule.tap("Refund")
        rule.waitForText("#RCP-000001 · 14.00 ·")
        rule.tap("#RCP-000001 · 14.00 ·", substring = true)
        rule.waitForText("2 sold")
        // The first Increase control refunds one unit of the first line, so stock for product 2
        // rises from 28 to 29.
        rule.onAllNodesWithContentDescription("Increase")[0].performClick()
        rule.type("Reason", "Stale")
        rule.tap("Confirm refund")
        rule.waitForText("Refund completed · RF-000001")
        assertEquals(29.0, stock(2), 0.0)
    }

    @Test
    fun aLostSaleReplyMarksTheOutcomeUnknown() {
        rule.openPos("Main Shop", "Shift #1")
        add("White Bread", "White Bread × 1")
        rule.tap("Checkout")
        rule.tap("Pay remaining")
        // The stub is stopped after checkout is open and before payment, so the sale request gets
        // no reply.
        BackendStub.stop()
        rule.tap("Complete payment")
        rule.waitForText("PrimePOS did not confirm the sale.")
        rule.onNodeWithText("The last sale was not confirmed. Check web sales before retrying.").assertExists()
        // The unknown outcome is kept in CashierSessionStore, not only on screen.
        assertTrue(CashierSessionStore(context).isSaleOutcomeUnknown())
    }
}
