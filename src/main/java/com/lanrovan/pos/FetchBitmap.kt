package com.lanrovan.pos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

/** Downloads and decodes an image; null on any failure. */
internal suspend fun FetchBitmap(url: String): Bitmap? = runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
