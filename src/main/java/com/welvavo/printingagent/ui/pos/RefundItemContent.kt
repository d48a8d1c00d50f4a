/*
 * Renders one row of a lazy refund list: the item name, how many were sold and the unit price,
 * followed by minus and plus buttons around the refund count. The count lives in a shared snapshot
 * map keyed by item id, so changes made through decreaseQuantity and increaseQuantity trigger
 * recomposition. Both buttons are disabled while isLoading is true.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

internal class RefundItemContent(
	private val items: List<RefundableSaleItem>,
	private val quantities: SnapshotStateMap<String, Int>,
	private val isLoading: Boolean,
) {
	@Composable
	fun LazyItemScope.Content(index: Int) {
		// The index comes from the lazy list and must be within items.
		val item = items[index]
		Row(
			modifier = Modifier.fillMaxWidth(),
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.Start,
		) {
			Column(
				modifier = Modifier.weight(1f),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start,
			) {
				Text(item.name, fontWeight = FontWeight.Medium, maxLines = 1)
				Text(
					text = "${item.quantity} sold \u00b7 ${formatCurrency(item.price)} each",
					style = MaterialTheme.typography.bodySmall,
				)
			}
			// Keying remember on the map and the item keeps the same click lambda across
			// recompositions until one of them changes.
			val onDecrement = remember(quantities, item) {
				{ quantities.decreaseQuantity(item) }
			}
			IconButton(onClick = onDecrement, enabled = !isLoading) {
				decrementIcon()
			}
			// Quantity selected for refund; items not yet in the map count as zero
			Text(quantities[item.id]?.toString() ?: "0")
			val onIncrement = remember(quantities, item) {
				{ quantities.increaseQuantity(item) }
			}
			IconButton(onClick = onIncrement, enabled = !isLoading) {
				incrementIcon()
			}
		}
	}
}
