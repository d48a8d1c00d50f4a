/*
 * POS helper rules: API error messages, JSON row shapes, partial bar tabs, receipts, cart and prices.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.mutableStateOf
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class PosRulesTest {
    private fun json(text: String): JsonElement = JsonParser.parseString(text)
    /**
     * Builds a Retrofit error response with the given code and body and returns the
     * ApiHttpException that requireApiBody throws for it.
     */
    private fun failure(code: Int, body: String) =
        runCatching { requireApiBody(Response.error<JsonElement>(code, body.toResponseBody()), "Fallback") }.exceptionOrNull() as ApiHttpException
    private val product = ProductOption("7", "Soda", "", "", 50.0, null, 3.0, true)

    @Test
    fun requireApiBodyTakesTheServerMessageElseTheGivenOne() {
        val detail = failure(400, """{"detail":"Invalid credentials."}""")
        assertEquals(400, detail.statusCode)
        assertEquals("Invalid credentials.", detail.message)
        // Without "detail", the first message of a field's error list is used.
        assertEquals("This field is required.", failure(400, """{"name":["This field is required."]}""").message)
        // A body that is not JSON gives the fallback message, while the status code is still kept.
        assertEquals("Fallback", failure(502, "<html>Bad gateway</html>").message)
    }

    @Test
    fun readRowsAcceptsArraysAndPagesOnly() {
        assertEquals(2, json("""[{"id":1},{"id":2}]""").readRows().size)
        assertEquals(1, json("""{"count":1,"results":[{"id":1}]}""").readRows().size)
        // An object without "results" yields no rows instead of failing.
        assertTrue(json("""{"detail":"x"}""").readRows().isEmpty())
    }

    @Test
    fun parseBarTabToleratesPartialData() {
        // Numbers sent as strings ("12.5", "3") are parsed, and missing fields get defaults: an
        // empty table number and "Product" as the item name.
        val tab = parseBarTab(json("""{"id":5,"total":"12.5","items":[{"id":1,"quantity":2,"price":"3"}]}"""))
        assertEquals("5", tab.id)
        assertEquals(12.5, tab.total, 0.0)
        assertEquals("", tab.tableNumber)
        assertEquals(BarTabItemOption("1", "", "Product", 2.0, 3.0, 0.0, false), tab.items.single())
        assertTrue(parseBarTab(json("""{"id":6}""")).items.isEmpty())
    }

    @Test
    fun receiptTextNeedsItemsAndFitsThePaper() {
        // Both an object with no items and one with an empty items list give null instead of a
        // receipt.
        assertNull(JsonObject().buildReceiptText("Shop"))
        assertNull((json("""{"items":[]}""") as JsonObject).buildReceiptText("Shop"))
        val text = (json(
            """{"receipt_number":"R-9","created_at":"2024-05-01T10:20:00Z","subtotal":110,"discount":10,"total":100,
            "payment_method":"cash","cash_received":150,"change_given":50,
            "items":[{"product_name":"A very long product name that will not fit","unit_name":"crate","quantity":2,"price":55,"total":110}]}"""
        ) as JsonObject).buildReceiptText("Corner Shop")!!
        // Every line must fit 32 characters, so the long product name has to be wrapped or cut.
        assertTrue(text.lines().all { it.length <= 32 })
        // The timestamp is shown as date and minutes without seconds or zone, and the discount as
        // a negative amount.
        listOf("Corner Shop", "Receipt #R-9", "2024-05-01 10:20", "  2 crate x 55.00", "110.00", "Discount", "-10.00", "100.00", "cash", "Change", "50.00")
            .forEach { assertTrue(it, text.contains(it)) }
    }

    @Test
    fun cartMergesSameLineAndRefusesBeyondStock() {
        val cart = mutableStateOf(emptyList<CartLine>())
        val error = mutableStateOf<String?>(null)
        addProductToCart(cart, error, product, null)
        addProductToCart(cart, error, product, null)
        // Two adds of the same product with no unit merge into one line with quantity 2.
        assertEquals(listOf(CartLine(product, 2)), cart.value)
        addProductToCart(cart, error, product, ProductUnitOption("u", "Pair", 2.0, 90.0, null))
        assertEquals(listOf(CartLine(product, 2)), cart.value)
        // Adding the Pair unit while 2 are already in the cart is refused, the cart is left
        // unchanged, and the error quotes the stock of 3.
        assertEquals("Only 3 of Soda in stock.", error.value)
    }

    @Test
    fun wholesaleFallsBackToRetailPrice() {
        // wholesalePrice is null here, so the wholesale price falls back to the 50.0 retail price.
        assertEquals(50.0, salePrice(product, "wholesale"), 0.0)
        assertEquals(40.0, salePrice(product.copy(wholesalePrice = 40.0), "wholesale"), 0.0)
        assertEquals(50.0, salePrice(product.copy(wholesalePrice = 40.0), "retail"), 0.0)
    }
}
