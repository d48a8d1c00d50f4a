/*
 * Bundles a selection view's title, subtitle, item list, enabled flag, message and callbacks into
 * one two-argument function that the Compose runtime can call.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.Composer

@Suppress("ktlint")
internal class SelectionContentLambda(
    val title: String,
    val subtitle: String,
    val items: List<*>,
    val enabled: Boolean,
    val message: String,
    val onDismiss: () -> Unit,
    val onItemSelected: (BarTabItemOption?) -> Unit,
    val onConfirm: () -> Unit,
    val onCancel: () -> Unit,
    val changedFlags: Int,
) : Function2<Any?, Any?, Any> {
    /**
     * Forwards every captured value in declaration order, then p1 cast to Composer and p2 cast to
     * Int, to selectionContent; a wrong type, or a null p2, fails the cast first.
     */
    override fun invoke(p1: Any?, p2: Any?): Any = selectionContent(this.title, this.subtitle, this.items, this.enabled, this.message, this.onDismiss, this.onItemSelected, this.onConfirm, this.onCancel, this.changedFlags, p1 as Composer?, p2 as Int)
}
