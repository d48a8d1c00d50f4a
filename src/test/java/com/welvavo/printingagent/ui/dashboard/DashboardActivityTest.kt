/*
 * The launcher dashboard as Android starts it: the application's start, the setup card before
 * pairing, the configuration once the device holds its keys, and the quick actions.
 */
package com.welvavo.printingagent.ui.dashboard

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.work.WorkManager
import com.welvavo.printingagent.PrintingAgentApplication
import com.welvavo.printingagent.domain.DeviceManager
import com.welvavo.printingagent.ui.pairing.PairingActivity
import com.welvavo.printingagent.ui.pos.CashierActivity
import com.welvavo.printingagent.ui.settings.SettingsActivity
import com.welvavo.printingagent.ui.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

/**
 * The rule launches a fresh DashboardActivity for each test. The first test checks the unpaired
 * setup card and its link to pairing, then writes an API key, backend URL and outlet through
 * DeviceManager and cycles the activity through CREATED back to RESUMED before expecting the
 * configuration instead of the card. The second checks what the application sets up at start, its
 * class, a Timber tree, the notification channel and WorkManager, and that the quick actions start
 * the cashier and settings activities. Started activities are read from Robolectric's shadow, not
 * actually shown.
 */
@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    @get:Rule val rule = createAndroidComposeRule<DashboardActivity>()

    @Test
    fun showsSetupUntilPairedThenTheConfiguration() {
        // Waits first, since the dashboard fills in its state off the main thread.
        rule.waitForText("Set up device")
        rule.onNodeWithText("Set up device").performClick()
        // nextStartedActivity removes the recorded intent, so each later check sees only the next
        // start.
        assertEquals(PairingActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component?.className)

        DeviceManager(rule.activity).apply {
            saveApiKey("key-1")
            saveBaseUrl("http://127.0.0.1:9/api/v1/")
            saveOutletId("3")
        }
        // Stopping and resuming reruns the resume path, which is where the test expects the newly
        // saved values to be read.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.waitForText("Backend: http://127.0.0.1:9/api/v1/")
        rule.onNodeWithText("Outlet: 3").assertExists()
        // Once the keys are stored the setup card must be gone entirely, so no node matches.
        assertEquals(0, rule.onAllNodesWithText("Set up device").fetchSemanticsNodes().size)
    }

    @Test
    fun appStartsAndQuickActionsOpenCashierAndSettings() {
        val app = rule.activity.application
        // A tree count above zero shows the application planted at least one logging tree at
        // start.
        assertTrue(app is PrintingAgentApplication && Timber.treeCount > 0)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("printing_agent"))
        assertNotNull(WorkManager.getInstance(app))
        rule.waitForText("Cashier")
        // Scrolling first brings the action into view so the click reaches it.
        rule.onNodeWithText("Cashier").performScrollTo().performClick()
        assertEquals(CashierActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component?.className)
        // The cashier start was already removed above, so this reads the settings start.
        rule.onNodeWithText("Settings & logs").performScrollTo().performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component?.className)
    }
}
