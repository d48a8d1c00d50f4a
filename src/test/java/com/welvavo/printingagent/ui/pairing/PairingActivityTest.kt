/*
 * Pairing as a user walks it, against the backend stand-in: URL and outlet, printer, code, the back
 * office's confirmation, then the saved API key.
 */
package com.welvavo.printingagent.ui.pairing

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.welvavo.printingagent.BackendStub
import com.welvavo.printingagent.domain.DeviceManager
import com.welvavo.printingagent.domain.PrinterManager
import com.welvavo.printingagent.ui.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test starts a fresh PairingActivity. The full test runs a BackendStub and walks every step:
 * it enters URL and outlet, waits for the printer step to list Android Print, requests a code,
 * reads the code off the screen, confirms it directly on the stub, completes pairing, and waits
 * for the activity to finish before checking what was stored. The stub is stopped in finally, so a
 * failing step does not leave its process running. The second test checks that the first step
 * refuses a blank outlet and stays where it is.
 */
@RunWith(RobolectricTestRunner::class)
class PairingActivityTest {
    @get:Rule val rule = createAndroidComposeRule<PairingActivity>()

    @Test
    fun pairsWithTheBackendAndSavesTheKey() {
        val url = BackendStub.start()
        try {
            rule.onNodeWithText("Backend URL").performTextInput(url)
            rule.onNodeWithText("Outlet ID").performTextInput("1")
            rule.onNodeWithText("Next").performClick()
            // The printer list loads in the background; keeping Android Print on this step is what
            // the final check on the selected identifier expects.
            rule.waitForText("Android Print")
            rule.onNodeWithText("Next").performClick()
            rule.onNodeWithText("Request pairing code").performClick()
            rule.waitForText("Confirm this code")
            // Collects every text node in tree order; the code has no label of its own, so it is
            // read as the text right after the "Pairing code" label.
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].joinToString() }
            val code = texts[texts.indexOf("Pairing code") + 1]
            BackendStub.post("printers/pairing/confirm/", "{\"code\":\"$code\"}")
            rule.onNodeWithText("Complete pairing").performClick()
            // The activity closes itself once pairing completes; checking storage before that
            // could find nothing saved yet.
            rule.waitUntil(10_000) { rule.activity.isFinishing }
            val device = DeviceManager(rule.activity)
            assertNotNull(device.getApiKey())
            assertEquals(url, device.getBaseUrl())
            // "android_print" is the identifier stored for the Android Print entry kept on the
            // printer step.
            assertEquals("android_print", PrinterManager(rule.activity).getSelectedPrinterIdentifier())
        } finally {
            BackendStub.stop()
        }
    }

    @Test
    fun blankOutletIsRefused() {
        rule.onNodeWithText("Backend URL").performTextInput("http://127.0.0.1:9/api/v1/")
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Enter both the backend URL and the outlet ID.").assertExists()
        // The Outlet ID field still being present shows the screen did not move on.
        rule.onNodeWithText("Outlet ID").assertExists()
    }
}
