/*
 * Starts the outlet list load by passing the API, the session store and the caller's loading,
 * error, outlet, session, tenant and page state to loadOutletList.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState

import com.welvavo.printingagent.data.api.CashierApiService
import com.welvavo.printingagent.domain.CashierSession
import com.welvavo.printingagent.domain.CashierSessionStore

internal suspend fun loadOutletListOnStart(
    api: CashierApiService,
    sessionStore: CashierSessionStore,
    isLoadingOutlets: MutableState<Boolean>,
    outletError: MutableState<String?>,
    outlets: MutableState<List<OutletOption>>,
    session: MutableState<CashierSession?>,
    tenantName: MutableState<String>,
    page: MutableState<CashierPage>,
    error: MutableState<String?>
) {
    // The function returns Unit, so results reach the caller only through these MutableState
    // holders or the session store.
    loadOutletList(
        api = api,
        sessionStore = sessionStore,
        isLoadingOutlets = isLoadingOutlets,
        outletError = outletError,
        outlets = outlets,
        session = session,
        tenantName = tenantName,
        page = page,
        error = error
    )
}
