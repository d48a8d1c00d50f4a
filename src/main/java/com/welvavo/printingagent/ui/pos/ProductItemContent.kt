/*
 * Draws one tappable product card for a lazy grid, written as the index-based item-content
 * function the grid calls. The grid passes an index, the product is read from items, and a tap
 * hands that product to onAddProduct. isLoading and saleType are fixed when the instance is built.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ProductItemContent(
    private val items: List<Any?>,
    private val isLoading: Boolean,
    private val onAddProduct: (ProductOption) -> Unit,
    private val saleType: String
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every entry of items must be a ProductOption. Any other value, including null, throws
        // ClassCastException here.
        val product = items[index] as ProductOption
        // Taps are ignored while loading or when stock is zero or below, so onAddProduct only
        // receives products that are in stock.
        Card(
            onClick = { onAddProduct(product) },
            enabled = !isLoading && product.stock > 0,
            modifier = Modifier.heightIn(min = 112.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(12.dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                Text(product.name, fontWeight = FontWeight.SemiBold, maxLines = 2)
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(formatCurrency(salePrice(product, saleType)), color = PrimeBlue, fontWeight = FontWeight.Bold)
                    // The price line above still shows whatever salePrice returns. This warning
                    // only flags a wholesale sale that has no wholesale price.
                    if (saleType == "wholesale" && product.wholesalePrice == null) {
                        Text("Wholesale price unavailable", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                    }
                    Text("Stock: ${prettyQuantity(product.stock)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }

}
