/*
 * Creates a customer on the server from the trimmed name and phone, then stores the server's reply
 * as the bar customer, selects it and clears showCreateCustomer.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.data.api.CashierApiService

internal suspend fun createBarCustomer(
    service: CashierApiService,
    outlet: OutletOption,
    newCustomerName: MutableState<String>,
    newCustomerPhone: MutableState<String>,
    barCustomerId: MutableState<String?>,
    barCustomerName: MutableState<String>,
    barCustomerPhone: MutableState<String>,
    selectedCustomer: MutableState<CustomerOption?>,
    showCreateCustomer: MutableState<Boolean>
) {
    // A blank phone is sent as null, and an outlet id that is not numeric becomes null through
    // toLongOrNull.
    val response = service.createCustomer(
        CashierApi.json(
            "name" to newCustomerName.value.trim(),
            "phone" to newCustomerPhone.value.trim().ifBlank { null },
            "outlet_id" to outlet.id.toLongOrNull(),
            "is_active" to true
        )
    )
    // A body that is not a JSON object throws here, before any state is written.
    val body = requireApiBody(response, "Could not create customer").asObjectOrNull()
        ?: throw IllegalStateException("Invalid customer response from server.")
    // Fall back to the entered values when the server leaves a field blank
    barCustomerId.value = body.string("id").ifBlank { null }
    barCustomerName.value = body.string("name").ifBlank { newCustomerName.value.trim() }
    barCustomerPhone.value = body.string("phone").ifBlank { newCustomerPhone.value.trim() }
    // A missing id becomes an empty string in the selected option.
    selectedCustomer.value = CustomerOption(barCustomerId.value.orEmpty(), barCustomerName.value, barCustomerPhone.value)
    showCreateCustomer.value = false
}
