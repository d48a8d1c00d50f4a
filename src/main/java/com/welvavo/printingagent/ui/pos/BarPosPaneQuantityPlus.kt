/*
 * A no-argument action that calls the quantity callback with its captured item and a delta of +1.
 */
package com.welvavo.printingagent.ui.pos

internal class BarPosPaneQuantityPlus internal constructor(
    internal val onAdjustBarItemQuantity: (BarTabItemOption, Int) -> Unit,
    internal val item: BarTabItemOption,
) : Function0<Unit> {
    override fun invoke() {
        onAdjustBarItemQuantity(item, 1)
    }
}
