/*
 * A bar table with its status and an optional current tab id.
 */
package com.welvavo.printingagent.ui.pos

internal data class BarTableOption(
    val id: String,
    val number: String,
    val status: String,
    val currentTabId: String?,
)
