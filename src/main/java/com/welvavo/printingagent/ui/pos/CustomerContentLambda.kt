/*
 * Holds the customer and payment-type choice state (options, amount text, an optional note and
 * customer), its callbacks and a Modifier, and exposes them as one two-argument function.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

@Suppress("ktlint")
internal class CustomerContentLambda(
    val options: List<*>,
    val amountText: String,
    val note: String?,
    val customer: CustomerOption?,
    val onAddCustomer: () -> Unit,
    val onCustomerSelected: (CustomerOption?) -> Unit,
    val onClearCustomer: () -> Unit,
    val onPaymentTypeSelected: (PaymentTypeOption?) -> Unit,
    val onSubmit: () -> Unit,
    val enabled: Boolean,
    val modifier: Modifier,
    val changedFlags: Int,
    val changedFlags1: Int,
    val changedFlags2: Int,
) : Function2<Any?, Any?, Any> {
    /**
     * The three changedFlags values are forwarded untouched after the content arguments. A p2 that
     * is not an Int fails the cast, so nothing reaches customerContent.
     */
    override fun invoke(p1: Any?, p2: Any?): Any = customerContent(this.options, this.amountText, this.note, this.customer, this.onAddCustomer, this.onCustomerSelected, this.onClearCustomer, this.onPaymentTypeSelected, this.onSubmit, this.enabled, this.modifier, this.changedFlags, this.changedFlags1, this.changedFlags2, p1 as Composer?, p2 as Int)
}
