/*
 * Turns a list index into a key by applying key to items[index].
 */
package com.welvavo.printingagent.ui.pos

class BarPosPaneKeyLambda(
    internal val key: (Any?) -> Any?,
    internal val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * An index outside the bounds of items throws before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
