/*
 * Sends the current cart to the cashier API as one sale, then turns the reply into receipt state
 * and resets the register. Any network, parse or server-side failure marks the outcome as unknown
 * in both Compose state and the session store, so a retry is not assumed safe. Only a readable
 * sale object clears those flags, empties the cart and discount, and triggers a catalog reload.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.google.gson.JsonParseException
import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.data.api.CashierApiService
import com.welvavo.printingagent.domain.CashierSessionStore
import java.io.IOException
import java.util.Locale

/**
 * Expects at least one payment line, because first() throws on an empty list before any request is
 * sent; results reach the caller only through the MutableState arguments.
 */
internal suspend fun submitCashierSale(
    paymentLines: List<CashierPaymentLine>,
    outlet: OutletOption,
    shift: ShiftOption,
    subtotal: Double,
    discount: Double,
    total: Double,
    received: Double?,
    service: CashierApiService,
    sessionStore: CashierSessionStore,
    discountIsPercent: MutableState<Boolean>,
    saleType: MutableState<String>,
    selectedCustomer: MutableState<CustomerOption?>,
    cashAmount: Double,
    cart: MutableState<List<CartLine>>,
    saleSubmissionUncertain: MutableState<Boolean>,
    tenantName: MutableState<String>,
    pendingReceiptNumber: MutableState<String?>,
    pendingReceiptText: MutableState<String?>,
    saleMessage: MutableState<String?>,
    discountValue: MutableState<String>,
    showPayment: MutableState<Boolean>,
    selectedOutlet: MutableState<OutletOption?>,
    activeShift: MutableState<ShiftOption?>,
    products: MutableState<List<ProductOption>>,
    customers: MutableState<List<CustomerOption>>,
    searchText: MutableState<String>,
    page: MutableState<CashierPage>,
    barMode: MutableState<Boolean>,
    selectedBarTab: MutableState<BarTabOption?>,
    barTables: MutableState<List<BarTableOption>>,
    barTabs: MutableState<List<BarTabOption>>,
    error: MutableState<String?>,
) {
    // Two or more lines become "mixed", and the per-line split is still sent under payment_lines.
    val paymentMethod = if (paymentLines.size > 1) "mixed" else paymentLines.first().method
    val customer = selectedCustomer.value
    // A zero discount leaves discount_type and discount_reason null. change_given is received
    // minus cashAmount, floored at zero: 50 received for 42.5 cash gives 7.5, and 40 gives 0. It
    // is null when no cash was paid.
    val saleBody = CashierApi.json(
        "outlet" to outlet.id.toLongOrNull(),
        "shift" to shift.id.toLongOrNull(),
        "items_data" to null,
        "subtotal" to subtotal,
        "tax" to 0,
        "discount" to discount,
        "discount_type" to if (discount > 0.0) if (discountIsPercent.value) "percentage" else "amount" else null,
        "discount_reason" to if (discount > 0.0) "Cashier discount" else null,
        "total" to total,
        "payment_method" to paymentMethod,
        "sale_type" to saleType.value,
        "customer" to customer?.id?.toLongOrNull(),
        "cash_received" to if (cashAmount > 0.0) received else null,
        "change_given" to if (received != null) (received - cashAmount).coerceAtLeast(0.0).takeIf { cashAmount > 0.0 } else null,
        "notes" to "Cash sale from PrimePOS Android POS",
    ).apply {
        add("payment_lines", paymentLinesJson(paymentLines))
    }
    // Locale.US keeps a dot separator on every device, so a price of 3.456 is sent as "3.46".
    val saleItems = JsonArray().apply {
        cart.value.forEach { line ->
            add(
                CashierApi.json(
                    "product_id" to line.product.id.toLongOrNull(),
                    "unit_id" to line.unit?.id?.toLongOrNull(),
                    "quantity" to line.quantity,
                    "price" to String.format(Locale.US, "%.2f", line.salePrice(saleType.value)),
                    "notes" to "",
                )
            )
        }
    }
    saleBody.add("items_data", saleItems)

    val saleResponse = try {
        service.createSale(saleBody)
    } catch (error: IOException) {
        // The server may have stored the sale before the connection failed, so the outcome is
        // recorded as unknown instead of as a failure.
        saleSubmissionUncertain.value = true
        sessionStore.setSaleOutcomeUnknown(true)
        throw IllegalStateException(
            "PrimePOS did not confirm the sale. Check web sales before retrying; no automatic retry was made.",
            error,
        )
    } catch (error: JsonParseException) {
        saleSubmissionUncertain.value = true
        sessionStore.setSaleOutcomeUnknown(true)
        throw IllegalStateException("PrimePOS returned an unreadable sale result. Check web sales before retrying.", error)
    }
    // A 5xx reply may still follow a saved sale, so it is marked unknown here, and the response
    // then goes on to requireApiBody.
    if (saleResponse.code() >= 500) {
        saleSubmissionUncertain.value = true
        sessionStore.setSaleOutcomeUnknown(true)
    }
    val saleBodyJson = try {
        requireApiBody(saleResponse, "Sale could not be saved")
    } catch (error: ApiHttpException) {
        // HTTP errors pass through unchanged
        throw error
    } catch (error: Exception) {
        // Any other failure to get a body is treated as a lost reply, not as a rejection.
        saleSubmissionUncertain.value = true
        sessionStore.setSaleOutcomeUnknown(true)
        throw IllegalStateException("PrimePOS returned no confirmed sale result. Check web sales before retrying.", error)
    }
    // A body that is not a JSON object cannot confirm the sale.
    val savedSale = saleBodyJson.asObjectOrNull()
        ?: run {
            saleSubmissionUncertain.value = true
            sessionStore.setSaleOutcomeUnknown(true)
            throw IllegalStateException("PrimePOS returned an unreadable sale result. Check web sales before retrying.")
        }
    val saleNumber = savedSale.string("receipt_number")
    val receiptText = savedSale.buildReceiptText(tenantName.value)
    pendingReceiptNumber.value = saleNumber
        .takeIf(String::isNotBlank)
    pendingReceiptText.value = receiptText
    // Without receipt text, the message cites the receipt number, or the id if that is blank. It
    // drops the reference when both are blank.
    saleMessage.value = if (receiptText == null) {
        "Sale completed by PrimePOS" +
            (saleNumber.takeIf(String::isNotBlank) ?: savedSale.string("id"))
                .takeIf(String::isNotBlank)
                ?.let { " · Reference #$it" }
                .orEmpty() +
            ", but complete receipt details were not returned. Check the web dashboard " +
                "before retrying."
    } else {
        "Sale completed · Receipt #$saleNumber · Total ${formatCurrency(savedSale.number("total"))}"
    }
    // The cart is cleared before the reload, so a failed reload cannot leave the sold items in
    // place.
    saleSubmissionUncertain.value = false
    sessionStore.setSaleOutcomeUnknown(false)
    cart.value = emptyList()
    discountValue.value = ""
    discountIsPercent.value = false
    showPayment.value = false
    try {
        loadCatalog(
            api = service,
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
    } catch (refreshError: Exception) {
        // The sale already succeeded, so the reload failure is only reported and is not rethrown.
        error.value = "Sale completed, but product stock could not be refreshed: " +
            (refreshError.message ?: "check your connection")
    }
}
