package com.lanrovan.pos

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.concurrent.Executors

fun Context.toast(msg: String) {
    if (Demo.on) return // no toasts in demo mode
    // Posts to the main looper so callers on background threads can show toasts.
    Handler(Looper.getMainLooper()).post { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }
}

// One background worker, so the app's requests reach the server in the order they were made.
private val worker = Executors.newSingleThreadExecutor()

/** Runs a block off the main thread (network, printing). */
fun bg(block: () -> Unit) { worker.execute(block) }

/** Posts a block to the main looper (Compose state changes). */
fun ui(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }
