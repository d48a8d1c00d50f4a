/*
 * Closes a bar tab on the server with the chosen payment lines and discount, turns the returned
 * sale into receipt text and a status message, then resets the bar payment controls and reloads
 * catalog and bar data. Whenever a failure leaves open whether the server recorded the sale, the
 * screen flag and the session store are both marked as outcome-unknown. Only a response carrying a
 * sale object clears them. Refresh failures after a completed checkout are reported through error
 * and do not undo the sale.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.data.api.CashierApiService
import com.welvavo.printingagent.domain.CashierSessionStore
import java.io.IOException

internal suspend fun completeBarTabCheckout(
    paymentLines: List<CashierPaymentLine>,
    api: CashierApiService,
    selectedTab: BarTabOption,
    outlet: OutletOption,
    received: Double?,
    discountEntered: Double,
    barDiscount: Double,
    sessionStore: CashierSessionStore,
    shift: ShiftOption,
    cashAmount: Double,
    discountIsPercent: MutableState<Boolean>,
    saleSubmissionUncertain: MutableState<Boolean>,
    pendingReceiptNumber: MutableState<String?>,
    tenantName: MutableState<String>,
    pendingReceiptText: MutableState<String?>,
    saleMessage: MutableState<String?>,
    selectedBarTab: MutableState<BarTabOption?>,
    discountValue: MutableState<String>,
    showBarPayment: MutableState<Boolean>,
    selectedOutlet: MutableState<OutletOption?>,
    activeShift: MutableState<ShiftOption?>,
    products: MutableState<List<ProductOption>>,
    customers: MutableState<List<CustomerOption>>,
    cart: MutableState<List<CartLine>>,
    searchText: MutableState<String>,
    page: MutableState<CashierPage>,
    barMode: MutableState<Boolean>,
    barTables: MutableState<List<BarTableOption>>,
    barTabs: MutableState<List<BarTabOption>>,
    error: MutableState<String?>,
) {
    // Two or more lines are sent as "mixed", otherwise the single line's method; first() throws on
    // an empty list, so at least one line is required.
    val paymentMethod = if (paymentLines.size > 1) "mixed" else paymentLines.first().method
    val response = try {
        // cash_received is sent only when cashAmount is above zero, otherwise null. Percentage
        // mode sends the entered percent, e.g. 10 with type "percentage", while fixed mode sends
        // barDiscount. The reason text is added only when barDiscount is positive.
        api.closeBarTab(
            selectedTab.id,
            CashierApi.json(
                "outlet_id" to outlet.id.toLongOrNull(),
                "payment_method" to paymentMethod,
                "cash_received" to received.takeIf { cashAmount > 0 },
                "discount" to if (discountIsPercent.value) discountEntered else barDiscount,
                "discount_type" to if (discountIsPercent.value) "percentage" else "fixed",
                "discount_reason" to if (barDiscount > 0) "Cashier discount" else ""
            ).apply { add("payment_lines", paymentLinesJson(paymentLines)) }
        )
    } catch (err: IOException) {
        // The server may already have recorded the sale, so it is flagged as uncertain instead of retried.
        saleSubmissionUncertain.value = true
        sessionStore.setSaleOutcomeUnknown(true)
        throw IllegalStateException("PrimePOS did not confirm tab checkout. Check web sales before retrying; no automatic retry was made.", err)
    } catch (err: JsonParseException) {
        // A body that cannot be parsed is treated like a lost connection, since the request may
        // have been processed.
        saleSubmissionUncertain.value = true
        sessionStore.setSaleOutcomeUnknown(true)
        throw IllegalStateException("PrimePOS returned an unreadable tab checkout result. Check web sales before retrying.", err)
    }
    // A 5xx status only marks the outcome as unknown here; the throw comes from requireApiBody
    // next.
    if (response.code() >= 500) {
        saleSubmissionUncertain.value = true
        sessionStore.setSaleOutcomeUnknown(true)
    }
    val closeResult = try {
        requireApiBody(response, "Tab checkout could not be completed").asObjectOrNull()
    } catch (err: Exception) {
        // A 4xx rejection is rethrown without setting the flag, because only success or 5xx
        // responses leave the sale's outcome unclear.
        if (response.isSuccessful || response.code() >= 500) {
            saleSubmissionUncertain.value = true
            sessionStore.setSaleOutcomeUnknown(true)
        }
        throw err
    } ?: run {
        // Reached when the body is readable but not a JSON object.
        saleSubmissionUncertain.value = true
        sessionStore.setSaleOutcomeUnknown(true)
        throw IllegalStateException("Invalid tab checkout response from server.")
    }
    // Without the sale object there is nothing to print, yet the tab may already be closed.
    val receipt = closeResult.obj("sale") ?: run {
        saleSubmissionUncertain.value = true
        sessionStore.setSaleOutcomeUnknown(true)
        throw IllegalStateException("PrimePOS closed the tab but did not return sale details.")
    }
    val receiptNumber = receipt.string("receipt_number")
    // A blank receipt number is stored as null rather than an empty string.
    pendingReceiptNumber.value = receiptNumber.ifBlank { null }
    pendingReceiptText.value = buildBarReceiptText(selectedTab, receipt, tenantName.value, barDiscount)
    // For example, receipt number 1042 gives "Tab checkout completed · Receipt #1042 · Total …",
    // with the total formatted by formatCurrency.
    saleMessage.value = if (receiptNumber.isBlank()) {
        "Tab checkout completed. Check the web dashboard for the sale receipt."
    } else {
        "Tab checkout completed · Receipt #$receiptNumber · Total ${formatCurrency(receipt.number("total"))}"
    }
    // Cleared only after the sale details have been read, so any earlier throw leaves the flag
    // set.
    saleSubmissionUncertain.value = false
    sessionStore.setSaleOutcomeUnknown(false)
    // The bar payment controls are reset before the reload, so a reload failure cannot leave the
    // paid tab selected.
    selectedBarTab.value = null
    discountValue.value = ""
    discountIsPercent.value = false
    showBarPayment.value = false
    try {
        loadCatalog(
            api = api,
            selectedOutlet = selectedOutlet,
            activeShift = activeShift,
            products = products,
            customers = customers,
            cart = cart,
            searchText = searchText,
            page = page,
            barMode = barMode,
            selectedBarTab = selectedBarTab,
            barTables = barTables,
            barTabs = barTabs,
            outlet = outlet,
            shift = shift,
        )
    } catch (err: Exception) {
        // If the catalog reload fails, only the bar data is retried; a second failure replaces
        // this message.
        error.value = "Tab checkout completed, but product stock could not be refreshed: ${err.message ?: "check your connection"}"
        try {
            loadBarData(api, selectedBarTab, barTables, barTabs, outlet)
        } catch (inner: Exception) {
            error.value = "Tab checkout completed, but bar data could not be refreshed: ${inner.message ?: "check your connection"}"
        }
    }
}
