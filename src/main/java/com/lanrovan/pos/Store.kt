package com.lanrovan.pos

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

fun toast(ctx: Context, msg: String) {
    if (Demo.on) return // no toasts in demo mode
    // Posts to the main looper so callers on background threads can show toasts.
    Handler(Looper.getMainLooper()).post { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() }
}
