/*
 * Base for Robolectric tests that drive MainActivity against a local HTTP server reached through
 * Stub. Stub is a singleton whose init starts the server the first time it is touched, normally
 * from resetServer before each test. owner() signs up an account and keeps its token, and launch()
 * writes a session to the app's preferences before starting the activity, so owner() must come
 * first for a signed-in launch. The other helpers find Compose nodes by text, wait up to 15
 * seconds for text, toasts or server state, and read or change server rows with the test's own
 * token.
 */
package com.lanrovan.pos

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The server stand-in (stubs/server.js), started once for the test run, spoken to over HTTP. */
object Stub {
    private const val URL = "http://127.0.0.1:54321"
    private val http = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()

    init {
        // If the reset call already succeeds, a server is running and is reused. Otherwise node
        // starts one with its output discarded, and a shutdown hook stops it when the JVM exits.
        if (runCatching { call("POST", "/test/reset", "{}") }.isFailure) {
            val p = ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            // Polls every 100 ms, at most 100 times, until the reset endpoint answers.
            for (i in 0 until 100) { Thread.sleep(100); if (runCatching { call("POST", "/test/reset", "{}") }.isSuccess) break }
        }
    }

    /**
     * Every request carries the apikey header. A token adds the bearer header and asks for the
     * written rows back, which item relies on. A null body sends none. Any non-2xx reply throws
     * with the response text as its message, and AuthTest searches that message for the error
     * code.
     */
    fun call(method: String, path: String, body: String? = null, token: String? = null): String {
        val b = Request.Builder().url(URL + path).header("apikey", "local-anon-key")
        if (token != null) b.header("Authorization", "Bearer $token").header("Prefer", "return=representation")
        val rb = body?.toRequestBody("application/json".toMediaType())
        http.newCall(b.method(method, rb).build()).execute().use { r ->
            val t = r.body!!.string()
            if (!r.isSuccessful) throw Exception(t)
            return t
        }
    }

    fun reset() = call("POST", "/test/reset", "{}")
    /**
     * Returns the parsed signup reply; owner reads access_token from it. The restaurant metadata
     * is sent as strings, has_gst included.
     */
    fun signUp(email: String, pass: String = "secret1", name: String = "Spice Garden") = JSONObject(call("POST", "/auth/v1/signup",
        JSONObject().put("email", email).put("password", pass).put("data", JSONObject(mapOf("restaurant_name" to name, "phone" to "", "has_gst" to "true", "gstin" to "29ABCDE1234F1Z5"))).toString()))
    fun rest(token: String, method: String, path: String, body: JSONObject? = null) = call(method, "/rest/v1/$path", body?.toString(), token)
    fun rows(token: String, path: String) = JSONArray(rest(token, "GET", path))
    fun rpc(token: String, fn: String, body: JSONObject) = rest(token, "POST", "rpc/$fn", body)
    /**
     * The inserted row comes back as a one-element array. extra runs after the defaults, so it can
     * add fields such as track_stock or replace price, category or veg.
     */
    fun item(token: String, name: String, price: Int, cat: String = "Mains", extra: JSONObject.() -> Unit = {}) =
        JSONArray(rest(token, "POST", "menu_items", JSONObject().put("name", name).put("price", price).put("category", cat).put("veg", true).apply(extra))).getJSONObject(0)
}

/** Drives MainActivity, as a user would, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Null until a launch, so close does nothing for tests that never started the activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Set by owner(). Every server shortcut below reads it, so owner() must run before any of
     * them.
     */
    lateinit var token: String
    private var email = ""

    @Before fun resetServer() { Stub.reset() }
    @After fun close() { scenario?.close() }

    /** An owner with a restaurant; the app starts signed in with that session, as after a restart. */
    fun owner(email: String = "owner@spice.in"): String {
        // Kept for appSession, which signs in again with this email and secret1, the password
        // signUp uses by default.
        this.email = email
        token = Stub.signUp(email).getString("access_token")
        // Every owner starts with a Mains category, which matches the default category of
        // Stub.item.
        Stub.rest(token, "POST", "categories", JSONObject().put("name", "Mains"))
        return token
    }

    fun launch(signedIn: Boolean = true) {
        // The session must be in preferences before the activity starts; waiting for "Home"
        // confirms the signed-in shell opened.
        if (signedIn) saveSession()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        if (signedIn) waitText("Home")
    }

    /** The device holds the owner's session, as after a restart. */
    fun saveSession() = ctx.getSharedPreferences("supa_session", Context.MODE_PRIVATE).edit()
        .putString("access", token).putString("refresh", appSession()).commit()

    /** A session of the app's own, so that its refresh leaves the test's token valid. */
    private fun appSession() = JSONObject(Stub.call("POST", "/auth/v1/token?grant_type=password",
        JSONObject().put("email", email).put("password", "secret1").toString())).getString("refresh_token")

    fun scenario(block: (MainActivity) -> Unit) { scenario!!.onActivity(block) }
    /**
     * Does not wait; callers follow it with waitText("Home").
     */
    fun restart() { scenario?.close(); scenario = ActivityScenario.launch(MainActivity::class.java) }

    fun has(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * On timeout, prints each root's semantics tree and the latest toast to stderr, then rethrows
     * so the failure shows what the screen held instead.
     */
    fun waitText(text: String, substring: Boolean = false) = try { rule.waitUntil(15_000) { has(text, substring) } } catch (e: Throwable) {
        val roots = rule.onAllNodes(isRoot())
        System.err.println((0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString() } + "\nTOAST " + ShadowToast.getTextOfLatestToast()); throw e }
    fun waitGone(text: String) = rule.waitUntil(15_000) { !has(text) }
    /**
     * Only the latest toast is compared, so a toast that is replaced before polling is missed. The
     * failure message adds the toast count and the server's orders, fetched under runCatching so a
     * failing fetch cannot hide the first error.
     */
    fun waitToast(text: String) = try { waitFor { ShadowToast.getTextOfLatestToast() == text } }
        catch (e: Throwable) { throw AssertionError("toast: " + ShadowToast.getTextOfLatestToast() + " shown: " + ShadowToast.shownToastCount() + " orders: " + runCatching { orders() }.getOrNull(), e) }
    /** Waits for a condition that no screen node shows, running the main looper meanwhile. */
    fun waitFor(cond: () -> Boolean) = rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); cond() }
    /**
     * i picks among nodes with the same text; for example, index 1 of "Create Account" is the
     * form's submit button.
     */
    fun node(text: String, i: Int = 0): SemanticsNodeInteraction = rule.onAllNodesWithText(text)[i]
    /**
     * Runs the node's click action directly, then waits for the UI to go idle.
     */
    fun click(text: String, i: Int = 0) { node(text, i).performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle() }
    /**
     * onNode needs exactly one match, so the placeholder must pick out a single editable field;
     * the text is appended, not replaced.
     */
    fun type(placeholder: String, text: String) { rule.onNode(hasText(placeholder) and hasSetTextAction()).performTextInput(text) }
    fun tab(label: String) = click(label)
    /** Replaces the text of the field that now shows `current`. */
    fun setField(current: String, text: String) = rule.onNode(hasText(current) and hasSetTextAction()).performTextReplacement(text)
    /** Clicks text inside the open dialog. */
    fun dialogClick(text: String, i: Int = 0) { rule.onAllNodes(hasText(text) and hasAnyAncestor(isDialog()))[i].performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle() }

    // Stand-in shortcuts
    fun table(name: String) = Stub.rest(token, "POST", "dining_tables", JSONObject().put("name", name))
    /**
     * Patches the first restaurant row the token can see, with the pairs as the JSON body.
     */
    fun setRestaurant(vararg kv: Pair<String, Any>) = Stub.rest(token, "PATCH",
        "restaurants?id=eq." + Stub.rows(token, "restaurants?select=*").getJSONObject(0).getString("id"), JSONObject(mapOf(*kv)))
    fun setLocal(vararg kv: Pair<String, String>) = ctx.getSharedPreferences("lanrovan_local", Context.MODE_PRIVATE).edit().apply { kv.forEach { putString(it.first, it.second) } }.commit()
    /**
     * Orders and their lines are both sorted by id, so index 0 is the first order placed.
     */
    fun orders() = Stub.rows(token, "orders?select=*,order_lines(*)&order=id&order_lines.order=id")
    fun stockOf(id: Int) = Stub.rows(token, "menu_items?id=eq.$id").getJSONObject(0).getDouble("stock")
    /**
     * Places an order directly on the server: each pair is an item id and a quantity, with an
     * empty variation and no delivery.
     */
    fun place(table: String, vararg lines: Pair<Int, Int>) = JSONObject(Stub.rpc(token, "place_order", JSONObject().put("p_table", table).put("p_delivery", false)
        .put("p_lines", JSONArray(lines.map { JSONObject().put("id", it.first).put("qty", it.second).put("v", "") }))))
}
