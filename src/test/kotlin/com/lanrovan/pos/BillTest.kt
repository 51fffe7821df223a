/*
 * Billing tests: the receipt lines built by Store, the pay QR in the bill preview, and printing to
 * a Bluetooth printer that Robolectric simulates. seed places one order of 2 × Paneer Tikka at
 * 200, so every bill here totals 400.
 */
package com.lanrovan.pos

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class BillTest : AppTest() {
    private fun seed(upi: Boolean) {
        owner(); table("T1")
        if (upi) setRestaurant("upi" to "spice@upi", "upi_name" to "Spice Garden")
        place("T1", Stub.item(token, "Paneer Tikka", 200).getInt("id") to 2)
    }
    private fun openBill() { tab("Orders"); waitText("#1 · T1"); click("Bill"); waitText("Bill Preview") }

    @Test fun receiptRowsTotalsRoundOffAndWrapping() {
        // A demo Store receipt is checked alone, without the server or any UI.
        val st = Store(ctx, demo = true).apply { cfg["name"] = "Spice Garden" }
        val o = Order(7, "T1", 0L, listOf(Line(1, "Paneer Butter Masala with Extra Cheese", 210, 2), Line(2, "Naan", 40, 3)), "Pending", 1,
            svc = 25, disc = 53, sgst = 2.5, cgst = 2.5, discType = "percent", discValue = 10.0, delivery = 30)
        val r = st.receipt(o, false)
        fun row(label: String, amount: String) = assertTrue("$label $amount", r.any { it.startsWith(label) && it.endsWith(amount) })
        // Item lines sum to 210 × 2 + 40 × 3 = 540, and the expected total of 542.00 is 540 − 53 +
        // 25 + 30. Each expected charge row is its stored amount divided by 1.05, for example 25 /
        // 1.05 = 23.81.
        row("Subtotal", "514.30"); row("Discount (10%)", "-50.48"); row("Service charge", "23.81")
        row("Delivery charge", "28.57"); row("2.5%", "12.91"); row("Round off", "-0.02"); row("[[B]]TOTAL", "542.00")
        // The 12-character name padded to 22 characters gets 10 leading spaces and the bold
        // marker.
        assertTrue(r.contains("[[B]]" + "Spice Garden".padStart(22)))
        // The long name wraps at word breaks within its 11-character column.
        assertEquals(listOf("Paneer", "Butter", "Masala with", "Extra", "Cheese"),
            r.filter { l -> listOf("Paneer", "Butter", "Masala", "Extra", "Cheese").any { l.startsWith(it) } }.map { it.take(11).trim() })
        assertFalse(r.contains("[[QR]]"))
        // A table name longer than the item column still ends a receipt line whole.
        assertTrue(st.receipt(o.copy(table = "Rooftop Terrace Private Dining Room"), false).any { it.endsWith("Rooftop Terrace Private Dining Room") })
    }

    @Test fun billPreviewShowsThePayQrOnlyWithUpi() {
        seed(upi = false); launch(); openBill()
        assertFalse(has("Scan to pay", substring = true))
        setRestaurant("upi" to "spice@upi", "upi_name" to "Spice Garden")
        // The UPI change is made on the server, and the preview is checked again only after the
        // activity restarts.
        restart(); waitText("Home"); openBill()
        waitText("Scan to pay ₹400.00", substring = true)
    }

    @Test fun printingSendsEscPosWithTheBillAndQrToThePrinter() {
        seed(upi = true)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = ctx.getSystemService(BluetoothManager::class.java)!!.adapter
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("POS-58") }
        shadowOf(adapter).setBondedDevices(setOf(printer))
        // Bytes the app writes to the simulated printer socket land in this sink; a background
        // thread copies them into got as they arrive.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        val got = ByteArrayOutputStream()
        thread { runCatching { sink.copyTo(got) } }
        launch(); openBill()
        click("Print Bill")
        // With no printer chosen, printing shows this toast and leaves the preview open, so the
        // test closes it.
        waitToast("Select a printer in Setup first.")
        dialogClick("Close")
        tab("Setup"); click("POS-58")
        openBill(); click("Print Bill")
        val qrPrint = String(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30), Charsets.ISO_8859_1)
        // Waits until the printed bytes hold the bill total and the fixed qrPrint sequence.
        waitFor { got.toString(Charsets.ISO_8859_1).let { it.contains("TOTAL") && it.contains(qrPrint) } }
        val out = got.toString(Charsets.ISO_8859_1)
        // The UPI link is percent-encoded (@ becomes %40 and a space %20), and am=400 equals 2 ×
        // 200.
        assertTrue(out.startsWith("\u001B@") && out.contains("Bill No:") && out.contains("upi://pay?pa=spice%40upi&pn=Spice%20Garden&am=400&tn=Bill%201"))
    }
}
