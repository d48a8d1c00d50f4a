/*
 * Ignores the item and always returns null, so every item shares one content type.
 */
package com.welvavo.printingagent.ui.pos

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
