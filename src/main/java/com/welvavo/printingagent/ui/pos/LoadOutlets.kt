package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.data.api.CashierApiService
import com.welvavo.printingagent.domain.CashierSession
import com.welvavo.printingagent.domain.CashierSessionStore

/**
 * Loads the outlet list for the cashier screen.
 */
internal suspend fun loadOutlets(
    api: CashierApiService,
    sessionStore: CashierSessionStore,
    isLoadingOutlets: MutableState<Boolean>,
    outletError: MutableState<String?>,
    outlets: MutableState<List<OutletOption>>,
    session: MutableState<CashierSession?>,
    tenantName: MutableState<String>,
    page: MutableState<CashierPage>,
    error: MutableState<String?>,
) = loadOutletList(
    api = api,
    sessionStore = sessionStore,
    isLoadingOutlets = isLoadingOutlets,
    outletError = outletError,
    outlets = outlets,
    session = session,
    tenantName = tenantName,
    page = page,
    error = error,
)
