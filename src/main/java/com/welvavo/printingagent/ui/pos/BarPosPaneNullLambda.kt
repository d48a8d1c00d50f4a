/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.welvavo.printingagent.ui.pos

object BarPosPaneNullLambda : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
