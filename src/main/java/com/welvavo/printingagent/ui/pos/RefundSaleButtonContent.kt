/*
 * Renders one entry of a lazy list of refundable sales as a full-width outlined button labelled by
 * RefundSaleLabel.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class RefundSaleButtonContent(
	private val items: List<RefundableSale>,
	private val onSelectSale: (RefundableSale) -> Unit,
) {
	@Composable
	fun LazyItemScope.Content(index: Int) {
		// The click handler captures this sale, so a tap passes exactly this entry to
		// onSelectSale.
		val sale = items[index]
		OutlinedButton(
			onClick = { onSelectSale(sale) },
			modifier = Modifier.fillMaxWidth(),
		) {
			RefundSaleLabel(sale)
		}
	}
}
