/*
 * Passes the outlet and openShifts state to loadOpenShifts, with the outlet moved to the last
 * argument.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.data.api.CashierApiService

internal suspend fun loadOpenShiftsForOutlet(outlet: OutletOption, api: CashierApiService, openShifts: MutableState<List<ShiftOption>>) {
    loadOpenShifts(api, openShifts, outlet)
}
