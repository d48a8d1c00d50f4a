/*
 * Describes an outlet someone can pick and works out whether it counts as a bar.
 */
package com.welvavo.printingagent.ui.pos

internal data class OutletOption(
    val id: String,
    val name: String,
    val businessType: String,
    val isBarFlag: Boolean = false,
) {
    /**
     * True when the flag is set or the business type contains bar, pub, club or lounge in any
     * letter case; for example, "Sports Pub" qualifies.
     */
    val isBar: Boolean
        get() = isBarFlag ||
            businessType.contains("bar", ignoreCase = true) ||
            businessType.contains("pub", ignoreCase = true) ||
            businessType.contains("club", ignoreCase = true) ||
            businessType.contains("lounge", ignoreCase = true)
}
