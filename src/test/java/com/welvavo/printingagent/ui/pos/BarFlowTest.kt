/*
 * A bar outlet's POS page against the backend stand-in: a tab for a new customer, its items
 * (add, plus, void), transfer, split by items and merge back, and checkout.
 */
package com.welvavo.printingagent.ui.pos

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.welvavo.printingagent.BackendStub
import com.welvavo.printingagent.domain.DeviceManager
import com.welvavo.printingagent.ui.waitForText
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs bar flows on CashierActivity against a freshly started BackendStub whose URL is saved in
 * init. openTabWithTwoDrinks gives every test the same start: a new customer, a tab on T1 and two
 * drinks totalling 5.00. The tests then edit items, move and split the tab and merge it back, or
 * check it out, following each change through the totals and table states on screen. Where the
 * screen alone does not prove a change, they read the backend with the seeded cashier's token.
 * Each test stops the stub afterwards.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h2400dp")
class BarFlowTest {
    /**
     * Used only to store the backend URL before the activity starts.
     */
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * Initializers run in declaration order, so this saves the URL before the rule below exists
     * and launches the activity.
     */
    init {
        DeviceManager(context).saveBaseUrl(BackendStub.start())
    }

    @get:Rule val rule = createAndroidComposeRule<CashierActivity>()

    @After
    fun stopStub() = BackendStub.stop()

    /**
     * Waits up to ten seconds until no node contains the text, for things that disappear after a
     * background request.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** TAB-0001 on table T1 for the new customer Dana, with a beer and a soda (5.00). */
    private fun openTabWithTwoDrinks() {
        rule.openPos("Corner Bar", "Shift #2")
        rule.waitForText("Table T1 · available")
        rule.tap("Open tab")
        rule.tap("Create new customer")
        rule.type("Name", "Dana")
        rule.type("Phone", "0711000000")
        rule.tap("Save customer")
        // The next taps wait until the customer form has closed.
        gone("Create customer")
        rule.tap("Table T1")
        rule.tap("Open")
        rule.waitForText("Tab #TAB-0001 · Dana · T1")
        rule.tap("Lager Beer")
        // Beer alone gives 3.50; adding the soda gives 5.00, so the soda costs 1.50.
        rule.waitForText("Total 3.50")
        rule.tap("Soda")
        rule.waitForText("Total 5.00")
    }

    @Test
    fun opensATabForANewCustomerAndEditsItsItems() {
        openTabWithTwoDrinks()
        // The customer created on screen must also exist on the backend for the outlet these
        // queries use.
        assertTrue(BackendStub.get("customers/?outlet=2", BackendStub.login()).contains("Dana"))
        rule.onNodeWithText("Table T1 · occupied").assertExists()
        // The rows' minus and plus buttons are the only clickable nodes without text: beer -, beer +, soda -, soda +.
        rule.onAllNodes(hasClickAction() and !hasText("", substring = true))[1].performClick()
        rule.waitForText("Total 8.50")
        // The second Void belongs to the soda row: 8.50 - 1.50 = 7.00.
        rule.onAllNodesWithText("Void")[1].performClick()
        rule.type("Reason", "Spilled")
        rule.tap("Void item")
        rule.waitForText("Total 7.00")
    }

    @Test
    fun transfersSplitsByItemsAndMergesBack() {
        openTabWithTwoDrinks()
        rule.tap("Transfer")
        rule.tap("Table T2")
        rule.waitForText("Table T2 · occupied")
        // The transfer moved the tab, so T1 is freed while T2 is taken.
        rule.onNodeWithText("Table T1 · available").assertExists()
        rule.tap("Split by items")
        // Splitting off the one soda makes a new tab, TAB-0002, on the same table T2, leaving the
        // first tab with the beer at 3.50.
        rule.tap("Soda × 1")
        rule.tap("Split")
        rule.waitForText("Tab #TAB-0002 · Dana · T2")
        rule.waitForText("Total 3.50")
        // Tapping the new tab makes it the one items are added to, before merging it.
        rule.tap("Tab #TAB-0002 · Dana · T2")
        rule.waitForText("Adding to tab #TAB-0002")
        rule.tap("Merge")
        // Merging back returns the soda: 3.50 + 1.50 = 5.00, and TAB-0002 disappears.
        rule.tap("Into #TAB-0001 · Dana")
        gone("TAB-0002")
        rule.onNodeWithText("Total 5.00", substring = true).assertExists()
    }

    @Test
    fun checksOutATabAndFreesItsTable() {
        openTabWithTwoDrinks()
        // A second tab for Eve on T2 becomes current; tapping the occupied T1 then switches back
        // to Dana's TAB-0001.
        rule.tap("Open tab")
        rule.type("Customer name", "Eve")
        rule.tap("Table T2")
        rule.tap("Open")
        rule.waitForText("Adding to tab #TAB-0002")
        rule.tap("Table T1 · occupied")
        rule.waitForText("Adding to tab #TAB-0001")
        rule.tap("Checkout tab")
        rule.tap("Pay remaining")
        rule.tap("Complete payment")
        // Paying the remaining 5.00 gives the first receipt number of the fresh seed data, and the
        // table is freed.
        rule.waitForText("Tab checkout completed · Receipt #RCP-000001 · Total 5.00")
        rule.waitForText("Table T1 · available")
        // The sale must also be recorded on the backend under the same receipt number.
        assertTrue(BackendStub.get("sales/?outlet=2", BackendStub.login()).contains("RCP-000001"))
    }
}
