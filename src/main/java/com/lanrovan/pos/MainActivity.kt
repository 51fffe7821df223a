/*
 * Hosts the app's whole Compose UI from one activity. App keeps one Store across recompositions,
 * picks a dark or light color scheme, and switches between a boot spinner, the login screen and
 * MainShell based on the store's state string. MainShell shows a bottom tab bar whose tabs depend
 * on st.canEditMenu, animates between tab bodies, and polls st.refreshOrders every ten seconds
 * while it stays composed. Two local state values in MainShell drive overlays: billOrder opens the
 * bill preview and showAccount opens the account dialog. Child screens set them through callbacks
 * or the localOpenAccount CompositionLocal, and close actions clear them.
 */
package com.lanrovan.pos

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContent makes App the root composable, so the theme, sign-in routing and tab shell
        // below all start from here.
        setContent { App() }
    }
}

@Composable
fun App() {
    val context = LocalContext.current
    // Store gets the application context rather than the activity, and remember keeps the same
    // instance across recompositions; a new Store is built only when App is composed afresh.
    val store = remember { Store(context.applicationContext) }

    val systemDark = isSystemInDarkTheme()
    // Only the exact strings "dark" and "light" force a theme; any other stored value, including
    // none, follows the system setting. This assignment must come before the scheme choice below,
    // which reads AppTheme.dark.
    AppTheme.dark = when (store.get("theme")) {
        "dark" -> true
        "light" -> false
        else -> systemDark
    }
    // Both branches set the same roles to the same names, so the two schemes differ only in the
    // roles left unset, which take the dark or light defaults.
    val scheme = if (AppTheme.dark) darkColorScheme(
        primary = btnBg, onPrimary = onBtn, background = bg, onBackground = onBg,
        surface = cardBg, onSurface = onBg,
    ) else lightColorScheme(
        primary = btnBg, onPrimary = onBtn, background = bg, onBackground = onBg,
        surface = cardBg, onSurface = onBg,
    )

    // Dark status-bar icons only on the login screen in light theme; light icons everywhere else.
    val view = LocalView.current
    // Any state other than "in" counts as signed out here, so the "boot" spinner in light theme
    // also gets dark status-bar icons.
    val signedIn = store.state == "in"
    // SideEffect runs after every successful composition, so the icon style follows theme and
    // sign-in changes. The as? cast turns this into a no-op when the context is not an Activity.
    SideEffect {
        val light = !signedIn && !AppTheme.dark
        (context as? Activity)?.window?.let { w ->
            WindowCompat.getInsetsController(w, view).isAppearanceLightStatusBars = light
        }
    }

    MaterialTheme(colorScheme = scheme, typography = appTypography) {
        Surface(Modifier.fillMaxSize(), color = bg) {
            // Only "boot" and "out" are matched explicitly, so "in" and any other state open
            // MainShell.
            when (store.state) {
                "boot" -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Boot spinner.
                    CircularProgressIndicator(Modifier.size(28.dp), color = onBg, strokeWidth = 2.dp)
                }
                "out" -> LoginScreen { e, p, signup, meta, onErr -> store.auth(e, p, signup, meta, onErr) }
                else -> MainShell(store)
            }
        }
    }
}

@Composable
fun MainShell(st: Store) {
    val context = LocalContext.current
    // Tab labels act as keys for selection, the badge, slide direction and screen routing, so
    // renaming one means changing every string comparison in this function.
    val all = listOf(
        Tab("Home", Icons.Outlined.Home),
        Tab("Orders", Icons.Outlined.ChatBubbleOutline),
        Tab("Items", Icons.Outlined.AddCircleOutline),
        Tab("Stock", Icons.Outlined.Inventory2),
        Tab("Stats", Icons.Outlined.BarChart),
        Tab("Setup", Icons.Outlined.Settings)
    )
    // Non-owner staff (canEditMenu false) only get Home and Orders in the bottom bar; Setup is
    // reached through the account opener instead.
    val tabs = if (st.canEditMenu) all else all.filter { it.label == "Home" || it.label == "Orders" }

    var showAccount by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf(0) }
    val tab = tabs.getOrNull(selected)?.label ?: "Home"
    // A non-null value shows BillPreview at the end of this function, and its onClose resets the
    // value to null.
    var billOrder by remember { mutableStateOf<Order?>(null) }
    // The cart is remembered here rather than inside HomeScreen, so items survive tab switches
    // when AnimatedContent disposes and recreates the Home screen.
    val cart = remember { CartState() }

    // Incoming-order count for the bottom-bar badge.
    val pendingCount = st.orders.count { it.status != "Completed" && it.status != "Cancelled" }

    // Hide the bottom navigation while the keyboard is open.
    val imeOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    // Init notifications + poll for new orders while signed in.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) has a constant key, so init and polling start once each time
        // MainShell enters composition. The loop is cancelled when MainShell leaves, for example
        // after sign-out.
        Notifier.init(context)
        while (true) {
            // The first refresh comes ten seconds after entering, not at once.
            delay(10_000)
            st.refreshOrders()
        }
    }

    // Hand the account callback to any tab via CompositionLocal (granted only to non-owners;
    // null for owners).
    val accountOpener: (() -> Unit)? = if (!st.canEditMenu) ({ showAccount = true }) else null

    // Screens that read localOpenAccount get a callback only for non-owner staff and null for
    // owners, so they can decide whether to show an account control.
    CompositionLocalProvider(localOpenAccount provides accountOpener) {
    // With zero content insets, the padding p passed to the body comes from the bottom bar alone,
    // and the body adds its own imePadding.
    Scaffold(
        containerColor = bg,
        // Insets are handled manually (imePadding on the body).
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            // Slides away with the keyboard and slides back when it closes.
            AnimatedVisibility(
                visible = !imeOpen,
                enter = slideInVertically { it },
                exit = slideOutVertically { it }
            ) {
            // Bottom tab bar: icon on top, label underneath, dark surface.
            Row(
                Modifier.fillMaxWidth().background(ink).navigationBarsPadding(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Loop order is also the order the tab transition uses to pick a slide direction.
                // Home (0) to Stats (4) counts as forward: the new tab slides in from a sixth of
                // the width on the right while the old one slides out to the left. Re-selecting
                // the same tab also counts as forward.
                tabs.forEach { t ->
                    val sel = tab == t.label
                    // The selected tab is drawn in red and the others in a fixed grey, for both
                    // the icon and the label.
                    val tint = if (sel) red else Color(0xFFA9A9B0)
                    // Each tab gets equal weight, so two staff tabs each take half the width and
                    // six owner tabs each take a sixth.
                    Column(
                        Modifier.weight(1f)
                            .clickable { selected = tabs.indexOf(t) }
                            .padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Orders tab shows a badge with the number of incoming (open) orders.
                        BadgedBox(badge = {
                            if (t.label == "Orders" && pendingCount > 0) {
                                // pendingCount counts orders whose status is neither "Completed"
                                // nor "Cancelled". For example, statuses New, Completed and Ready
                                // give a badge of 2, and the badge is hidden at 0.
                                Badge(containerColor = red) { Text("$pendingCount", fontSize = 9.sp) }
                            }
                        }) {
                            // contentDescription is null because the text label below names the
                            // tab.
                            Icon(t.icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
                        }
                        Text(t.label, color = tint, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
            }
        }
    ) { p ->
        // Consume the insets the bars already used, then imePadding lifts the tab content above
        // the keyboard.
        Box(Modifier.padding(p).consumeWindowInsets(p).imePadding(), contentAlignment = Alignment.TopStart) {
            // Direction-aware tab transition: moving to a tab further right slides in from the
            // right, otherwise from the left, with a short fade per change.
            AnimatedContent(
                targetState = tab,
                transitionSpec = {
                    val forward = tabs.indexOfFirst { it.label == targetState } >=
                            tabs.indexOfFirst { it.label == initialState }
                    val dir = if (forward) 1 else -1
                    (slideInHorizontally(tween(300)) { it / 6 * dir } + fadeIn(tween(300))) togetherWith
                        (slideOutHorizontally(tween(240)) { -it / 6 * dir } + fadeOut(tween(160)))
                },
                label = "tabs"
            ) { t ->
                when (t) {
                    // --- Staff screens ---
                    "Home" -> HomeScreen(st, cart, onPrint = { o, kotOrder -> st.autoPrint(context, o, kotOrder) })
                    "Orders" -> OrdersScreen(st, onKot = { o -> st.print(context, o, true) }, onBill = { o -> billOrder = o })
                    // --- Owner (admin) screens ---
                    "Items" -> ItemsScreen(st)
                    "Stock" -> InventoryScreen(st)
                    "Stats" -> StatsScreen(st)
                    else -> SetupScreen(st, onSignOut = { st.signOut() })
                }
            }
        }
    }
    }

    // Account hub opened from any tab header.
    if (showAccount) {
        // usePlatformDefaultWidth false lets the Box fill the whole screen instead of the
        // platform's default dialog width. Back or outside dismissal clears showAccount.
        Dialog(
            onDismissRequest = { showAccount = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // Full-screen page, so it needs its own close (X) control.
            Box(Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.TopStart) {
                // The dialog is closed before signOut runs, so it does not stay open when
                // store.state changes and App swaps MainShell for the login screen.
                SetupScreen(st, onSignOut = { showAccount = false; st.signOut() })
                // The close icon is declared after SetupScreen so it draws on top of it, and
                // statusBarsPadding keeps it below the status bar.
                Icon(
                    Icons.Outlined.Close, "Close",
                    Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(14.dp)
                        .size(22.dp).clickable { showAccount = false },
                    tint = Color.White
                )
            }
        }
    }

    // The bill preview prints with false as the third argument to st.print, while the Orders tab's
    // KOT action passes true for the same order type.
    billOrder?.let { o ->
        BillPreview(st, o, onClose = { billOrder = null }, onPrint = { st.print(context, o, false) })
    }
}
