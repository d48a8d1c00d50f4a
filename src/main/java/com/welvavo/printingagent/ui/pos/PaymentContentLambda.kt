/*
 * Captures payment figures (total, paid and change as Double), the entry state (amount text,
 * keypad visibility, label, processing and submit flags, an optional error) and the amount-mode
 * and submit callbacks as one two-argument function.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.Composer

@Suppress("ktlint")
internal class PaymentContentLambda(
    val total: Double,
    val paid: Double,
    val change: Double,
    val reference: String?,
    val enabled: Boolean,
    val amountText: String,
    val showKeypad: Boolean,
    val paymentLabel: String,
    val isProcessing: Boolean,
    val canSubmit: Boolean,
    val errorMessage: String?,
    val onModeSelected: (PaymentAmountMode?) -> Unit,
    val onModeChanged: (PaymentAmountMode?) -> Unit,
    val onClear: () -> Unit,
    val onAmountChanged: (String?) -> Unit,
    val onSubmit: () -> Unit,
    val onCancel: () -> Unit,
    val onQuickAmount: (Double?) -> Unit,
    val changedFlags: Int,
    val changedFlags1: Int,
    val changedFlags2: Int,
) : Function2<Any?, Any?, Any> {
    /**
     * Forwards all 18 content values and then changedFlags, changedFlags1 and changedFlags2 in
     * that order to paymentContent. Because the arguments are positional, the two
     * same-typed mode callbacks or the three Doubles would be silently swapped if the fields were
     * reordered.
     */
    override fun invoke(p1: Any?, p2: Any?): Any = paymentContent(this.total, this.paid, this.change, this.reference, this.enabled, this.amountText, this.showKeypad, this.paymentLabel, this.isProcessing, this.canSubmit, this.errorMessage, this.onModeSelected, this.onModeChanged, this.onClear, this.onAmountChanged, this.onSubmit, this.onCancel, this.onQuickAmount, this.changedFlags, this.changedFlags1, this.changedFlags2, p1 as Composer?, p2 as Int)
}
