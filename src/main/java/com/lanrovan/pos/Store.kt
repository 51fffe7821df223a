/*
 * Holds the restaurant's data as Compose state and keeps it in step with the server through Supa
 * requests. Network work runs on the single worker through bg, and its results are applied on the
 * main thread through ui. loadAll fills everything after sign-in or session restore and moves
 * state to "in"; refreshOrders, saveItem, deleteItem, placeOrder and setStatus then update single
 * parts. Settings are read through get, which layers cfg over defaults, and written through put,
 * which sends each key to local preferences or the restaurant row.
 */
package com.lanrovan.pos

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

fun Context.toast(msg: String) {
    if (Demo.on) return // no toasts in demo mode
    Handler(Looper.getMainLooper()).post { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }
}

// One background worker, so the app's requests reach the server in the order they were made.
private val worker = Executors.newSingleThreadExecutor()

/** Runs a block off the main thread (network, printing). */
fun bg(block: () -> Unit) { worker.execute(block) }

/** Posts a block to the main looper (Compose state changes). */
fun ui(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

/**
 * With demo true the constructor neither reads preferences nor contacts the server; app is the
 * application context, so the Store does not keep the passed context.
 */
class Store(ctx: Context, demo: Boolean = false) {
    val app = ctx.applicationContext
    private val sp by lazy { app.getSharedPreferences("lanrovan_local", Context.MODE_PRIVATE) }

    // data (Compose state lists so the UI recomposes on change)
    val items = mutableStateListOf<MenuItem>()
    val orders = mutableStateListOf<Order>()
    val tables = mutableStateListOf<String>()
    val categories = mutableStateListOf<String>()
    val staff = mutableStateListOf<Staff>()
    val tableMeta = mutableStateMapOf<String, TableMeta>()
    val limits = mutableStateMapOf<String, Int>()   // plan ceilings
    var plan by mutableStateOf("free")
    var qrOrdering by mutableStateOf(false)
    var statsOrders by mutableStateOf<List<Order>>(emptyList())
    var statsLoading by mutableStateOf(false)
    /**
     * Stays -1 until loadAll runs, then holds the highest loaded order number, or 0 when there are
     * no orders.
     */
    var seenMax = -1
    var role by mutableStateOf("owner")
    val cfg = mutableStateMapOf<String, String>()
    var state by mutableStateOf("boot")        // boot | out | in
    /**
     * Set by loadAll; put and saveItem build their paths and bodies from it, so they need a
     * completed loadAll.
     */
    var rid = ""

    // ── Config ───────────────────────────────────────────────
    private val localKeys = setOf("autoKot", "printerMac", "printerName", "theme", "paper",
        "notify", "print_logo", "print_qr", "walkin_confirm", "autoPrint")
    private val remoteKeys = setOf("name", "tagline", "address", "gstin", "phone", "email",
        "sgst", "cgst", "footer", "upi", "upi_name", "logo_url", "bill_header", "service_on", "service_pct", "discount_on", "discount_pct", "gst_enabled", "delivery_on", "delivery_charge")
    /**
     * Used by get only when a key is absent from cfg; an empty string stored in cfg takes priority
     * over these.
     */
    private val defaults = mapOf("autoKot" to "0", "print_logo" to "1", "print_qr" to "1", "walkin_confirm" to "1", "notify" to "0", "gst_enabled" to "true", "paper" to "58", "theme" to "system", "autoPrint" to "",
        "service_on" to "false", "service_pct" to "5", "discount_on" to "false", "discount_pct" to "0",
        "delivery_on" to "false", "delivery_charge" to "0",
        "sgst" to "2.5", "cgst" to "2.5", "footer" to "Thank you for Shopping with us")

    /**
     * Lookup goes cfg, then defaults, then empty text: with nothing stored, get("paper") gives
     * "58" and get("name") gives "".
     */
    operator fun get(k: String) = cfg[k] ?: defaults[k] ?: ""
    private fun rate(k: String) = get(k).toDoubleOrNull() ?: 0.0

    /**
     * Local keys are copied into cfg before any server load, and loadAll's putAll only adds remote
     * keys beside them. With a saved session, the refresh and full load run on the worker; a
     * failure there, or having no session, sets state to "out".
     */
    init {
        if (!demo) {
            for (k in localKeys) sp.getString(k, null)?.let { cfg[k] = it }
            Supa.init(app)
            if (Supa.hasSession()) bg {
                try { Supa.refreshSession(); loadAll() } catch (e: Exception) { ui { state = "out" } }
            } else state = "out"
        }
    }

    // ── Errors ───────────────────────────────────────────────
    fun fail(e: Exception) { app.toast(friendly(e)) }
    fun say(m: String) { app.toast(m) }

    /**
     * A missing order_lines array gives an order with no lines, and absent optional columns fall
     * back to 0, empty text or "none"; a missing required column such as no or status throws
     * JSONException.
     */
    fun parseOrders(t: String): List<Order> {
        val arr = JSONArray(t)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val lines = o.optJSONArray("order_lines") ?: JSONArray()
            Order(
                no = o.getInt("no"), table = o.getString("table_name"),
                time = parseTimestamp(o.getString("created_at")),
                lines = (0 until lines.length()).map { j ->
                    val l = lines.getJSONObject(j)
                    Line(l.optInt("item_id"), l.getString("name"), l.getInt("price"), l.getInt("qty"))
                },
                status = o.getString("status"), id = o.getLong("id"),
                svc = o.optInt("service_charge"), disc = o.optInt("discount"),
                sgst = o.optDouble("sgst", 0.0), cgst = o.optDouble("cgst", 0.0),
                note = o.optString("note"), qr = o.optString("source") == "qr",
                discType = o.optString("discount_type", "none"), discValue = o.optDouble("discount_value", 0.0),
                delivery = o.optInt("delivery_charge")
            )
        }
    }

    /**
     * Reads only the first 19 characters as UTC, so fractional seconds and any zone suffix after
     * them are dropped.
     */
    private fun parseTimestamp(s: String): Long {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.parse(s.take(19))?.time ?: 0L
    }

    /**
     * Asks for the 500 highest order numbers, newest first, then reverses them: with orders 1 to
     * 600 on the server the list runs from 101 up to 600.
     */
    private fun fetchOrders(): List<Order> =
        parseOrders(Supa.req("GET", "orders?select=*,order_lines(*)&order=no.desc&limit=500&order_lines.order=id")).reversed()

    /**
     * A quantity of "2.0" becomes "2"; missing variations give an empty list, and stock and
     * low_stock default to 0.0 and 5.0.
     */
    fun parseItem(m: JSONObject): MenuItem {
        val vars = m.optJSONArray("variations") ?: JSONArray()
        return MenuItem(m.getInt("id"), m.getString("name"), m.optString("description"),
            m.optString("category"), m.getInt("price"), m.getBoolean("veg"),
            m.optString("quantity", "1").removeSuffix(".0"), m.optString("unit", "pcs"),
            m.optBoolean("hidden"), m.optBoolean("out_of_stock"), m.optString("image_url"),
            (0 until vars.length()).map { j -> val v = vars.getJSONObject(j); Variation(v.getString("name"), v.getInt("price")) },
            // Stock fields: track_stock/stock/low_stock.
            m.optBoolean("track_stock"), m.optDouble("stock", 0.0), m.optDouble("low_stock", 5.0))
    }

    /**
     * Every request runs on the calling thread, so call it from bg; any request or parse error
     * throws before ui is posted and leaves current state as it was. All results are then applied
     * in one main-thread post, with state set to "in" last.
     */
    fun loadAll() {
        val r = JSONArray(Supa.req("GET", "restaurants?select=*")).getJSONObject(0)
        // Null columns become "", which get returns instead of the default: a null service_pct
        // reads as "" and rate gives 0.0.
        val newCfg = remoteKeys.associateWith { k -> if (r.isNull(k)) "" else r[k].toString() }
        val tablesArr = JSONArray(Supa.req("GET", "dining_tables?select=name,shared,qr_token&order=id"))
        val newTables = (0 until tablesArr.length()).map { i ->
            val o = tablesArr.getJSONObject(i); o.getString("name") to TableMeta(o.getBoolean("shared"), o.getString("qr_token"))
        }
        val catsArr = JSONArray(Supa.req("GET", "categories?select=name&order=id"))
        val newCats = (0 until catsArr.length()).map { catsArr.getJSONObject(it).getString("name") }
        // The RPC returns a JSON string, so its quotes are trimmed: "\"owner\"" becomes owner.
        val newRole = Supa.req("POST", "rpc/my_role", "{}").trim().trim('"')
        // Only the owner role fetches staff; any other role gets an empty list.
        val newStaff = if (newRole == "owner") {
            val a = JSONArray(Supa.req("GET", "staff?select=*&order=id"))
            (0 until a.length()).map { i -> val o = a.getJSONObject(i); Staff(o.getLong("id"), o.getString("email"), o.getString("role")) }
        } else emptyList()
        // Subscription plan and its ceilings; null ceilings are left out.
        val newPlan = r.optString("plan", "free")
        // With no matching plan row pl is null, which leaves limits empty and qrOrdering false.
        val pl = JSONArray(Supa.req("GET", "plans?plan=eq.$newPlan")).optJSONObject(0)
        val newLimits = LinkedHashMap<String, Int>()
        for (k in listOf("max_tables", "max_staff", "max_items", "max_categories", "monthly_orders"))
            if (pl != null && !pl.isNull(k)) newLimits[k] = pl.getInt(k)
        val newQr = pl?.optBoolean("qr_ordering") ?: false
        // Only active rows load, so items hidden by deleteItem stay gone after a reload.
        val itemsArr = JSONArray(Supa.req("GET", "menu_items?active=eq.true&order=id"))
        val newItems = (0 until itemsArr.length()).map { parseItem(itemsArr.getJSONObject(it)) }
        val newOrders = fetchOrders()
        ui {
            rid = r.getString("id"); role = newRole
            cfg.putAll(newCfg); plan = newPlan; qrOrdering = newQr
            tables.clear(); tables.addAll(newTables.map { it.first })
            tableMeta.clear(); tableMeta.putAll(newTables)
            limits.clear(); limits.putAll(newLimits)
            categories.clear(); categories.addAll(newCats)
            staff.clear(); staff.addAll(newStaff)
            items.clear(); items.addAll(newItems)
            orders.clear(); orders.addAll(newOrders)
            seenMax = newOrders.maxOfOrNull { it.no } ?: 0; state = "in"
        }
    }

    /**
     * Signs in or up and then runs loadAll on the worker, sending errors to onErr on the main
     * thread. When signUp returns false, the confirmation text goes to onErr and nothing is
     * loaded.
     */
    fun auth(email: String, pass: String, signup: Boolean, meta: Map<String, String>, onErr: (String) -> Unit) {
        bg {
            try {
                if (signup) { if (!Supa.signUp(email, pass, meta)) { ui { onErr("Account created. Check your email to confirm, then sign in.") }; return@bg } }
                else Supa.signIn(email, pass)
                loadAll()
            } catch (e: Exception) { ui { onErr(friendly(e)) } }
        }
    }

    /**
     * Only items, orders and tables are cleared; cfg, staff, categories and the other fields keep
     * their values until the next loadAll.
     */
    fun signOut() { Supa.signOut(); items.clear(); orders.clear(); tables.clear(); state = "out" }

    // ── Orders ───────────────────────────────────────────────
    fun refreshOrders() {
        if (state != "in") return
        bg {
            try {
                val list = fetchOrders()
                // notifyNewOrders runs before the list is replaced, so orders still holds the
                // previous list while it runs.
                ui { notifyNewOrders(list); orders.clear(); orders.addAll(list) }
            } catch (_: Exception) {
                // Ignored; the current list stays.
            }
        }
    }

    // ── Settings ─────────────────────────────────────────────
    fun put(k: String, v: String) {
        // cfg changes at once, before any save finishes; a key in neither set is kept only in
        // memory.
        cfg[k] = v
        when (k) {
            in localKeys -> if (!Demo.on) sp.edit().putString(k, v).apply()
            in remoteKeys -> bg {
                try {
                    // Text is converted to the column's type: "40.5" for delivery_charge sends 40,
                    // "abc" for sgst sends 0.0, and a flag is true only for exactly "true".
                    val value: Any = when (k) {
                        "delivery_charge" -> v.toDoubleOrNull()?.toInt() ?: 0
                        "sgst", "cgst", "service_pct", "discount_pct" -> v.toDoubleOrNull() ?: 0.0
                        "service_on", "discount_on", "gst_enabled", "delivery_on" -> v == "true"
                        else -> v
                    }
                    // A failed PATCH only shows a toast; cfg keeps the new value.
                    Supa.req("PATCH", "restaurants?id=eq.$rid",
                        JSONObject().put(k, value).toString(), "return=minimal")
                } catch (e: Exception) { fail(e) }
            }
        }
    }

    // ── Menu ─────────────────────────────────────────────────
    fun nextItemId() = 0 // server assigns

    /**
     * Id 0 means a new item, inserted and then replaced by the returned row so it carries the
     * server's id; any other id updates that row. With setStock false the list entry keeps its
     * current stock.
     */
    fun saveItem(m: MenuItem, setStock: Boolean = true) {
        bg {
            try {
                // New items count against the plan limit.
                if (m.id == 0 && limitReached("items")) return@bg
                val vars = JSONArray()
                m.variations.forEach { vars.put(JSONObject().put("name", it.name).put("price", it.price)) }
                val qty = m.quantity.toDoubleOrNull()
                val body = JSONObject().put("name", m.name).put("description", m.desc).put("category", m.cat)
                    .put("price", m.price).put("veg", m.veg).put("quantity", qty ?: 1.0)
                    .put("unit", m.unit).put("hidden", m.hidden).put("out_of_stock", m.outOfStock)
                    .put("image_url", m.image).put("variations", vars)
                    .put("track_stock", m.trackStock).put("low_stock", m.lowStock)
                // Stock is only written when setStock is set; otherwise the row's current stock is kept.
                if (setStock) body.put("stock", m.stock)
                var item = m
                if (m.id == 0) {
                    body.put("restaurant_id", rid)
                    // return=representation makes the server send the inserted row back for
                    // parseItem.
                    val saved = JSONArray(Supa.req("POST", "menu_items", body.toString(), "return=representation"))
                        .getJSONObject(0)
                    item = parseItem(saved) // server-assigned id
                    ui { items.add(item) }
                } else {
                    Supa.req("PATCH", "menu_items?id=eq.${m.id}", body.toString(), "return=minimal")
                    // An item no longer in the list is not added back.
                    ui { val i = items.indexOfFirst { it.id == m.id }
                        if (i >= 0) items[i] = if (setStock) m else m.copy(stock = items[i].stock) }
                }
            } catch (e: Exception) { fail(e) }
        }
    }

    /**
     * Sets active to false rather than removing the row; on failure the list stays unchanged.
     */
    fun deleteItem(id: Int) {
        bg {
            try {
                // Soft delete.
                Supa.req("PATCH", "menu_items?id=eq.$id", JSONObject().put("active", false).toString(), "return=minimal")
                ui { items.removeAll { it.id == id } }
            } catch (e: Exception) { fail(e) }
        }
    }

    // ── Order placement ─────────────────────────────────────────────
    fun placeOrder(table: String, lines: List<Line>, appendTo: Long?, code: String?, discType: String, discValue: Double, delivery: Boolean, note: String, done: (Order) -> Unit) {
        // Optional parameters are added only when given, and discType "none" sends no discount.
        // The full order is then fetched by the returned id and either replaces the entry with
        // that id, as when appending, or is added. done runs on the main thread only on success.
        bg {
            try {
                val pline = JSONArray().also { a -> lines.forEach { a.put(JSONObject().put("id", it.id).put("qty", it.qty).put("v", it.variant)) } }
                val params = JSONObject().put("p_table", table).put("p_lines", pline).put("p_delivery", delivery).put("p_note", note)
                if (appendTo != null) params.put("p_append_to", appendTo)
                if (code != null) params.put("p_code", code)
                if (discType != "none") params.put("p_disc_type", discType).put("p_disc_value", discValue)
                val res = JSONObject(Supa.req("POST", "rpc/place_order", params.toString()))
                val order = parseOrders(Supa.req("GET", "orders?id=eq.${res.getLong("id")}&select=*,order_lines(*)&order_lines.order=id")).first()
                ui {
                    val i = orders.indexOfFirst { it.id == order.id }
                    if (i >= 0) orders[i] = order else orders.add(order)
                    done(order)
                }
                // Re-pull items; stock may have changed on the server.
                refreshItems()
            } catch (e: Exception) { fail(e) }
        }
    }

    /**
     * Changes the list at once, then PATCHes the server and puts the previous copy back on
     * failure. The rollback looks the order up by number again, since refreshOrders may have
     * replaced the list meanwhile. An unknown number does nothing.
     */
    fun setStatus(no: Int, s: String) {
        val i = orders.indexOfFirst { it.no == no }; if (i < 0) return
        val id = orders[i].id; val prev = orders[i]; orders[i] = prev.copy(status = s)
        bg {
            try { Supa.req("PATCH", "orders?id=eq.$id", JSONObject().put("status", s).toString(), "return=minimal") }
            catch (e: Exception) { ui { val j = orders.indexOfFirst { it.no == no }; if (j >= 0) orders[j] = prev }; fail(e) }
        }
    }

    // ── Totals ──────────────────────
    fun totals(o: Order): Totals {
        // Treats the total as tax-inclusive and backs out the subtotal: total 105 with sgst and
        // cgst of 2.5 gives sub 105 / 1.05 = 100, and 2.5 for each tax.
        val total = o.total.toDouble()
        val sub = total / (1 + (o.sgst + o.cgst) / 100)
        return Totals(sub, o.sgst * sub / 100, o.cgst * sub / 100, total)
    }
}
