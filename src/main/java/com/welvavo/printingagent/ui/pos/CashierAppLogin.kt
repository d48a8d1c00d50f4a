/*
 * Signs a cashier in, checks that the reply names a business tenant and carries both tokens, then
 * stores the session and moves the screen to outlet selection. All input and output go through the
 * Compose state holders passed in, so the caller's UI reacts as each value is written. Any
 * rejection is thrown as an exception with a user-facing message for the caller to show. Outlet
 * loading starts last, in the given scope, once the session is saved and published.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.data.api.CashierApiService
import com.welvavo.printingagent.domain.CashierSession
import com.welvavo.printingagent.domain.CashierSessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun cashierAppLogin(
    api: CashierApiService,
    sessionStore: CashierSessionStore,
    scope: CoroutineScope,
    identifier: MutableState<String>,
    password: MutableState<String>,
    tenantName: MutableState<String>,
    session: MutableState<CashierSession?>,
    page: MutableState<CashierPage>,
    isLoadingOutlets: MutableState<Boolean>,
    outletError: MutableState<String?>,
    outlets: MutableState<List<OutletOption>>,
    error: MutableState<String?>
) {
    // The identifier is sent both as "identifier" and as "email".
    val login = api.login(
        CashierApi.json(
            "identifier" to identifier.value.trim(),
            "email" to identifier.value.trim(),
            "password" to password.value
        )
    )
    // A reply that is not a JSON object is treated as a failed login.
    val body = requireApiBody(login, "Login failed. Check your details.")
        .asObjectOrNull()
        ?: throw IllegalStateException("Invalid login response from server.")
    val user = body.obj("user")
    // The tenant name is written before the check below, so a rejected account still leaves it set
    // (empty when no tenant is present).
    tenantName.value = user?.obj("tenant")?.string("name").orEmpty()
    // SaaS admins and users without a tenant object are both refused, even if the server issued
    // tokens.
    if (user?.boolean("is_saas_admin") == true || user?.obj("tenant") == null) {
        throw IllegalStateException("This account has no assigned business tenant. Sign in with a tenant staff account to use POS.")
    }
    // The display name falls back from a non-blank name, to a non-blank username, to the trimmed
    // identifier. For example, name "" and username "ana" gives "ana".
    val newSession = CashierSession(
        accessToken = body.string("access"),
        refreshToken = body.string("refresh"),
        userId = user?.string("id").orEmpty(),
        name = user?.string("name")?.takeIf { it.isNotBlank() }
            ?: user?.string("username")?.takeIf { it.isNotBlank() }
            ?: identifier.value.trim()
    )
    // Nothing is saved or published unless both tokens are non-blank.
    if (newSession.accessToken.isBlank() || newSession.refreshToken.isBlank()) {
        throw IllegalStateException("Login succeeded but the server did not return session tokens.")
    }
    sessionStore.save(newSession)
    session.value = newSession
    // The password is cleared only on success, so a failed attempt leaves it in the field.
    password.value = ""
    page.value = CashierPage.OUTLETS
    // Outlets load in a separate coroutine, so this function returns without waiting for them.
    scope.launch {
        loadOutletList(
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
    }
}
