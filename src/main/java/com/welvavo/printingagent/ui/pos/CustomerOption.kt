/*
 * A customer identified by id, with a name and phone number.
 */
package com.welvavo.printingagent.ui.pos

internal data class CustomerOption(
    val id: String,
    val name: String,
    val phone: String,
)
