/*
 * Draws one row of a lazy list for a bar tab item, looking the item up in the list by the index
 * passed to invoke. The left column shows the name and the unit price, and the right side shows a
 * minus button, the quantity, a plus button and the line total. Both buttons pass the item and a
 * signed step to the adjust callback, and both are disabled while isLoading is true.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The list, the callback and the loading flag are fixed when the object is built, so the row reads
 * them as they were at that point.
 */
internal class BarPosItemContent(
    private val items: List<BarTabItemOption>,
    private val onAdjustBarItemQuantity: (BarTabItemOption, Int) -> Unit,
    private val isLoading: Boolean
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie in 0 until items.size, or the lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column only the width that the buttons and totals leave over,
            // so with maxLines = 1 a long name is cut short instead of pushing the controls out of
            // the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = item.productName, fontWeight = FontWeight.Medium, maxLines = 1)
                Text(
                    text = formatCurrency(item.price),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // The callback gets a delta, not a new quantity: -1 here and +1 on the plus
            // button.
            IconButton(
                onClick = { onAdjustBarItemQuantity(item, -1) },
                enabled = !isLoading,
                content = { Icon(imageVector = Icons.Default.Remove, contentDescription = null) }
            )

            Text(text = prettyQuantity(item.quantity), fontWeight = FontWeight.Bold)

            IconButton(
                onClick = { onAdjustBarItemQuantity(item, 1) },
                enabled = !isLoading,
                content = { Icon(imageVector = Icons.Default.Add, contentDescription = null) }
            )

            Text(
                text = formatCurrency(item.total),
                fontWeight = FontWeight.SemiBold
            )
        }

    }
}
