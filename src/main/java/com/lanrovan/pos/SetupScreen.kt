package com.lanrovan.pos

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import org.json.JSONObject

// Restaurant & bill text settings: key to row label.
private val billFields = listOf("name" to "Restaurant name", "tagline" to "Tagline", "address" to "Address",
    "phone" to "Phone", "email" to "Email", "bill_header" to "Bill header", "footer" to "Bill footer")
/**
 * The first value of each pair is what is stored under "autoPrint". The second is the label shown
 * in the row and the dialog.
 */
private val autoModes = listOf("none" to "None", "kot" to "KOT", "bill" to "Bill", "both" to "KOT + Bill")
/**
 * Display order of the plan limits. A key missing from st.limits gives no line.
 */
private val limitNames = listOf("max_tables" to "tables", "max_items" to "menu items",
    "max_categories" to "categories", "max_staff" to "staff", "monthly_orders" to "orders a month")

/**
 * Keeps digits and dots only, so a minus sign is dropped and "1.2.3" stays as typed. Nothing is
 * parsed here.
 */
private fun num(s: String) = s.filter { it.isDigit() || it == '.' }

@Composable
fun SetupScreen(st: Store, onSignOut: () -> Unit) {
    val ctx = LocalContext.current
    // An empty string means no dialog is open. close sets it back to that.
    var dialog by remember { mutableStateOf("") }          // gst | upi | auto | pw | plan | reset
    var editKey by remember { mutableStateOf<String?>(null) }
    var renaming by remember { mutableStateOf<String?>(null) }
    var qrFor by remember { mutableStateOf<String?>(null) }
    var newTable by remember { mutableStateOf("") }
    var staffEmail by remember { mutableStateOf("") }
    var staffRole by remember { mutableStateOf("waiter") }
    // The list is read once, on first composition. It changes only through refreshPrinters or the
    // permission result.
    var paired by remember { mutableStateOf(Printer.paired(ctx)) }

    // GetContent gives null when the picker is cancelled, and then nothing is uploaded.
    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) st.uploadImage(ctx, uri, "logos") { url -> st.put("logo_url", url) }
    }
    // The switch is saved as on either way; Notifier.show checks the permission before posting.
    val askNotify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // The list is read again whether or not permission was granted. Printer.paired returns an
    // empty list on failure.
    val askBt = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { paired = Printer.paired(ctx) }
    fun refreshPrinters() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S). Older devices read
        // paired devices directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED) askBt.launch(Manifest.permission.BLUETOOTH_CONNECT)
        else paired = Printer.paired(ctx)
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        TopBar("Setup", Icons.Outlined.Settings)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Header: restaurant and role
            WhiteCard {
                Column(Modifier.padding(16.dp)) {
                    Text(st["name"], fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(st.roleLabel, color = muted, fontSize = 12.sp)
                }
            }

            // Menu-edit rights gate the restaurant, bill and charge settings. The device settings
            // below show for every role.
            if (st.canEditMenu) {
                Head("Restaurant & bill")
                WhiteCard {
                    billFields.forEachIndexed { i, (k, label) ->
                        if (i > 0) Line()
                        // The name itself already heads the screen, so its row shows no value.
                        SRow(label, if (k == "name") "" else st[k].ifBlank { "Not set" }, onClick = { editKey = k })
                    }
                    Line()
                    SRow("Logo", if (st["logo_url"].isBlank()) "Choose" else "", onClick = { pickLogo.launch("image/*") }) {
                        if (st["logo_url"].isNotBlank())
                            RemoteImage(st["logo_url"], Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)))
                    }
                    Line()
                    // For example, "On · <gstin>" when a GSTIN is stored, "On" when it is blank,
                    // and "Off" when GST is off.
                    SRow("GST registration", if (st.gstOn) "On" + st["gstin"].let { if (it.isBlank()) "" else " · $it" } else "Off", onClick = { dialog = "gst" })
                    Line()
                    SRow("UPI payment", st["upi"].ifBlank { "Not set" }, onClick = { dialog = "upi" })
                }

                Head("Charges & discount")
                WhiteCard {
                    Toggle("Service charge", st["service_on"] == "true") { st.put("service_on", "$it") }
                    // The percent field shows only while the switch is on. Turning the switch off
                    // keeps the stored percent.
                    if (st["service_on"] == "true") NumField(st, "service_pct", "Service charge %")
                    Line()
                    Toggle("Discounts", st["discount_on"] == "true") { st.put("discount_on", "$it") }
                    if (st["discount_on"] == "true") NumField(st, "discount_pct", "Maximum discount %")
                    Line()
                    Toggle("Delivery charge", st["delivery_on"] == "true") { st.put("delivery_on", "$it") }
                    if (st["delivery_on"] == "true") NumField(st, "delivery_charge", "Delivery charge ₹")
                }
            }

            // Device settings (everyone)
            Head("This device")
            WhiteCard {
                SRow("Theme") {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("system" to "System", "light" to "Light", "dark" to "Dark").forEach { (v, l) ->
                            FilterChip(l, st["theme"] == v) { st.put("theme", v) }
                        }
                    }
                }
                Line()
                SRow("Paper") {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Any value but "80", blank included, counts as 58 mm. This matches
                        // ReceiptView's font choice.
                        FilterChip("58 mm", st["paper"] != "80") { st.put("paper", "58") }
                        FilterChip("80 mm", st["paper"] == "80") { st.put("paper", "80") }
                    }
                }
                Line()
                // An autoMode value not in autoModes shows as "None" in this label.
                SRow("Auto-print", autoModes.toMap()[st.autoMode()] ?: "None", onClick = { dialog = "auto" })
                Line()
                // notify is stored as "1"/"0", unlike the "true"/"false" charge switches, so
                // readers must compare with the matching form.
                Toggle("New-order notifications", st["notify"] == "1") { on ->
                    st.put("notify", if (on) "1" else "0")
                    // POST_NOTIFICATIONS is a runtime permission from API 33 (TIRAMISU). It is
                    // requested only when turning the switch on.
                    if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Notifier.allowed(ctx)) askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                Line()
                // Only "0" turns printing off, and a blank value counts as on, the same as in
                // ReceiptView.
                Toggle("Print logo", st["print_logo"] != "0") { st.put("print_logo", if (it) "1" else "0") }
                Line()
                Toggle("Print pay QR on bill", st["print_qr"] != "0") { st.put("print_qr", if (it) "1" else "0") }
            }

            Head("Printer")
            WhiteCard {
                SRow(st["printerName"].ifBlank { "No printer selected" })
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { refreshPrinters() }, content = refreshLabel)
                    // runCatching keeps a device without a Bluetooth settings screen from crashing
                    // on ActivityNotFoundException.
                    TextButton(onClick = { runCatching { ctx.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) } }, content = pairNewLabel)
                    Spacer(Modifier.weight(1f))
                    // 0x1B 0x40 is the ESC/POS initialise command (ESC @), which resets the
                    // printer before the text. The trailing newlines feed paper out after it.
                    Button(onClick = {
                        val mac = st["printerMac"]
                        if (mac.isBlank()) st.say("Select a printer in Setup first.")
                        else Printer.send(ctx, mac, byteArrayOf(0x1B, 0x40) + "Printer test OK\n\n\n\n".toByteArray())
                    }, content = testButtonLabel)
                }
                if (paired.isEmpty()) Text("No paired devices. Pair the printer, then tap Refresh.",
                    Modifier.padding(start = 14.dp, end = 14.dp, bottom = 12.dp), color = muted, fontSize = 12.sp)
                paired.forEach { (name, mac) ->
                    Line()
                    // MAC and name are stored separately. The Test button reads only printerMac.
                    SRow(name, onClick = { st.put("printerMac", mac); st.put("printerName", name) }) {
                        // The check compares by MAC, so two devices with the same name are told
                        // apart.
                        if (st["printerMac"] == mac) greenCheckIcon()
                    }
                }
            }

            if (st.canEditMenu) {
                Head("Tables")
                WhiteCard {
                    // Shared tables show "Built-in" and get no QR, rename or delete actions.
                    st.tables.forEach { t ->
                        SRow(t, if (t in st.sharedNames) "Built-in" else "") {
                            if (t !in st.sharedNames) {
                                // The QR button needs QR ordering on and stored metadata for the
                                // table.
                                if (st.qrOrdering && st.tableMeta[t] != null) TextButton(onClick = { qrFor = t }, content = qrLabel)
                                IconButton(onClick = { renaming = t }, Modifier.semantics { contentDescription = "Rename $t" }, content = editIcon)
                                IconButton(onClick = { st.deleteTable(t) }, Modifier.semantics { contentDescription = "Delete $t" }, content = deleteIcon)
                            }
                        }
                        Line()
                    }
                    AddRow(newTable, { newTable = it }, "New table name", KeyboardType.Text) {
                        // Blank input is ignored and left in the field. The name is trimmed, and
                        // duplicates are not checked here.
                        if (newTable.isNotBlank()) { st.addTable(newTable.trim()); newTable = "" }
                    }
                }
            }

            if (st.isOwner) {
                Head("Staff")
                WhiteCard {
                    st.staff.forEach { s ->
                        SRow(s.email, s.role) {
                            IconButton(onClick = { st.deleteStaff(s.id) }, Modifier.semantics { contentDescription = "Delete ${s.email}" }, content = rowDeleteIcon)
                        }
                        Line()
                    }
                    Row(Modifier.padding(start = 14.dp, top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip("Manager", staffRole == "manager") { staffRole = "manager" }
                        FilterChip("Waiter", staffRole == "waiter") { staffRole = "waiter" }
                    }
                    AddRow(staffEmail, { staffEmail = it }, "Staff email", KeyboardType.Email) {
                        // The only check is an '@' in the email. The trimmed email goes with the
                        // role chip selected at that moment.
                        if (staffEmail.contains("@")) { st.addStaff(staffEmail.trim(), staffRole); staffEmail = "" }
                    }
                }
            }

            Head("Account")
            WhiteCard {
                SRow("Change password", onClick = { dialog = "pw" })
                if (st.isOwner) {
                    Line()
                    Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Plan: " + st.plan.replaceFirstChar { it.uppercase() }, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // With no limit keys present, the text reads "No limits".
                            val lines = limitNames.mapNotNull { (k, n) -> st.limits[k]?.let { "Up to $it $n" } }
                            Text(lines.ifEmpty { listOf("No limits") }.joinToString("\n"), color = muted, fontSize = 12.sp)
                        }
                        if (st.plan != "pro") Button(onClick = { dialog = "plan" }, content = upgradeButtonLabel)
                    }
                    Line()
                    SRow("Reset all data", color = red, onClick = { dialog = "reset" })
                }
            }

            Spacer(Modifier.height(4.dp))
            BigButton("Sign out") { onSignOut() }
            Spacer(Modifier.height(12.dp))
        }
    }

    // ── Dialogs ──────────────────────────────────────────────
    val close = { dialog = "" }
    // A key with no label in billFields shows the key itself as the title.
    editKey?.let { k -> EditDialog(st, k, billFields.toMap()[k] ?: k) { editKey = null } }
    renaming?.let { old ->
        var v by remember(old) { mutableStateOf(old) }
        Dlg({ Text("Rename table", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }, { renaming = null },
            { Button(onClick = { if (v.isNotBlank() && v.trim() != old) st.renameTable(old, v.trim()); renaming = null }, content = settingsSaveButtonLabel) },
            { TextButton(onClick = { renaming = null }, content = settingsCancelButtonLabel) }) {
            AppField(v, { v = it }, "Table name")
        }
    }
    val qrMeta = qrFor?.let { st.tableMeta[it] }
    // Both values are needed. If the table's metadata goes away, the dialog stops showing but
    // qrFor stays set.
    if (qrFor != null && qrMeta != null) {
        val t = qrFor!!
        val link = Supa.tableLink(qrMeta.qrToken)
        // Keyed on link, so the bitmap is rebuilt only when the table's token changes.
        val img = remember(link) { qrBitmap(link).asImageBitmap() }
        Dlg({ Text("QR for $t", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }, { qrFor = null },
            { Button(onClick = { st.printTableQr(ctx, t, link) }, content = printQrButtonLabel) },
            { TextButton(onClick = { qrFor = null }, content = closeTextButtonLabel) }) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Image(img, null, Modifier.size(220.dp))
                Text(link, color = muted, fontSize = 11.sp)
            }
        }
    }
    when (dialog) {
        "gst" -> GstDialog(st, close)
        "upi" -> {
            // Seeded from st when this branch enters composition, and dropped when the dialog
            // closes, so each opening starts fresh.
            var upi by remember { mutableStateOf(st["upi"]) }
            var payee by remember { mutableStateOf(st["upi_name"]) }
            Dlg(upiPaymentTitle, close,
                { Button(onClick = { st.put("upi", upi.trim()); st.put("upi_name", payee.trim()); close() }, content = upiSaveButtonLabel) },
                { TextButton(onClick = close, content = upiCancelButtonLabel) }) {
                Column {
                    Label("UPI ID"); AppField(upi, { upi = it }, "name@bank")
                    Label("Payee name"); AppField(payee, { payee = it }, "Name shown when paying")
                }
            }
        }
        "auto" -> Dlg(autoPrintTitle, close, { TextButton(onClick = close, content = doneButtonLabel) }) {
            Column {
                autoModes.forEach { (m, l) ->
                    Row(Modifier.fillMaxWidth().clickable { st.put("autoPrint", m) }.padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(l, Modifier.weight(1f), fontSize = 14.sp)
                        if (st.autoMode() == m) greenCheckIcon()
                    }
                }
            }
        }
        "pw" -> {
            var pw by remember { mutableStateOf("") }
            Dlg(changePasswordTitle, close, {
                // The dialog closes before changePassword reports back, and the result shows
                // through st.say.
                Button(onClick = {
                    if (pw.length < 6) st.say("Password must be at least 6 characters.")
                    else { st.changePassword(pw) { err -> if (err == null) st.say("Password updated.") else st.say(err) }; close() }
                }, content = updateButtonLabel)
            }, { TextButton(onClick = close, content = changePasswordCancelLabel) }) {
                AppField(pw, { pw = it }, "New password (at least 6 characters)", isPassword = true)
            }
        }
        "plan" -> Dlg({ Text("Upgrade to Pro", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }, close, {
            // The dialog closes before the request. Any status but "paid", including a missing one
            // (optString gives ""), leaves the plan unchanged. Exceptions go to st.fail.
            Button(onClick = {
                close()
                bg {
                    try {
                        val r = JSONObject(Supa.req("POST", "rpc/start_checkout", JSONObject().put("p_plan", "pro").toString()))
                        if (r.optString("status") == "paid") st.loadAll() else ui { st.say("Payment was not completed. Your plan is unchanged.") }
                    } catch (e: Exception) { st.fail(e) }
                }
            }, content = upgradeButtonLabel)
        }, { TextButton(onClick = close, content = upgradeCloseButtonLabel) }) {
            Text("The paid Pro plan raises the limits on tables, menu items, categories, staff and monthly orders. " +
                "Your plan changes as soon as the payment is complete.", color = subText, fontSize = 13.sp)
        }
        "reset" -> Dlg(resetDataTitle, close, {
            Button(onClick = { st.resetAll(ctx); close() }, colors = ButtonDefaults.buttonColors(containerColor = red,
                contentColor = Color.White), content = eraseButtonLabel)
        }, { TextButton(onClick = close, content = resetCancelLabel) }) {
            Text("This erases the menu, categories, orders, staff and tables (except Walk-In and Online). It can't be undone.",
                color = subText, fontSize = 13.sp)
        }
    }
}

// GST switch, GSTIN and the two rates; an invalid GSTIN keeps the dialog open.
@Composable
private fun GstDialog(st: Store, close: () -> Unit) {
    // Seeded once from st. Edits stay local until Save.
    var on by remember { mutableStateOf(st.gstOn) }
    var gstin by remember { mutableStateOf(st["gstin"]) }
    var sgst by remember { mutableStateOf(st["sgst"]) }
    var cgst by remember { mutableStateOf(st["cgst"]) }
    Dlg(gstRegistrationTitle, close, {
        // GSTIN is checked only while the switch is on. With it off, whatever GSTIN text is typed
        // is still saved, even a partial one.
        Button(onClick = {
            val g = gstin.trim().uppercase()
            if (on && !GSTIN_REGEX.matches(g)) st.say("Enter a valid 15-character GSTIN.")
            else {
                st.put("gst_enabled", if (on) "true" else "false"); st.put("gstin", g)
                // Rates are saved as trimmed strings, and a blank rate is allowed. num has already
                // dropped anything but digits and dots.
                st.put("sgst", sgst.trim()); st.put("cgst", cgst.trim()); close()
            }
        }, content = gstSaveButtonLabel)
    }, { TextButton(onClick = close, content = gstCancelButtonLabel) }) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Registered for GST", Modifier.weight(1f), fontSize = 14.sp)
                Switch(on, { on = it }, colors = SwitchDefaults.colors(checkedTrackColor = green))
            }
            // Uppercasing and the 15-character cap match the sign-up field, so GSTIN_REGEX sees
            // the same shape.
            Label("GSTIN"); AppField(gstin, { gstin = it.uppercase().take(15) }, "15-character GSTIN")
            Label("SGST %"); AppField(sgst, { sgst = num(it) }, "2.5", keyboardType = KeyboardType.Decimal)
            Label("CGST %"); AppField(cgst, { cgst = num(it) }, "2.5", keyboardType = KeyboardType.Decimal)
        }
    }
}

@Composable
private fun EditDialog(st: Store, key: String, label: String, close: () -> Unit) {
    var v by remember { mutableStateOf(st[key]) }
    Dlg({ Text(label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }, close,
        { Button(onClick = { st.put(key, v.trim()); close() }, content = settingsSaveButtonLabel) },
        { TextButton(onClick = close, content = settingsCancelButtonLabel) }) {
        // The keyboard type follows the key: phone and email get their own layouts, everything
        // else plain text.
        AppField(v, { v = it }, label, keyboardType = if (key == "phone") KeyboardType.Phone else if (key == "email") KeyboardType.Email else KeyboardType.Text)
    }
}

// ── Small building blocks ────────────────────────────────────
@Composable
private fun Dlg(title: @Composable () -> Unit, onDismiss: () -> Unit, confirm: @Composable () -> Unit,
                dismiss: (@Composable () -> Unit)? = null, body: @Composable () -> Unit) =
    AlertDialog(onDismissRequest = onDismiss, confirmButton = confirm, dismissButton = dismiss, title = title,
        text = body, shape = RoundedCornerShape(20.dp), containerColor = cardBg)

@Composable
private fun Head(t: String) =
    Text(t, Modifier.padding(start = 4.dp, top = 8.dp), color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

@Composable
private fun Label(t: String) =
    Text(t, Modifier.padding(top = 8.dp), color = subText, fontSize = 12.sp, fontWeight = FontWeight.Medium)

@Composable
private fun Line() = HorizontalDivider(color = hairline)

// One settings row: label, optional value, then any trailing content.
@Composable
private fun SRow(label: String, value: String = "", color: Color = onBg, onClick: (() -> Unit)? = null,
                 end: @Composable RowScope.() -> Unit = {}) {
    // Only rows with onClick get the clickable modifier, so value-only rows have no ripple or
    // click semantics.
    Row(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = color, fontSize = 14.sp)
        // The value is capped at 170 dp on one line with an ellipsis, so a long address cannot
        // squeeze the label.
        if (value.isNotEmpty()) Text(value, Modifier.widthIn(max = 170.dp), color = muted, fontSize = 12.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        end()
    }
}

@Composable
private fun Toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) = SRow(label) {
    Switch(on, onChange, colors = SwitchDefaults.colors(checkedTrackColor = green))
}

// A number setting saved as it is typed.
@Composable
private fun NumField(st: Store, key: String, hint: String) =
    AppField(st[key], { st.put(key, num(it)) }, hint, Modifier.padding(start = 14.dp, end = 14.dp, bottom = 10.dp),
        keyboardType = KeyboardType.Decimal)

@Composable
private fun AddRow(value: String, onChange: (String) -> Unit, hint: String, type: KeyboardType, onAdd: () -> Unit) {
    // The field takes the width left beside the Add button. onAdd does its own checks.
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppField(value, onChange, hint, Modifier.weight(1f), keyboardType = type)
        Button(onClick = onAdd, content = addButtonLabel)
    }
}
