/*
 * Sends a refund for selected lines of a sale. On success it closes the refund dialog and posts a
 * status message. Each (sale item id, quantity) pair becomes one item object, and the request
 * always asks for stock to be restored.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.data.api.CashierApiService

internal suspend fun cashierAppRefund(
    reason: String,
    method: String,
    api: CashierApiService,
    sale: RefundableSale,
    items: List<Pair<String, Int>>,
    showRefundDialog: MutableState<Boolean>,
    selectedRefundSale: MutableState<RefundableSale?>,
    saleMessage: MutableState<String?>
) {
    // Item ids arrive as strings, and toLongOrNull yields null for a non-numeric id.
    val payloadItems = JsonArray()
    items.forEach { (saleItemId, quantity) ->
        payloadItems.add(
            CashierApi.json(
                "sale_item_id" to saleItemId.toLongOrNull(),
                "quantity" to quantity
            )
        )
    }
    // The items array is attached through also after json builds the scalar fields.
    val response = api.refundSale(
        sale.id,
        CashierApi.json(
            "reason" to reason,
            "payment_method" to method,
            "restore_stock" to true
        ).also { json ->
            json.add("items", payloadItems)
        }
    )
    val refund = requireApiBody(response, "Refund could not be completed").asObjectOrNull()
    // The dialog state changes only after requireApiBody returns, so if it throws, the dialog and
    // the selected sale stay as they were.
    showRefundDialog.value = false
    selectedRefundSale.value = null
    // A refund_number of "R-12" gives "Refund completed · R-12". A blank or missing number gives
    // just "Refund completed".
    saleMessage.value =
        "Refund completed${refund?.string("refund_number")?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""}"
}
