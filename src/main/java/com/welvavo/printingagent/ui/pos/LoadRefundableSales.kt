/*
 * Fetches an outlet's completed sales, maps each JSON object row into a RefundableSale with its
 * line items, then publishes the list and opens the refund dialog.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.data.api.CashierApiService

internal suspend fun loadRefundableSales(
    api: CashierApiService,
    outlet: OutletOption,
    refundableSales: MutableState<List<RefundableSale>>,
    selectedRefundSale: MutableState<RefundableSale?>,
    showRefundDialog: MutableState<Boolean>,
) {
    val sales = requireApiBody(api.completedSales(outlet.id), "Could not load completed sales").readRows().mapNotNull { row ->
        val sale = row.asObjectOrNull() ?: return@mapNotNull null
        RefundableSale(
            id = sale.string("id"),
            receiptNumber = sale.string("receipt_number"),
            total = sale.number("total"),
            createdAt = sale.string("created_at"),
            items = sale["items"]?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { itemElement ->
                val item = itemElement.asObjectOrNull() ?: return@mapNotNull null
                RefundableSaleItem(
                    id = item.string("id"),
                    name = item.string("product_name", "Product"),
                    quantity = item.number("quantity").toInt(),
                    price = item.number("price")
                )
            } ?: emptyList()
        )
    }
    refundableSales.value = sales
    // The old selection is cleared before the dialog is shown, so it opens with nothing picked
    // from the new list.
    selectedRefundSale.value = null
    showRefundDialog.value = true
}
