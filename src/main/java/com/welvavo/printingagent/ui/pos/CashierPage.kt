/*
 * Names the four cashier screens: login, outlets, shifts and POS.
 */
package com.welvavo.printingagent.ui.pos

internal enum class CashierPage { LOGIN, OUTLETS, SHIFTS, POS }
