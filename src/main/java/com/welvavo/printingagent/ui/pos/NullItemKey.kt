/*
 * A single shared function object that ignores its argument and always returns null.
 */
package com.welvavo.printingagent.ui.pos

internal object NullItemKey : (Any?) -> Nothing? {
	override fun invoke(item: Any?): Nothing? = null
}
