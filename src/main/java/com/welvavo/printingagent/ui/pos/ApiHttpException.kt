/*
 * Carries an HTTP status code alongside the error message, as an IllegalStateException.
 */
package com.welvavo.printingagent.ui.pos

internal class ApiHttpException(val statusCode: Int, message: String) : IllegalStateException(message)
