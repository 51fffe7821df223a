package com.lanrovan.pos

/** Shared tables (Walk-In, Online) take any number of open orders; qrToken is the table's QR code. */
data class TableMeta(val shared: Boolean, val qrToken: String)
