/*
 * Turns a list index into a content type by applying contentType to items[index].
 */
package com.welvavo.printingagent.ui.pos

class BarPosPaneContentTypeLambda(
    internal val contentType: (Any?) -> Any?,
    internal val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * An index outside the bounds of items throws before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
