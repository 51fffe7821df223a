package com.lanrovan.pos

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import java.util.UUID

/** The Bluetooth receipt printer: an SPP (RFCOMM) socket to the paired device, then the ESC/POS bytes. */
@SuppressLint("MissingPermission")
object Printer {
    /**
     * This is the standard Serial Port Profile UUID, used to find the printer's RFCOMM service.
     */
    private val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    private fun adapter(ctx: Context) = ctx.getSystemService(BluetoothManager::class.java)?.adapter

    /** Paired devices as (name, MAC), for Setup's printer list. */
    fun paired(ctx: Context): List<Pair<String, String>> =
        runCatching { adapter(ctx)?.bondedDevices.orEmpty().map { (it.name ?: it.address) to it.address } }.getOrDefault(emptyList())

    fun send(ctx: Context, mac: String, payload: ByteArray) = bg {
        try {
            val a = adapter(ctx) ?: throw Exception("no bluetooth")
            // Discovery is cancelled before connecting because a running scan slows down or breaks
            // RFCOMM connects. A failure to cancel is ignored.
            runCatching { a.cancelDiscovery() }
            // use closes the socket after the flush, and also when connect or write throws.
            a.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP).use { s ->
                s.connect()
                s.outputStream.write(payload)
                s.outputStream.flush()
            }
        } catch (e: Exception) {
            // Any failure, including a missing adapter, ends in this same toast. Nothing is
            // rethrown.
            ctx.toast("Couldn't reach the printer. Check that it is on and paired.")
        }
    }
}
