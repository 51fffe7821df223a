/*
 * Extension functions on Store run catalogue, staff, order and stock actions by sending requests
 * through Supa, then copy each successful change into the Store's lists inside ui { } blocks;
 * exceptions go to fail or are turned into text by friendly. friendly maps exception messages to
 * user-facing text, and the first keyword that matches decides. receipt lays out a bill or kitchen
 * ticket as fixed-width text lines tagged with [[B]] and [[QR]] markers. printJob turns those
 * lines into one ESC/POS byte stream, using escPosLogo and escPosQr, and passes it to
 * Printer.send. Picked photos are downscaled to JPEG for upload, and remote images are shown
 * through a shared 40-entry LruCache.
 */
package com.lanrovan.pos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// ═══════════════════════════════════════════════════════════
// STORE EXTENSIONS — data actions, receipts, printing
// ═══════════════════════════════════════════════════════════

private val imgCache = LruCache<String, Bitmap>(40)

// URL-encode a value for a query string (spaces as %20)
private fun String.enc(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

/**
 * Only the exact strings "owner" and "manager" may edit the menu.
 */
val Store.canEditMenu get() = role == "owner" || role == "manager"
val Store.isOwner get() = role == "owner"
/**
 * Any role other than owner or manager, including an unknown value, is labelled "Waiter".
 */
val Store.roleLabel get() = when (role) { "owner" -> "Owner"; "manager" -> "Manager"; else -> "Waiter" }

// ── Catalogue ──────────────────────────────────────────────
fun Store.addCategory(name: String) = bg {
  try {
    // The plan limit is checked against local counts before any request is sent; limitReached has
    // already shown its message when it returns true.
    if (limitReached("categories")) return@bg
    // The local list gets the name only if it is not already there, so a repeated add does not
    // show the category twice.
    Supa.req("POST", "categories", JSONObject().put("restaurant_id", rid).put("name", name).toString(), "return=minimal"); ui { if (name !in categories) categories.add(name) }
  } catch (e: Exception) { fail(e) }
}
fun Store.renameCategory(old: String, new: String) = bg {
  try {
    // The category row is renamed first, then every menu item that points at the old name, so
    // items keep matching their category.
    Supa.req("PATCH", "categories?restaurant_id=eq.$rid&name=eq.${old.enc()}", JSONObject().put("name", new).toString(), "return=minimal")
    Supa.req("PATCH", "menu_items?restaurant_id=eq.$rid&category=eq.${old.enc()}", JSONObject().put("category", new).toString(), "return=minimal")
    // The local state follows the same two steps: the category is replaced in place, and each item
    // with the old cat is copied with the new one.
    ui { val i = categories.indexOf(old); if (i >= 0) categories[i] = new; for (x in items.indices) if (items[x].cat == old) items[x] = items[x].copy(cat = new) }
  } catch (e: Exception) { fail(e) }
}
fun Store.deleteCategory(name: String, ctx: Context) {
  // The check uses only the locally loaded items, and it returns before any request when the
  // category still has items.
  if (items.any { it.cat == name }) { ctx.toast("Move or delete the items in \"$name\" first"); return }
  bg { try { Supa.req("DELETE", "categories?restaurant_id=eq.$rid&name=eq.${name.enc()}", null, "return=minimal"); ui { categories.remove(name) } } catch (e: Exception) { fail(e) } }
}
fun Store.addTable(name: String) = bg {
  try {
    // The reserved-name check runs before the limit check, so a reserved name is refused even when
    // the plan is full.
    if (isReservedTableName(name)) { say("That name is reserved for Walk-In and Online orders. Please choose another."); return@bg }
    if (limitReached("tables")) return@bg
    // return=representation makes the server send back the inserted row, which supplies the shared
    // flag and qr_token that the local TableMeta needs.
    val o = JSONArray(Supa.req("POST", "dining_tables", JSONObject().put("restaurant_id", rid).put("name", name).toString(), "return=representation")).getJSONObject(0)
    ui { tables.add(name); tableMeta[name] = TableMeta(o.getBoolean("shared"), o.getString("qr_token")) }
  } catch (e: Exception) { fail(e) }
}
fun Store.renameTable(old: String, new: String) = bg {
  try {
    if (isReservedTableName(new)) { say("That name is reserved for Walk-In and Online orders. Please choose another."); return@bg }
    Supa.req("PATCH", "dining_tables?restaurant_id=eq.$rid&name=eq.${old.enc()}", JSONObject().put("name", new).toString(), "return=minimal")
    // The meta entry is moved from the old key to the new one; if the old name had no meta,
    // nothing is added.
    ui { val i = tables.indexOf(old); if (i >= 0) tables[i] = new; tableMeta.remove(old)?.let { tableMeta[new] = it } }
  } catch (e: Exception) { fail(e) }
}
fun Store.deleteTable(name: String) = bg { try { Supa.req("DELETE", "dining_tables?restaurant_id=eq.$rid&name=eq.${name.enc()}", null, "return=minimal"); ui { tables.remove(name) } } catch (e: Exception) { fail(e) } }

fun Store.addStaff(email: String, role: String) = bg {
  try {
    if (limitReached("staff")) return@bg
    // The email is lowercased before it is stored, so staff entries are saved in lowercase.
    val r = Supa.req("POST", "staff", JSONObject().put("restaurant_id", rid).put("email", email.lowercase()).put("role", role).toString(), "return=representation")
    val o = JSONArray(r).getJSONObject(0)
    // The local Staff entry is built from the returned row, so its id and role are the server's
    // values.
    ui { staff.add(Staff(o.getLong("id"), o.getString("email"), o.getString("role"))) }
  } catch (e: Exception) { fail(e) }
}
fun Store.deleteStaff(id: Long) = bg { try { Supa.req("DELETE", "staff?id=eq.$id", null, "return=minimal"); ui { staff.removeAll { it.id == id } } } catch (e: Exception) { fail(e) } }

fun Store.changePassword(pw: String, done: (String?) -> Unit) = bg {
  // done receives null on success or a friendly message on failure; in both cases it is called
  // inside ui.
  try { Supa.changePassword(pw); ui { done(null) } } catch (e: Exception) { ui { done(friendly(e)) } }
}

fun Store.resetAll(ctx: Context) = bg {
  // After the reset RPC, loadAll reloads every list so the UI matches the emptied data before the
  // toast appears.
  try { Supa.req("POST", "rpc/reset_restaurant", "{}"); loadAll(); ctx.toast("All data erased") } catch (e: Exception) { fail(e) }
}

// ── Images (compress → JPEG → Storage) ──────────────────────
fun compressImage(ctx: Context, uri: Uri, max: Int = 640): ByteArray? {
  // downscale while decoding to save memory
  val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  // This first pass reads only the bounds into opts, and no pixels are decoded.
  ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
  var sample = 1
  // sample doubles while halving again would still leave the longer side at or above max. For a
  // 4000×3000 photo with max 640: 4000/2 = 2000 ≥ 640 gives 2; 4000/4 = 1000 ≥ 640 gives 4; 4000/8
  // = 500 < 640 stops the loop, so sample = 4.
  while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= max) sample *= 2
  // The stream is opened a second time because the bounds pass already consumed the first one.
  val bmp = ctx.contentResolver.openInputStream(uri)?.use {
    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
  } ?: return null
  // The exact scale is capped at 1, so images are never enlarged. For the 4000×3000 example,
  // decoding at sample 4 gives about 1000×750, so scale = 0.64 and the result is 640×480.
  val scale = minOf(1f, max.toFloat() / maxOf(bmp.width, bmp.height))
  // coerceAtLeast(1) keeps a very thin image from scaling to a zero-pixel side.
  val scaled = Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1), (bmp.height * scale).toInt().coerceAtLeast(1), true)
  val out = java.io.ByteArrayOutputStream()
  scaled.compress(Bitmap.CompressFormat.JPEG, 82, out)
  return out.toByteArray()
}

fun Store.uploadImage(ctx: Context, uri: Uri, bucket: String, done: (String) -> Unit) = bg {
  try {
    val bytes = compressImage(ctx, uri) ?: throw Exception("Could not read image")
    // The file name is the current time in milliseconds under the restaurant id folder, so each
    // upload gets its own path.
    val path = "$rid/${System.currentTimeMillis()}.jpg"
    // The URL returned here is what done receives; the caller stores it.
    val url = Supa.upload(bucket, path, bytes)
    ui { done(url) }
  } catch (e: Exception) { fail(e) }
}

@Composable
fun RemoteImage(url: String, modifier: Modifier) {
  // remember(url) resets the state whenever the URL changes, and starts from the cached bitmap if
  // there is one.
  var bmp by remember(url) { mutableStateOf(imgCache[url]) }
  LaunchedEffect(url) {
    // Nothing is fetched for a blank URL or when the cache already supplied the bitmap.
    if (url.isBlank() || bmp != null) return@LaunchedEffect
    val b = withContext(Dispatchers.IO) { FetchBitmap(url) }
    // Only a non-null result is cached and shown; until then nothing is drawn.
    if (b != null) { imgCache.put(url, b); bmp = b }
  }
  bmp?.let { Image(it.asImageBitmap(), null, modifier, contentScale = ContentScale.Crop) }
}

// ── Derived values ──────────────────────────────────────────
val Store.exclusiveTables get() = tables.count { tableMeta[it]?.shared == false }
/**
 * Any value other than the exact string "false", including blank, counts as GST on.
 */
val Store.gstOn get() = get("gst_enabled") != "false"
val Store.payReady get() = get("upi").isNotBlank() && get("upi_name").isNotBlank()
/**
 * The UPI id, payee name and note are URL-encoded, but o.total is appended as it is.
 */
fun Store.upiLink(o: Order) = "upi://pay?pa=" + get("upi").enc() + "&pn=" + get("upi_name").enc() + "&am=" + o.total + "&tn=" + ("Bill " + o.no).enc()
/**
 * Shared tables, and tables with no meta at all, return null. For other tables the result is the
 * last order on that table that is neither Completed nor Cancelled.
 */
fun Store.openOrderFor(table: String): Order? =
  if (tableMeta[table]?.shared != false) null
  else orders.lastOrNull { it.table == table && it.status != "Completed" && it.status != "Cancelled" }

// ── Plan limits (client-side pre-check) ─────────────────────
fun Store.limitReached(kind: String): Boolean {
  // Any kind other than tables, items or staff is treated as categories. Tables count only
  // exclusive ones, so shared tables and tables without meta do not count toward max_tables.
  val (key, count, label) = when (kind) {
    "tables" -> Triple("max_tables", this.exclusiveTables, "tables")
    "items" -> Triple("max_items", items.size, "menu items")
    "staff" -> Triple("max_staff", staff.size, "staff members")
    else -> Triple("max_categories", categories.size, "categories")
  }
  // A plan with no entry for this key has no limit.
  val max = limits[key] ?: return false
  // The limit is hit when count equals or exceeds max: with max_tables 5 and 5 exclusive tables,
  // the check returns true.
  if (count < max) return false
  val plan = plan.replaceFirstChar { it.uppercase() }
  // The plan name is shown with its first letter upper-cased.
  say("The $plan plan allows up to $max $label. Upgrade your plan to add more.")
  return true
}

// ── Customer QR fetch ───────────────────────────────────────
fun Store.fetchCode(code: String, done: (CodeOrder?, String?) -> Unit) = bg {
  try {
    // The RPC returns one object that holds the table, an optional note and an array of lines.
    val r = JSONObject(Supa.req("POST", "rpc/fetch_customer_order", JSONObject().put("p_code", code).toString()))
    val arr = r.getJSONArray("lines")
    // Each line becomes (id, v, qty); v is read with optString, so it may be absent, while id and
    // qty are required.
    val lines = (0 until arr.length()).map { val l = arr.getJSONObject(it); Triple(l.getInt("id"), l.optString("v"), l.getInt("qty")) }
    ui { done(CodeOrder(r.getString("table"), r.optString("note"), lines), null) }
  } catch (e: Exception) { ui { done(null, friendly(e)) } }
}

// ═══════════════════════════════════════════════════════════
// ERRORS
// ═══════════════════════════════════════════════════════════

fun friendly(e: Throwable): String {
  // The message is lowercased once, so every keyword below matches regardless of case. A null
  // message becomes empty and falls through to the generic text.
  val m = (e.message ?: "").lowercase()

  // Network / connectivity
  if (e is UnknownHostException
      || e is SocketTimeoutException
      || e is ConnectException
      || "unable to resolve" in m
      || "timeout" in m) return "No internet connection. Please check your network and try again."

  // Known server error codes
  if ("limit_tables" in m) return "You've reached the table limit for your plan. Upgrade to add more."
  // Checks run top to bottom and the first hit wins, so a message that also contains "timeout"
  // would already have returned the network text above.
  if ("limit_staff" in m) return "You've reached the staff limit for your plan. Upgrade to add more."
  if ("limit_items" in m) return "You've reached the menu item limit for your plan. Upgrade to add more."
  if ("limit_categories" in m) return "You've reached the category limit for your plan. Upgrade to add more."
  if ("limit_orders" in m) return "You've reached this month's order limit for your plan. Upgrade to continue."
  if ("reserved_name" in m) return "That name is reserved for Walk-In and Online orders. Please choose another."
  if ("reserved_table" in m) return "Walk-In and Online are built in and can't be changed."
  if ("discount_off" in m) return "Discounts are turned off for this restaurant."
  if ("discount_too_high" in m) return "That discount is higher than the maximum allowed in Setup."
  if ("bad_discount" in m) return "Enter a valid discount amount."
  if ("out_of_stock" in m) return "Some items are out of stock. Please update the cart and try again."
  if ("not_allowed" in m) return "You don't have permission to do that."
  // Each of these keywords is looked up anywhere in the message, not only as the whole message.
  if ("table_busy" in m) return "This table already has an open order."
  if ("order_closed" in m) return "That order is already closed."
  if ("code_invalid" in m) return "That code is invalid or has expired."
  if ("empty_order" in m) return "Add at least one available item to place an order."

  // Auth errors
  if ("invalid_credentials" in m || "invalid login" in m) return "Incorrect email or password."
  // Sign-up and sign-in messages are matched both by readable wording and by underscore-style
  // codes.
  if ("already registered" in m || "user_already_exists" in m || "already been registered" in m) return "An account with this email already exists."
  if ("email not confirmed" in m || "email_not_confirmed" in m) return "Please confirm your email first, then sign in."
  if ("different from the old" in m || "same_password" in m) return "Choose a password different from your current one."
  if ("weak_password" in m || "at least 6" in m) return "Choose a stronger password (at least 6 characters)."
  if ("rate limit" in m || "too many" in m || "over_request_rate" in m) return "Too many attempts. Please wait a moment and try again."

  // Postgres / RLS errors
  if ("23505" in m || "duplicate" in m) return "That already exists."
  // This returns the same permission text as not_allowed above.
  if ("42501" in m || "permission denied" in m || "row-level security" in m || "not authorized" in m) return "You don't have permission to do that."

  // Session / token errors
  if ("jwt expired" in m || "refresh_token" in m || "session_not_found" in m) return "Your session expired. Please sign in again."

  // Generic fallback
  return "Something went wrong. Please try again."
}

// ═══════════════════════════════════════════════════════════
// RECEIPT — plain text lines, no printer internals
// ═══════════════════════════════════════════════════════════

fun Store.receipt(o: Order, kot: Boolean, rs: String = ""): List<String> {
  // The "80" paper setting gives 48 columns; any other value gives 32.
  val w = if (get("paper") == "80") 48 else 32
  // The row layout is nameW + 1 + 3 + 1 + 7 + 1 + 8 = w, so on 32 columns names get 11 characters
  // and on 48 columns 27.
  val nameW = w - 21 // qty 3 + price 7 + total 8 + 3 spaces
  // GST is shown whenever the order carries a nonzero SGST or CGST rate, whatever gstOn says.
  val gst = o.sgst + o.cgst > 0.0
  val rate = (o.sgst + o.cgst) / 100.0
  val sep = "-".repeat(w)
  val qty = o.lines.sumOf { it.qty }
  val lines = mutableListOf<String>()
  // The date is formatted in the device's default time zone with English month names.
  val date = java.text.SimpleDateFormat("dd MMM yyyy, hh:mm a", java.util.Locale.ENGLISH).format(java.util.Date(o.time))

  // This pads on the left to centre the text and then truncates to w; a 10-character string on 32
  // columns gets 11 leading spaces.
  fun center(s: String) = s.padStart((s.length + w) / 2).take(w)
  fun wrap(text: String, width: Int): List<String> {
    val out = mutableListOf<String>()
    val words = text.trim().split(Regex("\\s+")).filter{ it.isNotEmpty() }
    var line = ""
    for (word in words) {
      var w0 = word
      // A word longer than the width is cut into width-sized pieces, each on its own line; only
      // the last piece can join following words.
      while (w0.length > width) { if (line.isNotEmpty()){out.add(line); line = ""}; out.add(w0.take(width)); w0 = w0.drop(width) }
      if (line.isEmpty()){ line = w0; continue }
      if (line.length + 1 + w0.length <= width){ line += " " + w0; continue }
      out.add(line); line = w0
    }
    if (line.isNotEmpty()) out.add(line)
    return out
  }
  fun centeredWrapped(text: String) =
    if (text.isBlank()) emptyList() else wrap(text, w).map{ center(it) }
  // a is cut so at least one space is left before b, then padded so b ends at column w. With
  // "Date:" and a 20-character date on 32 columns, the result is "Date:", 7 spaces, then the date.
  fun lr(a: String, b: String): String = a.take(maxOf(1, w - b.length - 1)).padEnd(maxOf(0, w - b.length)) + b
  fun row(name: String, q: String, r: String, t: String): List<String> {
    // An empty name still produces one row, so the number columns are always printed.
    val wrappedName = wrap(name, nameW).ifEmpty{ listOf("") }
    val first = wrappedName[0].padEnd(nameW) + " " + q.padStart(3) + " " + r.padStart(7) + " " + t.padStart(8)
    // Continuation lines of a long item name carry only the name text and are padded to the full
    // width.
    val rest = wrappedName.drop(1).map { it.padEnd(w) }
    return listOf(first) + rest
  }

  // A kitchen ticket has no shop header, prices or QR; it shows order, table, date, item
  // quantities and the note, then returns early.
  if (kot) {
    lines.add(center(""))
    lines.add(sep)
    lines.add(lr("Order:", "#${o.no}"))
    lines.add(lr("Table:", o.table))
    lines.add(lr("Date:", date))
    lines.add(sep)
    for (l in o.lines) {
      val nameLines = wrap(l.name, w - 6).ifEmpty { listOf("") }
      // The name gets w − 6 columns and the quantity is right-aligned in the last 6; wrapped
      // continuation lines are indented by two spaces.
      lines.add(nameLines[0].padEnd(w - 6) + "${l.qty}".padStart(6))
      for (s in nameLines.drop(1)) lines.add("  " + s)
    }
    lines.add(sep)
    lines.add(lr("Total Qty:", "$qty"))
    if (o.note.isNotBlank()) { lines.add(sep); wrap("Note: ${o.note}", w).forEach{ lines.add(it) } }
    return lines
  }

  // [[B]] marks the shop name for bold printing; printJob strips the marker.
  lines.addAll(centeredWrapped(get("name")).map { "[[B]]" + it })
  lines.addAll(centeredWrapped(get("tagline")))
  lines.addAll(centeredWrapped(get("address")))
  lines.addAll(centeredWrapped(get("bill_header")))
  if (gst && get("gstin").isNotBlank()) lines.add(center("GSTIN: ${get("gstin")}"))
  if (get("phone").isNotBlank()) lines.add(center("" + get("phone")))
  lines.add(sep)
  lines.add(lr("Bill No:", "#${o.no}"))
  lines.add(lr("Bill TO:", o.table))
  lines.add(lr("Date:", date))
  lines.add(sep)
  // The header row passes an empty total so the last column stays blank.
  lines.addAll(row("Item", "Qty", "price", ""))
  lines.add(sep)

  // With GST on, prices are treated as tax-inclusive and converted to pre-tax paise. At 9% + 9%, a
  // price of 118 gives 118 × 100 / 1.18 = 10000 paise; without GST, 118 gives 11800.
  fun paise(gross: Int) = if (gst) (gross * 100.0 / (1 + rate)).roundToLong() else gross * 100L
  fun money(p: Long) = "%.2f".format(Locale.US, p / 100.0)
  fun amt(p: Long) = "$rs${money(p)}"

  val unit = o.lines.map { paise(it.price) }
  val lineTotals = o.lines.mapIndexed { i, l -> unit[i] * l.qty }
  val subtotal = lineTotals.sum()
  val discount = paise(o.disc)
  val service = paise(o.svc)
  val delivery = paise(o.delivery)
  // Discount, service and delivery are converted the same way as item prices before tax is worked
  // out on the base.
  val base = subtotal - discount + service + delivery
  val sgst = if (gst) (base * o.sgst / 100.0).roundToLong() else 0L
  val cgst = if (gst) (base * o.cgst / 100.0).roundToLong() else 0L
  // The printed TOTAL is always the stored order total; the computed figures are only used to
  // explain it.
  val stored = o.total * 100L
  // roundOff absorbs any difference between the stored total and the recomputed one. Base 10000
  // with 900 + 900 tax gives 11800; a stored total of 119 gives 11900 − 11800 = +1.00.
  val roundOff = stored - (base + sgst + cgst)
  // Whole rates print without decimals: 9.0 gives "9", 2.5 gives "2.5".
  fun pct(v: Double) = if (v % 1.0 == 0.0) "${v.toInt()}" else "$v"

  for ((i, l) in o.lines.withIndex()) {
    for (s in row(l.name, "${l.qty}", money(unit[i]), money(lineTotals[i]))) lines.add(s)
  }
  // The breakdown block is skipped when there is no tax, discount, service or delivery, so a plain
  // bill goes straight to the total.
  if (gst || o.disc > 0 || o.svc > 0 || o.delivery > 0) {
    lines.add(sep)
    lines.add(lr("Subtotal", amt(subtotal)))
    if (o.disc > 0) lines.add(lr("Discount" + if (o.discType == "percent") " (${pct(o.discValue)}%)" else "", "-" + amt(discount)))
    if (o.svc > 0) lines.add(lr("Service charge", amt(service)))
    if (o.delivery > 0) lines.add(lr("Delivery charge", amt(delivery)))
    // These two lines print only the rate and a percent sign as their labels.
    if (gst) { lines.add(lr("" + pct(o.sgst) + "%", amt(sgst))); lines.add(lr("" + pct(o.cgst) + "%", amt(cgst))) }
    if (roundOff != 0L) lines.add(lr("Round off", (if (roundOff > 0) "+" else "-") + amt(abs(roundOff))))
  }
  lines.add(sep)
  lines.add(lr("Total Qty:", "$qty"))
  lines.add("[[B]]" + lr("TOTAL", amt(stored)))
  lines.add(sep)
  // The [[QR]] marker is added only when UPI details are set and print_qr is not "0"; printJob
  // replaces it with the QR for upiLink.
  if (payReady && get("print_qr") != "0"){
    lines.add("[[QR]]")
    lines.add(center("Scan to pay ${amt(stored)}"))
  }
  lines.add(center(" \n"))
  centeredWrapped(get("footer")).forEach{ lines.add(it) }
  lines.add(center(" \n"))
  lines.add(sep)
  lines.add("" + center("Powered by Tillpoint"))
  return lines
}

/**
 * Builds one print job from the given slips (true = KOT, false = bill) and
 * sends it to the selected printer. Failures while preparing the job end in a toast.
 */
fun Store.print(ctx: Context, o: Order, kot: Boolean) = printJob(ctx, listOf(o to kot))

/**
 * The printer check runs before any work, so without a saved printer nothing is built and only a
 * toast appears.
 */
fun Store.printJob(ctx: Context, slips: List<Pair<Order, Boolean>>) {
  val mac = get("printerMac")
  if (mac.isBlank()) { ctx.toast("Select a printer in Setup first."); return }
  bg {
    try {
      // The dot width follows the same "80" paper setting that receipt uses for its column count.
      val dots = if (get("paper") == "80") 576 else 384
      val payload = java.io.ByteArrayOutputStream().apply {
        for ((o, kot) in slips) {
          // Each slip starts with its own init, so the bill and KOT in one job are printed
          // independently.
          write(byteArrayOf(0x1B, 0x40)) // init
          // Logo header on bills only, best-effort
          if (!kot && get("print_logo") != "0" && get("logo_url").isNotBlank()) {
            try {
              java.net.URL(get("logo_url")).openStream().use { stream ->
                BitmapFactory.decodeStream(stream)?.let { write(escPosLogo(it, dots)) }
              }
            } catch (_: Throwable) { /* print without the logo */ }
          }
          write(byteArrayOf(0x1B, 0x61, 0x00)) // left-aligned: receipt lines come padded
          // receipt is called without rs, so printed amounts carry no currency prefix.
          for (line in receipt(o, kot)) {
            when {
              // The QR is printed centred, and alignment is set back to left before the next line.
              line == "[[QR]]" -> { write(byteArrayOf(0x1B, 0x61, 0x01)); write(escPosQr(upiLink(o))); write("\n".toByteArray()); write(byteArrayOf(0x1B, 0x61, 0x00)) }
              // Bold is switched on only for this line and off right after it; characters outside
              // ASCII are written as '?'.
              line.startsWith("[[B]]") -> { write(byteArrayOf(0x1B, 0x45, 0x01)); write((line.removePrefix("[[B]]") + "\n").toByteArray(Charsets.US_ASCII)); write(byteArrayOf(0x1B, 0x45, 0x00)) }
              else -> write((line + "\n").toByteArray(Charsets.US_ASCII))
            }
          }
          // The extra blank lines feed the paper past the cutter before the cut command.
          write("\n\n\n".toByteArray())
          write(byteArrayOf(0x1D, 0x56, 0x42, 0x00)) // feed and cut
        }
      }.toByteArray()
      // One send carries every slip, so "both" prints as a single job.
      Printer.send(ctx, mac, payload)
    } catch (e: Exception) {
      // Any failure while building the payload or sending it ends in this toast.
      ctx.toast("Couldn't prepare the print job. Please try again.")
    }
  }
}

/** Auto-print according to the configured mode. */
fun Store.autoMode(): String = get("autoPrint").ifBlank { if (get("autoKot") == "1") "kot" else "none" }
/**
 * In "both" mode the KOT comes before the bill. The two Order arguments may differ; only kotOrder
 * goes to the kitchen ticket.
 */
fun Store.autoPrint(ctx: Context, order: Order, kotOrder: Order) = when (autoMode()) {
  "kot" -> printJob(ctx, listOf(kotOrder to true))
  "bill" -> printJob(ctx, listOf(order to false))
  "both" -> printJob(ctx, listOf(kotOrder to true, order to false))
  else -> Unit
}

/** Print a QR sticker for one table (settings screen). */
fun Store.printTableQr(ctx: Context, table: String, url: String) {
  // The sticker is built and sent here directly, without going through bg.
  val mac = get("printerMac")
  if (mac.isBlank()) { ctx.toast("Select a printer in Setup first."); return }
  val payload = java.io.ByteArrayOutputStream().apply {
    // The whole sticker is centred: the shop name, the prompt, the QR and the table name.
    write(byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0x01)) // init, centred
    write((get("name") + "\nScan to order\n\n").toByteArray(Charsets.US_ASCII))
    // Module size 8 makes this QR larger than the default of 6 used on bills.
    write(escPosQr(url, 8))
    write(("\n" + table + "\n\n\n\n").toByteArray(Charsets.US_ASCII))
    write(byteArrayOf(0x1D, 0x56, 0x42, 0x00)) // feed and cut
  }.toByteArray()
  Printer.send(ctx, mac, payload)
}

/** ESC/POS QR code (GS ( k). */
fun escPosQr(data: String, size: Int = 6): ByteArray {
  // The data is UTF-8 encoded, so the stored length is counted in bytes, not characters.
  val bytes = data.toByteArray(Charsets.UTF_8)
  // len covers the data plus the three bytes that follow the length pair in the store command; it
  // is split into low and high bytes below.
  val len = bytes.size + 3
  return byteArrayOf(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00) + // model 2
    byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, size.toByte()) + // module size
    byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31) + // error correction M
    byteArrayOf(0x1D, 0x28, 0x6B, (len % 256).toByte(), (len / 256).toByte(), 0x31, 0x50, 0x30) + // store data
    bytes +
    byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30) // print
}

/** Shop logo as an ESC/POS raster image (GS v 0), thresholded on a white background. */
private fun escPosLogo(src: android.graphics.Bitmap, dots: Int): ByteArray {
  // The width is rounded down to a multiple of 8 so each row fills whole bytes.
  val w = dots - dots % 8
  // The logo takes at most half the paper width and is never enlarged; the height keeps the aspect
  // ratio. For a 400×200 source on 384 dots, logoW = 192 and h = 96.
  val logoW = minOf(w / 2, src.width)
  val h = (src.height * (logoW.toFloat() / src.width)).toInt().coerceAtLeast(1)
  val scaled = Bitmap.createScaledBitmap(src, logoW, h, true)
  val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
  // The scaled logo is drawn centred on a white canvas of full width, so transparent or empty
  // areas print as blank.
  with(Canvas(bmp)) { drawColor(Color.WHITE); drawBitmap(scaled, (w - logoW) / 2f, 0f, null) }
  val bytesPerRow = w / 8
  return java.io.ByteArrayOutputStream().apply {
    // The header gives bytes per row and height, each as low and high byte.
    write(byteArrayOf(0x1D, 0x76, 0x30, 0, (bytesPerRow % 256).toByte(), (bytesPerRow / 256).toByte(), (h % 256).toByte(), (h / 256).toByte()))
    for (y in 0 until h) {
      for (x in 0 until bytesPerRow) {
        var bits = 0
        for (bit in 0 until 8) {
          // Bit 7 of each byte is the leftmost of its eight pixels.
          val px = bmp.getPixel(x * 8 + bit, y)
          val lum = 0.299 * android.graphics.Color.red(px) + 0.587 * android.graphics.Color.green(px) + 0.114 * android.graphics.Color.blue(px)
          // A pixel is printed black when its weighted luminance is below 140.
          if (lum < 140) bits = bits or (0x80 shr bit)
        }
        write(bits)
      }
    }
    write("\n".toByteArray())
  }.toByteArray()
}

/** QR code as a bitmap. */
fun qrBitmap(text: String, size: Int = 512, margin: Int = 4): Bitmap {
  // The MARGIN hint sets the quiet zone around the code, so the result is size × size pixels
  // including the margin.
  val m = com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size, size, mapOf(com.google.zxing.EncodeHintType.MARGIN to margin))
  val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
  // Each pixel is set one by one: black where the matrix bit is set, white elsewhere, both fully
  // opaque.
  for (x in 0 until size) for (y in 0 until size) bmp.setPixel(x, y, if (m[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
  return bmp
}

// ── Misc ────────────────────────────────────────────────────
fun isReservedTableName(n: String) = n.lowercase().replace(Regex("[^a-z]"), "") in setOf("walkin", "online")
/**
 * This set is live over tableMeta at the time it is read; tables without meta are not included.
 */
val Store.sharedNames get() = tableMeta.filterValues { it.shared }.keys

/**
 * Whole numbers print without decimals and others with two: 2.0 gives "2", 1.5 gives "1.50".
 */
fun fmtQty(v: Double) = if (v % 1.0 == 0.0) "${v.toLong()}" else "%.2f".format(Locale.US, v)
/**
 * The root locale groups digits with commas, so 1234.5 prints as "1,234.5".
 */
fun money(v: Number) = "" + java.text.NumberFormat.getInstance(java.util.Locale("", "")).format(v)

// silent refresh of items
fun Store.refreshItems() = bg {
  // Failures are ignored here, so the current items stay as they are.
  try {
    // Only active items are fetched, in id order, and the local list is replaced all at once.
    val r = JSONArray(Supa.req("GET", "menu_items?active=eq.true&order=id"))
    val list = (0 until r.length()).map { parseItem(r.getJSONObject(it)) }
    ui { items.clear(); items.addAll(list) }
  } catch (_: Exception) {}
}
fun Store.cancelOrder(no: Int) {
  // The order is found by its number, and unknown numbers are ignored.
  val i = orders.indexOfFirst { it.no == no }; if (i < 0) return
  val id = orders[i].id; val prev = orders[i]
  // The UI shows Cancelled before the server answers; if the request fails, prev is put back.
  orders[i] = prev.copy(status = "Cancelled") // instant UI
  // The index is looked up again on failure because the list may have changed meanwhile. Items are
  // refreshed after success because cancelling can change stock.
  bg { try { Supa.req("PATCH", "orders?id=eq.$id", JSONObject().put("status", "Cancelled").toString(), "return=minimal"); refreshItems() } catch (e: Exception) { ui { val j = orders.indexOfFirst { it.no == no }; if (j >= 0) orders[j] = prev }; fail(e) } }
}
fun Store.updateOrderPaymentStatus(id: Long, s: String) = bg {
  // refreshOrders runs only after the update succeeds.
  try { Supa.req("PATCH", "orders?id=eq.$id", JSONObject().put("payment_status", s).toString(), "return=minimal"); refreshOrders() } catch (e: Exception) { fail(e) }
}
fun Store.setOrderDiscount(o: Order, type: String, value: Double) = bg {
  try {
    Supa.req("POST", "rpc/set_order_discount", JSONObject().put("p_order", o.id).put("p_type", type).put("p_value", value).toString())
    // After the RPC, the single order is fetched again with its lines, so the total reflects the
    // discount the server applied. An empty result makes first() throw, which goes to fail.
    val q = parseOrders(Supa.req("GET", "orders?id=eq.${o.id}&select=*,order_lines(*)&order_lines.order=id")).first()
    ui { val i = orders.indexOfFirst { it.id == q.id }; if (i >= 0) orders[i] = q }
  } catch (e: Exception) { fail(e) }
}
/**
 * Either delta or set may be given; the server decides how to apply them.
 */
fun Store.adjustStock(item: MenuItem, delta: Double?, set: Double?) = bg {
  try {
    val arg = JSONObject()
    if (delta != null) arg.put("p_delta", delta)
    if (set != null) arg.put("p_set", set)
    arg.put("p_item", item.id)
    // If the RPC returns something that is not a number, the item keeps its current stock.
    val r = Supa.req("POST", "rpc/adjust_stock", arg.toString()).trim().toDoubleOrNull() ?: item.stock
    ui { val i = items.indexOfFirst { it.id == item.id }; if (i >= 0) items[i] = items[i].copy(stock = r) }
  } catch (e: Exception) { fail(e) }
}
fun Store.loadStats(fromMs: Long) = bg {
  try {
    ui { statsLoading = true }
    // fromMs is sent as a UTC timestamp, so the same instant is queried whatever the device time
    // zone.
    val iso = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
      .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date(fromMs))
    // Only Completed and Cancelled orders are loaded, oldest first, up to 5000.
    val r = parseOrders(Supa.req("GET", "orders?status=in.(Completed,Cancelled)&created_at=gte.$iso&order=created_at.asc&limit=5000&select=*,order_lines(*)&order_lines.order=id"))
    ui { statsOrders = r; statsLoading = false }
  } catch (e: Exception) { ui { statsLoading = false }; fail(e) }
}

// ── Online-order alerts ─────────────────────────────────────
fun Store.notifyNewOrders(od: List<Order>) {
  // An order counts as new when its number is above seenMax, it is not already in orders and it is
  // still Pending; this list must be built before seenMax moves.
  val newOnes = od.filter { it.no > seenMax && orders.none { cur -> cur.id == it.id } && it.status == "Pending" }
  // seenMax moves to the highest number in od even when none of those orders were new, so they
  // will not alert later.
  seenMax = maxOf(seenMax, od.maxOfOrNull { it.no } ?: 0)
  // Notifications appear only when notify is "1", and at most three per call.
  if (get("notify") == "1") newOnes.take(3).forEach { o -> Notifier.show(app, o.no, "New order #${o.no}", o.table + (if (o.qr) " · QR" else "") + " · ₹" + money(o.total)) }
}
