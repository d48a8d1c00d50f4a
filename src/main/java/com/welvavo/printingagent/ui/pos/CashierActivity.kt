/*
 * The cashier app started from the dashboard: sign-in, outlet and shift choice, and the POS page
 * (products, cart, customer, payment, held sales, refunds and, in a bar outlet, tables and tabs).
 * The screen state lives here as MutableStates that the ui/pos actions and loaders write to. Each
 * action runs in lifecycleScope, and a failure's message is shown in error.
 */
package com.welvavo.printingagent.ui.pos

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.data.api.CashierApiService
import com.welvavo.printingagent.domain.CashierSession
import com.welvavo.printingagent.domain.CashierSessionStore
import com.welvavo.printingagent.domain.PrinterManager
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Holds the whole cashier screen state as internal MutableState fields. The ui/pos loaders and
 * actions get these fields as parameters and write their results back into them, and the
 * composables below read them, so a write from an action redraws the affected page.
 */
class CashierActivity : ComponentActivity() {
    /**
     * The three lateinit services are assigned first thing in onCreate, before the stored session
     * is restored and before setContent. Every act block and composable can therefore use them;
     * reading one before onCreate would throw UninitializedPropertyAccessException.
     */
    internal lateinit var api: CashierApiService
    internal lateinit var sessionStore: CashierSessionStore
    internal lateinit var printerManager: PrinterManager

    /**
     * identifier and password are bound to the LoginPage text fields and passed as MutableStates
     * to cashierAppLogin.
     */
    internal val identifier = mutableStateOf("")
    internal val password = mutableStateOf("")
    internal val tenantName = mutableStateOf("")
    /**
     * Non-null once signed in or once restored from sessionStore in onCreate; signOut sets it back
     * to null.
     */
    internal val session = mutableStateOf<CashierSession?>(null)
    /**
     * Selects which page CashierScreen draws. It starts at LOGIN, and onCreate moves it to OUTLETS
     * when a stored session exists.
     */
    internal val page = mutableStateOf(CashierPage.LOGIN)
    internal val isLoadingOutlets = mutableStateOf(false)
    internal val outletError = mutableStateOf<String?>(null)
    internal val outlets = mutableStateOf(emptyList<OutletOption>())
    internal val error = mutableStateOf<String?>(null)
    /**
     * Set true at the start of each act block and false in its finally; most buttons are enabled
     * only while it is false.
     */
    internal val busy = mutableStateOf(false)
    internal val selectedOutlet = mutableStateOf<OutletOption?>(null)
    internal val activeShift = mutableStateOf<ShiftOption?>(null)
    internal val openShifts = mutableStateOf(emptyList<ShiftOption>())
    internal val products = mutableStateOf(emptyList<ProductOption>())
    internal val customers = mutableStateOf(emptyList<CustomerOption>())
    /**
     * Every write to the cart in this class assigns a new list (emptyList, a held sale's cart),
     * which is what notifies Compose.
     */
    internal val cart = mutableStateOf(emptyList<CartLine>())
    internal val searchText = mutableStateOf("")
    internal val barMode = mutableStateOf(false)
    internal val selectedBarTab = mutableStateOf<BarTabOption?>(null)
    internal val barTables = mutableStateOf(emptyList<BarTableOption>())
    internal val barTabs = mutableStateOf(emptyList<BarTabOption>())
    /**
     * Price tier for cart lines: salePrice(saleType) picks each line's price for the subtotal, and
     * onPaymentTypeSelected falls back to "retail" when given null.
     */
    internal val saleType = mutableStateOf("retail")
    internal val selectedCustomer = mutableStateOf<CustomerOption?>(null)
    /**
     * Raw discount text as typed; discountOf reads it as a fixed amount or a percent depending on
     * discountIsPercent.
     */
    internal val discountValue = mutableStateOf("")
    internal val discountIsPercent = mutableStateOf(false)
    internal val showPayment = mutableStateOf(false)
    /**
     * Seeded in onCreate from sessionStore.isSaleOutcomeUnknown(), so the unconfirmed-sale warning
     * in CashierScreen is shown again after the activity is recreated.
     */
    internal val saleSubmissionUncertain = mutableStateOf(false)
    internal val pendingReceiptNumber = mutableStateOf<String?>(null)
    /**
     * While non-null, PosPage shows the "Print receipt" button.
     */
    internal val pendingReceiptText = mutableStateOf<String?>(null)
    internal val saleMessage = mutableStateOf<String?>(null)
    internal val unitPickerProduct = mutableStateOf<ProductOption?>(null)
    internal val unitPickerOptions = mutableStateOf(emptyList<ProductUnitOption>())
    /**
     * While true, the cart list in PosPage turns into a unit choice for unitPickerProduct, listing
     * unitPickerOptions.
     */
    internal val showUnitPicker = mutableStateOf(false)
    internal val refundableSales = mutableStateOf(emptyList<RefundableSale>())
    internal val selectedRefundSale = mutableStateOf<RefundableSale?>(null)
    internal val showRefundDialog = mutableStateOf(false)
    /**
     * A state map so that individual puts and removes are observed by Compose, unlike the list
     * fields, which must be reassigned.
     */
    internal val refundQuantities = mutableStateMapOf<String, Int>()
    internal val refundReason = mutableStateOf("")
    /**
     * Held sales live only in this field, so they last as long as this activity instance; each
     * entry records its outlet id, and PosPage lists only those for the selected outlet.
     */
    internal val heldSales = mutableStateOf(emptyList<HeldSale>())
    internal val barCustomerName = mutableStateOf("")
    internal val barCustomerPhone = mutableStateOf("")
    internal val barCustomerId = mutableStateOf<String?>(null)
    /**
     * The table a new tab will be opened on; openTabFor(null) from "New tab" leaves it null for a
     * tab with no table.
     */
    internal val pendingBarTableId = mutableStateOf<String?>(null)
    internal val showOpenBarTab = mutableStateOf(false)
    internal val newCustomerName = mutableStateOf("")
    internal val newCustomerPhone = mutableStateOf("")
    internal val showCreateCustomer = mutableStateOf(false)
    internal val showTransferBarTab = mutableStateOf(false)
    internal val showSplitBarTab = mutableStateOf(false)
    internal val showSplitEqual = mutableStateOf(false)
    /**
     * Item ids chosen for a split by items; cleared each time the "Split by items" dialog is
     * opened.
     */
    internal val splitItemIds = mutableStateOf(emptySet<String>())
    internal val showMergeBarTab = mutableStateOf(false)
    internal val barItemVoidReason = mutableStateOf("")
    internal val showBarItemVoidDialog = mutableStateOf(false)
    internal val pendingVoidBarItem = mutableStateOf<BarTabItemOption?>(null)
    internal val showBarPayment = mutableStateOf(false)
    /**
     * Shared by the sale and tab payment panels; startPayment empties it before either panel is
     * shown.
     */
    internal val paymentLines = mutableStateOf(emptyList<CashierPaymentLine>())
    /**
     * Method assigned to each added payment line; only lines whose method is exactly "cash" count
     * as cash in PaymentPanel.
     */
    internal val paymentMethod = mutableStateOf("cash")
    internal val paymentAmount = mutableStateOf("")
    internal val cashReceived = mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CashierApi.service(this)
        sessionStore = CashierSessionStore(this)
        printerManager = PrinterManager(this)
        // Read before the session is restored, so the warning appears even when no session is
        // stored.
        saleSubmissionUncertain.value = sessionStore.isSaleOutcomeUnknown()
        // With a stored session the login page is skipped: the session is restored, the page set
        // to OUTLETS and the outlet list loaded.
        sessionStore.load()?.let {
            session.value = it
            page.value = CashierPage.OUTLETS
            // The loader gets the outlet and page states so it can fill the list and move the page
            // itself; a failure lands in error through act.
            act { loadOutletListOnStart(api, sessionStore, isLoadingOutlets, outletError, outlets, session, tenantName, page, error) }
        }
        setContent { MaterialTheme { Surface { CashierScreen() } } }
    }

    /** Runs one action; its failure message goes to error. */
    internal fun act(block: suspend () -> Unit) {
        // lifecycleScope is cancelled when the activity is destroyed, which also stops any action
        // still running.
        lifecycleScope.launch {
            // A new action clears the previous failure message, so error always reflects the
            // latest action.
            error.value = null
            busy.value = true
            try {
                block()
            } catch (e: Exception) {
                // Exceptions without a message fall back to toString, so the banner is never
                // empty.
                error.value = e.message ?: e.toString()
            } finally {
                // In finally so that busy is reset whether the block succeeds or throws.
                busy.value = false
            }
        }
    }

    /**
     * Only the stored session, session and page are reset; the cart, outlets, held sales and other
     * screen state keep their values.
     */
    private fun signOut() {
        sessionStore.clear()
        session.value = null
        page.value = CashierPage.LOGIN
    }

    /** A product tap: into the selected tab in a bar, else into the cart (through the unit picker when it has units). */
    private fun addProduct(product: ProductOption) {
        // Without a selected outlet the tap is ignored.
        val outlet = selectedOutlet.value ?: return
        // The tab is read at tap time, so the action uses that tab even if the selection changes
        // while it runs.
        val tab = selectedBarTab.value
        act {
            // Both conditions are needed: in bar mode with no tab selected, the product goes
            // through the unit loading path into the cart.
            if (barMode.value && tab != null) addProductToBarTab(product, api, tab, outlet, selectedBarTab, barTables, barTabs)
            else loadProductUnits(api, product, unitPickerProduct, unitPickerOptions, showUnitPicker, cart, error)
        }
    }

    /**
     * Wrapping the print in act makes printer failures show in error and sets busy while printing.
     */
    internal fun printReceipt() = act { PrintReceiptAction(printerManager, pendingReceiptText, saleMessage, pendingReceiptNumber)() }

    /**
     * Clears the customer fields so a previous tab form's values do not carry into the new one,
     * then opens the dialog.
     */
    internal fun openTabFor(tableId: String?) {
        barCustomerName.value = ""
        barCustomerPhone.value = ""
        barCustomerId.value = null
        pendingBarTableId.value = tableId
        showOpenBarTab.value = true
    }

    /**
     * Resets payment lines, amount and cash received for a fresh payment; discountValue and
     * discountIsPercent are kept, so an earlier discount still applies.
     */
    private fun startPayment(show: MutableState<Boolean>) {
        paymentLines.value = emptyList()
        paymentAmount.value = ""
        cashReceived.value = ""
        show.value = true
    }

    /**
     * Unparsable text counts as 0. Percent mode takes a share of the subtotal, and coerceIn clamps
     * the result to [0, subtotal]: subtotal 80 with "10" in percent mode gives 8, "100" as a fixed
     * amount gives 80 and "-5" gives 0. coerceIn throws if subtotal is negative.
     */
    internal fun discountOf(subtotal: Double): Double {
        val value = discountValue.value.toDoubleOrNull() ?: 0.0
        return (if (discountIsPercent.value) subtotal * value / 100 else value).coerceIn(0.0, subtotal)
    }

    @Composable
    private fun CashierScreen() {
        // One scrolling column holds every page; the pages below add their items straight into it.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The last action's failure is shown above every page.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Shown on every page while set, including the login page.
            if (saleSubmissionUncertain.value) {
                Text("The last sale was not confirmed. Check web sales before retrying.", color = MaterialTheme.colorScheme.error)
            }
            when (page.value) {
                CashierPage.LOGIN -> LoginPage()
                CashierPage.OUTLETS -> OutletsPage()
                CashierPage.SHIFTS -> {
                    val outlet = selectedOutlet.value
                    // OutletContentLambda returns a function of the Composer and an Int that is
                    // called at once with the current composer. The message is shown only when not
                    // busy, so "No open shift" does not appear while shifts are loading.
                    OutletContentLambda(
                        outlet = outlet,
                        shifts = openShifts.value,
                        enabled = !busy.value,
                        message = if (openShifts.value.isEmpty() && !busy.value) "No open shift at this outlet." else "",
                        onRefresh = { outlet?.let { act { loadOpenShiftsForOutlet(it, api, openShifts) } } },
                        onShiftSelected = { shift ->
                            if (outlet != null && shift != null) act {
                                // Both outlet and shift must be non-null; startCatalogLoad gets
                                // the page state, so it can move on to the POS page itself.
                                startCatalogLoad(outlet, shift, api, selectedOutlet, activeShift, products, customers, cart, searchText, page, barMode, selectedBarTab, barTables, barTabs)
                            }
                        },
                        onOpenShift = {},
                        onBack = { page.value = CashierPage.OUTLETS },
                        changedFlags = 0,
                    ).invoke(currentComposer, 0)
                }
                // PosPage draws nothing unless both an outlet and an active shift are set.
                CashierPage.POS -> PosPage()
            }
        }
    }

    @Composable
    private fun LoginPage() {
        Text("Cashier sign in", style = MaterialTheme.typography.titleLarge)
        // Single-line fields write straight into identifier and password on each change.
        OutlinedTextField(identifier.value, { identifier.value = it }, label = { Text("Email or username") }, singleLine = true)
        OutlinedTextField(
            password.value, { password.value = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        // Disabled while busy, so a second sign-in cannot start during the first.
        Button(
            onClick = {
                act { cashierAppLogin(api, sessionStore, lifecycleScope, identifier, password, tenantName, session, page, isLoadingOutlets, outletError, outlets, error) }
            },
            enabled = !busy.value
        ) { Text("Sign in") }
    }

    @Composable
    private fun OutletsPage() {
        Row {
            // Shows the cashier name (empty without a session) next to the tenant name.
            Text("${session.value?.name.orEmpty()} · ${tenantName.value}", Modifier.weight(1f))
            TextButton(onClick = ::signOut) { Text("Sign out") }
        }
        Text("Choose an outlet", style = MaterialTheme.typography.titleLarge)
        // isLoadingOutlets and outletError are written by the outlet loaders, apart from the
        // generic error banner.
        if (isLoadingOutlets.value) Text("Loading outlets…")
        outletError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Each outlet gets a button; selectOutlet receives page and openShifts, so it loads that
        // outlet's shifts and changes the page.
        outlets.value.forEach { outlet ->
            OutlinedButton(
                onClick = { act { selectOutlet(outlet, selectedOutlet, activeShift, api, openShifts, page) } },
                modifier = Modifier.fillMaxWidth()
            ) { Text(outlet.name) }
        }
        // Reloads the outlet list on demand through loadOutlets, with the same states as the
        // start-up load.
        TextButton(onClick = {
            act { loadOutlets(api, sessionStore, isLoadingOutlets, outletError, outlets, session, tenantName, page, error) }
        }) { Text("Refresh outlets") }
    }

    @Composable
    private fun PosPage() {
        // Either value missing means PosPage returns before drawing anything.
        val outlet = selectedOutlet.value ?: return
        val shift = activeShift.value ?: return
        // After trimming, a blank query matches every product, because contains("") is true.
        val query = searchText.value.trim()
        // Case-insensitive match on name, SKU or barcode: "coke" keeps "Coke 500ml" and any
        // product whose SKU or barcode contains it.
        val shown = products.value.filter {
            it.name.contains(query, true) || it.sku.contains(query, true) || it.barcode.contains(query, true)
        }
        // Prices follow saleType. For example, lines of 3 at 2.50 and 1 at 4.00 give a subtotal of
        // 11.50.
        val subtotal = cart.value.sumOf { it.salePrice(saleType.value) * it.quantity }
        // One shared no-op for all callbacks this page does not handle.
        val none = {}
        // The search text is passed as tabName, onSearch turns null into "", and onAddItem passes
        // non-null products to addProduct.
        CashierScreenContentLambda(
            cashierName = session.value?.name.orEmpty(), outlet = outlet, shift = shift, isLoading = busy.value,
            isBarMode = barMode.value, outlets = outlets.value, shifts = openShifts.value, selectedTab = selectedBarTab.value,
            tabs = barTabs.value, tabName = searchText.value, tabItems = cart.value, paymentText = saleType.value,
            customer = selectedCustomer.value, onAddCustomer = none, itemVariants = shown, total = subtotal,
            isProcessing = busy.value, statusMessage = saleMessage.value.orEmpty(),
            onRefresh = {
                act { loadCatalogForOutlet(api, selectedOutlet, activeShift, products, customers, cart, searchText, page, barMode, selectedBarTab, barTables, barTabs, outlet, shift) }
            },
            onSearch = { searchText.value = it.orEmpty() },
            onNewTab = none, onCloseTab = none, onClearTab = none, onPaymentModeSelected = {}, onRemoveItem = {},
            onAdjustBarItemQuantity = { _, _ -> }, onItemNoteChanged = { _, _ -> },
            onAddItem = { it?.let(::addProduct) },
            onClearCustomer = none, onCustomerSelected = {}, onUserSelected = {}, onLogout = ::signOut,
            onOutletSelected = {}, onShiftAssigned = { _, _ -> }, onOpenShift = none, onCloseShift = none,
            onPrint = none, onCheckout = none, onCancel = none, onSettings = none, onSync = none,
            onBack = { page.value = CashierPage.SHIFTS }, onDismiss = none,
            changedFlags = 0, changedFlags1 = 0, changedFlags2 = 0, changedFlags3 = 0, changedFlags4 = 0,
        ).invoke(currentComposer, 0)

        // Tables and tabs are drawn only in bar mode.
        if (barMode.value) BarPanel(outlet, shift)

        // The same list serves as the cart and as the unit picker. Title and options switch on
        // showUnitPicker, and each item is paired with its line total (price times quantity).
        ItemListContentLambda(
            items = cart.value.map { it to it.salePrice(saleType.value) * it.quantity },
            title = if (showUnitPicker.value) "Choose a unit for ${unitPickerProduct.value?.name.orEmpty()}" else "Cart",
            total = subtotal,
            modifierOptions = if (showUnitPicker.value) unitPickerOptions.value else emptyList<ProductUnitOption>(),
            onAddWithModifier = { _, unit ->
                unitPickerProduct.value?.let { addProductToCart(cart, error, it, unit) }
                showUnitPicker.value = false
            },
            onAddItem = {},
            onClear = { cart.value = emptyList() },
            onCheckout = { startPayment(showPayment) },
            onBack = { showUnitPicker.value = false },
            onSearch = {},
            modifier = Modifier.fillMaxWidth(),
            changedFlags = 0, changedFlags1 = 0, changedFlags2 = 0,
        ).invoke(currentComposer, 0)

        // "Add customer" opens the create dialog with empty name and phone fields.
        CustomerContentLambda(
            options = customers.value,
            amountText = saleType.value,
            note = null,
            customer = selectedCustomer.value,
            onAddCustomer = {
                newCustomerName.value = ""
                newCustomerPhone.value = ""
                showCreateCustomer.value = true
            },
            onCustomerSelected = { selectedCustomer.value = it },
            onClearCustomer = { selectedCustomer.value = null },
            onPaymentTypeSelected = { saleType.value = it ?: "retail" },
            onSubmit = none,
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            changedFlags = 0, changedFlags1 = 0, changedFlags2 = 0,
        ).invoke(currentComposer, 0)

        // The sale payment panel gets the cart subtotal; discount, total, cash and received come
        // back from PaymentPanel.
        if (showPayment.value) {
            PaymentPanel(subtotal, "Sale payment", onCancel = { showPayment.value = false }) { discount, total, cash, received ->
                act {
                    // paymentLines.value is read when the submit runs, so it holds the lines added
                    // up to that moment; the many states passed let the sale reset the cart and
                    // reload the catalog.
                    submitCashierSale(
                        paymentLines.value, outlet, shift, subtotal, discount, total, received, api, sessionStore,
                        discountIsPercent, saleType, selectedCustomer, cash, cart, saleSubmissionUncertain, tenantName,
                        pendingReceiptNumber, pendingReceiptText, saleMessage, discountValue, showPayment, selectedOutlet,
                        activeShift, products, customers, searchText, page, barMode, selectedBarTab, barTables, barTabs, error
                    )
                }
            }
        }

        // Result of the last sale or print.
        saleMessage.value?.let { Text(it) }
        // The button appears only while there is receipt text.
        if (pendingReceiptText.value != null) Button(onClick = ::printReceipt) { Text("Print receipt") }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Holding stores the current cart list under a random id with the outlet id, then
            // empties the cart and clears the customer. It is disabled when the cart is empty.
            OutlinedButton(
                onClick = {
                    heldSales.value += HeldSale(UUID.randomUUID().toString(), outlet.id, cart.value, saleType.value, selectedCustomer.value)
                    cart.value = emptyList()
                    selectedCustomer.value = null
                },
                enabled = cart.value.isNotEmpty()
            ) { Text("Hold sale") }
            // The refund loader fills refundableSales and opens the refund dialog through
            // showRefundDialog.
            OutlinedButton(onClick = {
                act { loadRefundableSales(api, outlet, refundableSales, selectedRefundSale, showRefundDialog) }
            }) { Text("Refund") }
        }
        // Only sales held at this outlet are listed; the rest stay in heldSales. The count adds
        // quantities, so lines of 2 and 3 show 5 items.
        heldSales.value.filter { it.outletId == outlet.id }.forEach { held ->
            Row {
                Text("Held sale · ${held.cart.sumOf { it.quantity }} items", Modifier.weight(1f))
                // Resume overwrites the current cart and customer with the held ones, then removes
                // the held entry.
                TextButton(onClick = {
                    cart.value = held.cart
                    saleType.value = held.saleType
                    selectedCustomer.value = held.customer
                    heldSales.value -= held
                }) { Text("Resume") }
            }
        }
        // Dialogs (refund, customer, bar tab) are drawn last, below the page content.
        PosDialogs(outlet)
    }

    @Composable
    private fun BarPanel(outlet: OutletOption, shift: ShiftOption) {
        // Read once per composition; the callbacks below capture this tab.
        val tab = selectedBarTab.value
        Text("Tables", style = MaterialTheme.typography.titleMedium)
        // Two tables per row; with an odd count the last row has one.
        barTables.value.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { table ->
                    OutlinedButton(onClick = {
                        if (table.currentTabId != null) {
                            act { loadBarDataForCurrentTab(api, selectedBarTab, barTables, barTabs, outlet, table) }
                        } else {
                            openTabFor(table.id)
                        }
                    }) { Text("Table ${table.number} · ${table.status}") }
                }
            }
        }
        // The tab label reads "#number · customer" for the selected tab, or is empty when none is
        // selected.
        BarTabContentLambda(
            tabs = barTabs.value,
            tabName = tab?.let { "#${it.tabNumber} · ${it.customerName}" }.orEmpty(),
            outlets = outlets.value,
            shifts = openShifts.value,
            selectedTab = tab,
            enabled = !busy.value,
            onTabSelected = { selected -> selected?.let { act { loadBarDataForTab(api, selectedBarTab, barTables, barTabs, outlet, it.id) } } },
            onNewTab = { openTabFor(null) },
            onOutletSelected = {},
            onShiftSelected = {},
            onRefresh = { act { refreshBarData(outlet, api, selectedBarTab, barTables, barTabs) } },
            onRemoveItem = { item ->
                pendingVoidBarItem.value = item
                barItemVoidReason.value = ""
                showBarItemVoidDialog.value = true
            },
            onAdjustBarItemQuantity = { item, step ->
                if (item != null && tab != null) act {
                    // The new quantity is the current one truncated to Int plus the step, with a
                    // null step counting as 0: 2.0 with step -1 gives 1.
                    updateBarTabItemQuantity(item.quantity.toInt() + (step ?: 0), api, tab, item, outlet, selectedBarTab, barTables, barTabs)
                }
            },
            onCloseTab = {},
            onPrint = ::printReceipt,
            onCheckout = { startPayment(showBarPayment) },
            onBack = {},
            changedFlags = 0,
            changedFlags1 = 0,
        ).invoke(currentComposer, 0)
        // The tab actions and tab payment need a selected tab, so nothing more is drawn without
        // one.
        if (tab == null) return
        // Label and handler pairs, laid out two per row.
        listOf(
            "Transfer" to { showTransferBarTab.value = true },
            "Split equally" to { showSplitEqual.value = true },
            "Split by items" to {
                // Cleared so a new split starts with no items chosen.
                splitItemIds.value = emptySet()
                showSplitBarTab.value = true
            },
            "Merge" to { showMergeBarTab.value = true },
        ).chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { (label, onClick) -> OutlinedButton(onClick = onClick, enabled = !busy.value) { Text(label) } }
            }
        }
        if (showBarPayment.value) {
            // The tab total is used as the subtotal, and the panel's computed total is ignored
            // here.
            PaymentPanel(tab.total, "Tab payment", onCancel = { showBarPayment.value = false }) { discount, _, cash, received ->
                act {
                    // Gets both the raw discount number (0 when unparsable) and the clamped
                    // discount from PaymentPanel, plus the states it resets after checkout.
                    completeBarTabCheckout(
                        paymentLines.value, api, tab, outlet, received, discountValue.value.toDoubleOrNull() ?: 0.0, discount,
                        sessionStore, shift, cash, discountIsPercent, saleSubmissionUncertain, pendingReceiptNumber, tenantName,
                        pendingReceiptText, saleMessage, selectedBarTab, discountValue, showBarPayment, selectedOutlet, activeShift,
                        products, customers, cart, searchText, page, barMode, barTables, barTabs, error
                    )
                }
            }
        }
    }

    /** Payment lines (method and amount), cash received, then totals, discount and submit; onSubmit gets discount, total, cash paid and cash received. */
    @Composable
    private fun PaymentPanel(subtotal: Double, label: String, onCancel: () -> Unit, onSubmit: (Double, Double, Double, Double) -> Unit) {
        // Example: a subtotal of 50 with 10 in percent mode gives a discount of 5 and a total of
        // 45.
        val discount = discountOf(subtotal)
        val total = subtotal - discount
        val lines = paymentLines.value
        // paid adds every line whatever its method, while cash adds only the "cash" lines.
        val paid = lines.sumOf { it.amount }
        val cash = lines.filter { it.method == "cash" }.sumOf { it.amount }
        // A blank or unparsable cash received falls back to the cash paid, which makes the change
        // 0.
        val received = cashReceived.value.toDoubleOrNull() ?: cash
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The three methods are shown capitalized ("Cash"), while the lowercase value is
            // stored.
            listOf("cash", "card", "mobile").forEach { method ->
                Choice(method.replaceFirstChar { it.uppercase() }, paymentMethod.value == method) { paymentMethod.value = method }
            }
        }
        Row {
            OutlinedTextField(paymentAmount.value, { paymentAmount.value = it }, Modifier.weight(1f), label = { Text("Payment amount") }, singleLine = true)
            // An unparsable amount adds no line, but the field is still cleared.
            TextButton(onClick = {
                paymentAmount.value.toDoubleOrNull()?.let { paymentLines.value += CashierPaymentLine(paymentMethod.value, it) }
                paymentAmount.value = ""
            }) { Text("Add payment") }
        }
        // Lists each added line with its method and formatted amount.
        lines.forEach { Text("${it.method} ${formatCurrency(it.amount)}") }
        OutlinedTextField(cashReceived.value, { cashReceived.value = it }, label = { Text("Cash received") }, singleLine = true)
        // Change is cash received minus cash paid, floored at 0 and only when there is cash: 45
        // cash with 50 received gives 5. canSubmit only needs at least one payment line; the
        // discount mode toggles drive discountIsPercent.
        PaymentContentLambda(
            total = total,
            paid = paid,
            change = if (cash > 0) (received - cash).coerceAtLeast(0.0) else 0.0,
            reference = null,
            enabled = !busy.value,
            amountText = discountValue.value,
            showKeypad = discountIsPercent.value,
            paymentLabel = label,
            isProcessing = busy.value,
            canSubmit = lines.isNotEmpty(),
            errorMessage = null,
            onModeSelected = { discountIsPercent.value = it == PaymentAmountMode.PERCENT },
            onModeChanged = { discountIsPercent.value = it == PaymentAmountMode.PERCENT },
            onClear = { paymentLines.value = emptyList() },
            onAmountChanged = { discountValue.value = it.orEmpty() },
            onSubmit = { onSubmit(discount, total, cash, received) },
            onCancel = onCancel,
            onQuickAmount = { amount -> if (amount != null && amount > 0) paymentLines.value += CashierPaymentLine(paymentMethod.value, amount) },
            changedFlags = 0, changedFlags1 = 0, changedFlags2 = 0,
        ).invoke(currentComposer, 0)
    }
}

/** A filled button when selected, an outlined one otherwise. */
@Composable
internal fun Choice(text: String, selected: Boolean, onClick: () -> Unit) {
    if (selected) Button(onClick = onClick) { Text(text) } else OutlinedButton(onClick = onClick) { Text(text) }
}
