/*
 * A signed-in cashier: the backend's access and refresh tokens and the user's id and name.
 */
package com.welvavo.printingagent.domain

data class CashierSession(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val name: String
)
