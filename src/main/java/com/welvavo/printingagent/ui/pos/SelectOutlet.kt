/*
 * Forwards an outlet choice to loadOutletOperations, handing over the shared selection, shift,
 * open-shift list and page state holders, with the outlet passed last.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.data.api.CashierApiService

internal suspend fun selectOutlet(
    outlet: OutletOption,
    selectedOutlet: MutableState<OutletOption?>,
    activeShift: MutableState<ShiftOption?>,
    api: CashierApiService,
    openShifts: MutableState<List<ShiftOption>>,
    page: MutableState<CashierPage>
) = loadOutletOperations(selectedOutlet, activeShift, api, openShifts, page, outlet)
