/*
 * Wraps an optional outlet, its shift list, an enabled flag, a message and the shift callbacks as
 * a two-argument function that is forwarded to outletContent.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.Composer

@Suppress("ktlint")
internal class OutletContentLambda(
    val outlet: OutletOption?,
    val shifts: List<*>,
    val enabled: Boolean,
    val message: String,
    val onRefresh: () -> Unit,
    val onShiftSelected: (ShiftOption?) -> Unit,
    val onOpenShift: () -> Unit,
    val onBack: () -> Unit,
    val changedFlags: Int,
) : Function2<Any?, Any?, Any> {
    /**
     * Casts p1 to a nullable Composer and p2 to Int, then passes them after the single
     * changedFlags value.
     */
    override fun invoke(p1: Any?, p2: Any?): Any = outletContent(this.outlet, this.shifts, this.enabled, this.message, this.onRefresh, this.onShiftSelected, this.onOpenShift, this.onBack, this.changedFlags, p1 as Composer?, p2 as Int)
}
