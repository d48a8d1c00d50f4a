/*
 * Shared POS helpers: reading the backend's JSON replies, the outlet, shift, catalog and bar data
 * loaders, cart pricing and stock rules, plain-text and ESC/POS receipts, and small UI pieces.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.data.api.CashierApiService
import com.welvavo.printingagent.domain.CashierSession
import com.welvavo.printingagent.domain.CashierSessionStore
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Response

internal data class ShiftOption(val id: String, val name: String, val openedAt: String)

internal typealias ItemVariantOption = ProductOption
internal typealias ModifierOption = ProductUnitOption
internal typealias UserOption = CashierSession
internal typealias PaymentTypeOption = String

internal enum class PaymentAmountMode { AMOUNT, PERCENT }

internal val PrimeBlue = Color(0xFF1565C0)

/** The body of a 2xx reply; otherwise ApiHttpException with the server's own message if it sent one. */
internal fun <T> requireApiBody(response: Response<T>, message: String): T {
    if (!response.isSuccessful) {
        val body = runCatching { JsonParser.parseString(response.errorBody()?.string().orEmpty()).asObjectOrNull() }.getOrNull()
        val detail = body?.let { json ->
            listOf("detail", "message", "error").map { json.string(it) }.firstOrNull { it.isNotBlank() }
                ?: json.entrySet().firstNotNullOfOrNull { (_, value) ->
                    (if (value.isJsonArray) value.asJsonArray.firstOrNull() else value)?.takeIf { it.isJsonPrimitive }?.asString
                }
        }
        throw ApiHttpException(response.code(), detail?.takeIf { it.isNotBlank() } ?: message)
    }
    return response.body() ?: throw IllegalStateException(message)
}

internal fun JsonElement?.asObjectOrNull(): JsonObject? = this?.takeIf { it.isJsonObject }?.asJsonObject

internal fun JsonObject.obj(name: String): JsonObject? = get(name).asObjectOrNull()

internal fun JsonObject.string(name: String, default: String = ""): String =
    get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: default

internal fun JsonObject.number(name: String, default: Double = 0.0): Double =
    get(name)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull() ?: default

internal fun JsonObject.boolean(name: String, default: Boolean = false): Boolean =
    get(name)?.takeIf { it.isJsonPrimitive }?.asString?.toBooleanStrictOrNull() ?: default

/** A plain array, or the "results" array of a paginated reply. */
internal fun JsonElement.readRows(): List<JsonElement> =
    if (isJsonArray) asJsonArray.toList()
    else asObjectOrNull()?.get("results")?.takeIf { it.isJsonArray }?.asJsonArray?.toList().orEmpty()

private fun JsonElement.objects(): List<JsonObject> = readRows().mapNotNull { it.asObjectOrNull() }

internal fun parseBarTab(element: JsonElement): BarTabOption {
    val tab = element.asObjectOrNull() ?: JsonObject()
    return BarTabOption(
        id = tab.string("id"),
        tabNumber = tab.string("tab_number"),
        customerName = tab.string("customer_name"),
        tableId = tab.string("table"),
        tableNumber = tab.string("table_number"),
        status = tab.string("status"),
        subtotal = tab.number("subtotal"),
        discount = tab.number("discount"),
        tax = tab.number("tax"),
        total = tab.number("total"),
        items = (tab.get("items") ?: JsonArray()).objects().map { item ->
            BarTabItemOption(
                id = item.string("id"),
                productId = item.string("product"),
                productName = item.string("product_name", "Product"),
                quantity = item.number("quantity"),
                price = item.number("unit_price", item.number("price")),
                total = item.number("total"),
                isVoided = item.boolean("is_voided"),
            )
        },
    )
}

/** Loads the outlet's tables and open tabs; selects tabId, else keeps the selected tab while it is open. */
internal suspend fun loadBarData(
    api: CashierApiService,
    selectedBarTab: MutableState<BarTabOption?>,
    barTables: MutableState<List<BarTableOption>>,
    barTabs: MutableState<List<BarTabOption>>,
    outlet: OutletOption,
    tabId: String? = null,
) {
    val tables = requireApiBody(api.barTables(outlet.id), "Could not load bar tables").objects().map { table ->
        BarTableOption(table.string("id"), table.string("number"), table.string("status"), table.string("current_tab").ifBlank { null })
    }
    val tabs = requireApiBody(api.openBarTabs(outlet.id), "Could not load bar tabs").readRows().map(::parseBarTab)
    val wanted = tabId ?: selectedBarTab.value?.id
    val selected = tabs.firstOrNull { it.id == wanted }
        ?: tabId?.let { parseBarTab(requireApiBody(api.barTab(it), "Could not load bar tab")) }
    barTables.value = tables
    barTabs.value = tabs
    selectedBarTab.value = selected
}

internal suspend fun loadCatalog(
    api: CashierApiService,
    selectedOutlet: MutableState<OutletOption?>,
    activeShift: MutableState<ShiftOption?>,
    products: MutableState<List<ProductOption>>,
    customers: MutableState<List<CustomerOption>>,
    cart: MutableState<List<CartLine>>,
    searchText: MutableState<String>,
    page: MutableState<CashierPage>,
    barMode: MutableState<Boolean>,
    selectedBarTab: MutableState<BarTabOption?>,
    barTables: MutableState<List<BarTableOption>>,
    barTabs: MutableState<List<BarTabOption>>,
    outlet: OutletOption,
    shift: ShiftOption,
) {
    val productList = requireApiBody(api.products(outlet.id), "Could not load products").objects().map { p ->
        ProductOption(
            id = p.string("id"),
            name = p.string("name"),
            sku = p.string("sku"),
            barcode = p.string("barcode"),
            price = p.number("price"),
            wholesalePrice = p.number("wholesale_price", Double.NaN).takeIf { !it.isNaN() },
            stock = p.number("stock"),
            isActive = p.boolean("is_active", true),
        )
    }
    val customerList = requireApiBody(api.customers(outlet.id), "Could not load customers").objects().map { c ->
        CustomerOption(c.string("id"), c.string("name"), c.string("phone"))
    }
    selectedOutlet.value = outlet
    activeShift.value = shift
    products.value = productList
    customers.value = customerList
    cart.value = emptyList()
    searchText.value = ""
    barMode.value = outlet.isBar
    if (outlet.isBar) loadBarData(api, selectedBarTab, barTables, barTabs, outlet, selectedBarTab.value?.id)
    page.value = CashierPage.POS
}

/** The one outlet-list loader; a 401 here means the session is gone, so it returns to sign-in. */
internal suspend fun loadOutletList(
    api: CashierApiService,
    sessionStore: CashierSessionStore,
    isLoadingOutlets: MutableState<Boolean>,
    outletError: MutableState<String?>,
    outlets: MutableState<List<OutletOption>>,
    session: MutableState<CashierSession?>,
    tenantName: MutableState<String>,
    page: MutableState<CashierPage>,
    error: MutableState<String?>,
) {
    isLoadingOutlets.value = true
    outletError.value = null
    try {
        outlets.value = requireApiBody(api.outlets(), "Could not load outlets").objects().map { o ->
            OutletOption(o.string("id"), o.string("name"), o.string("business_type"), o.boolean("is_bar"))
        }
        // A restored session carries no tenant name, so it is read from the signed-in user.
        if (tenantName.value.isBlank()) {
            runCatching { requireApiBody(api.currentUser(), "").asObjectOrNull()?.obj("tenant")?.string("name") }
                .getOrNull()?.let { tenantName.value = it }
        }
    } catch (err: ApiHttpException) {
        if (err.statusCode == 401) {
            sessionStore.clear()
            session.value = null
            page.value = CashierPage.LOGIN
            error.value = err.message
        } else {
            outletError.value = err.message
        }
    } catch (err: Exception) {
        outletError.value = err.message ?: "Could not load outlets"
    } finally {
        isLoadingOutlets.value = false
    }
}

internal suspend fun loadOutletOperations(
    selectedOutlet: MutableState<OutletOption?>,
    activeShift: MutableState<ShiftOption?>,
    api: CashierApiService,
    openShifts: MutableState<List<ShiftOption>>,
    page: MutableState<CashierPage>,
    outlet: OutletOption,
) {
    selectedOutlet.value = outlet
    activeShift.value = null
    loadOpenShifts(api, openShifts, outlet)
    page.value = CashierPage.SHIFTS
}

internal suspend fun loadOpenShifts(api: CashierApiService, openShifts: MutableState<List<ShiftOption>>, outlet: OutletOption) {
    openShifts.value = requireApiBody(api.openShifts(outlet.id), "Could not load open shifts").objects().map { s ->
        val cashier = s.string("cashier_name")
        ShiftOption(s.string("id"), "Shift #${s.string("id")}" + if (cashier.isBlank()) "" else " · $cashier", s.string("opened_at"))
    }
}

internal fun salePrice(product: ProductOption, saleType: String): Double =
    if (saleType == "wholesale") product.wholesalePrice ?: product.price else product.price

/** Adds one of product (in unit) to the cart, unless the product's lines would then need more than its stock. */
internal fun addProductToCart(cart: MutableState<List<CartLine>>, error: MutableState<String?>, product: ProductOption, unit: ProductUnitOption?) {
    val added = CartLine(product, 1, unit)
    val next = if (cart.value.any { it.key == added.key }) {
        cart.value.map { if (it.key == added.key) it.copy(quantity = it.quantity + 1) else it }
    } else {
        cart.value + added
    }
    val baseQuantity = next.filter { it.product.id == product.id }.sumOf { it.quantity * (it.unit?.conversionFactor ?: 1.0) }
    if (baseQuantity > product.stock) {
        error.value = "Only ${prettyQuantity(product.stock)} of ${product.name} in stock."
        return
    }
    cart.value = next
}

internal fun paymentLinesJson(lines: List<CashierPaymentLine>): JsonArray = JsonArray().apply {
    lines.forEach { line ->
        add(CashierApi.json("method" to line.method, "amount" to line.amount).apply {
            line.otherName?.let { addProperty("other_name", it) }
        })
    }
}

/** Receipt text of a returned sale, or null when the sale carries no items. */
internal fun JsonObject.buildReceiptText(tenantName: String): String? {
    val lines = (get("items") ?: JsonArray()).objects().map { item ->
        ReceiptLine(item.string("product_name", "Product"), prettyQuantity(item.number("quantity")), item.string("unit_name"), item.number("price"), item.number("total"))
    }
    return if (lines.isEmpty()) null else receiptText(tenantName, this, lines, number("discount"))
}

internal fun buildBarReceiptText(tab: BarTabOption, receipt: JsonObject, tenantName: String, discount: Double): String =
    receiptText(
        tenantName,
        receipt,
        tab.items.filter { !it.isVoided }.map { ReceiptLine(it.productName, prettyQuantity(it.quantity), "", it.price, it.total) },
        discount,
        tab,
    )

private const val RECEIPT_WIDTH = 32

private fun receiptRow(left: String, right: String): String {
    val width = (RECEIPT_WIDTH - right.length).coerceAtLeast(1)
    return left.take(width - 1).padEnd(width) + right
}

private fun receiptText(tenantName: String, sale: JsonObject, lines: List<ReceiptLine>, discount: Double, tab: BarTabOption? = null): String {
    val rule = "-".repeat(RECEIPT_WIDTH)
    val date = sale.string("created_at").take(16).replace('T', ' ')
        .ifBlank { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date()) }
    return buildString {
        appendLine(tenantName.ifBlank { "Receipt" }.take(RECEIPT_WIDTH))
        appendLine("Receipt #${sale.string("receipt_number")}".take(RECEIPT_WIDTH))
        appendLine(date)
        appendLine(rule)
        lines.forEach { line ->
            appendLine(line.productName.take(RECEIPT_WIDTH))
            val unit = if (line.unitName.isBlank()) "" else " ${line.unitName}"
            appendLine(receiptRow("  ${line.quantity}$unit x ${formatCurrency(line.unitPrice)}", formatCurrency(line.total)))
        }
        appendLine(rule)
        appendLine(receiptRow("Subtotal", formatCurrency(sale.number("subtotal", tab?.subtotal ?: 0.0))))
        if (discount > 0) appendLine(receiptRow("Discount", "-" + formatCurrency(discount)))
        appendLine(receiptRow("Total", formatCurrency(sale.number("total", tab?.total ?: 0.0))))
        appendLine(receiptRow("Payment", sale.string("payment_method")))
        if (sale.number("cash_received") > 0) {
            appendLine(receiptRow("Cash", formatCurrency(sale.number("cash_received"))))
            appendLine(receiptRow("Change", formatCurrency(sale.number("change_given"))))
        }
        appendLine(rule)
        appendLine("Thank you!")
    }
}

/** ESC @ (initialise), the text, a few line feeds, then GS V 1 (partial cut). */
internal fun buildEscPosReceipt(text: String): ByteArray =
    byteArrayOf(0x1B, 0x40) + (text.trimEnd('\n') + "\n\n\n\n").toByteArray(Charsets.US_ASCII) + byteArrayOf(0x1D, 0x56, 0x01)

internal fun formatCurrency(amount: Double): String = String.format(Locale.US, "%,.2f", amount)

internal fun prettyQuantity(quantity: Double): String = BigDecimal.valueOf(quantity).stripTrailingZeros().toPlainString()

@Composable
internal fun decrementIcon() = Icon(Icons.Default.Remove, contentDescription = "Decrease")

@Composable
internal fun incrementIcon() = Icon(Icons.Default.Add, contentDescription = "Increase")

internal fun SnapshotStateMap<String, Int>.increaseQuantity(item: RefundableSaleItem) {
    this[item.id] = ((this[item.id] ?: 0) + 1).coerceAtMost(item.quantity)
}

internal fun SnapshotStateMap<String, Int>.decreaseQuantity(item: RefundableSaleItem) {
    val next = (this[item.id] ?: 0) - 1
    if (next <= 0) remove(item.id) else this[item.id] = next
}

@Composable
internal fun RefundSaleLabel(sale: RefundableSale) =
    Text("#${sale.receiptNumber} · ${formatCurrency(sale.total)} · ${sale.createdAt.take(16).replace('T', ' ')}")
