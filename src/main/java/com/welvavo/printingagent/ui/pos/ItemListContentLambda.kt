/*
 * Packages an item list, a title, a running total and modifier options with the add, clear,
 * checkout, back and search callbacks and a Modifier into one two-argument function.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

@Suppress("ktlint")
internal class ItemListContentLambda(
    val items: List<*>,
    val title: String,
    val total: Double,
    val modifierOptions: List<*>,
    val onAddWithModifier: (ItemVariantOption?, ModifierOption?) -> Unit,
    val onAddItem: (ItemVariantOption?) -> Unit,
    val onClear: () -> Unit,
    val onCheckout: () -> Unit,
    val onBack: () -> Unit,
    val onSearch: (String?) -> Unit,
    val modifier: Modifier,
    val changedFlags: Int,
    val changedFlags1: Int,
    val changedFlags2: Int,
) : Function2<Any?, Any?, Any> {
    /**
     * The order is the content values, the Modifier, then the three changedFlags values, then the
     * cast Composer and Int; itemListContent receives them by position.
     */
    override fun invoke(p1: Any?, p2: Any?): Any = itemListContent(this.items, this.title, this.total, this.modifierOptions, this.onAddWithModifier, this.onAddItem, this.onClear, this.onCheckout, this.onBack, this.onSearch, this.modifier, this.changedFlags, this.changedFlags1, this.changedFlags2, p1 as Composer?, p2 as Int)
}
