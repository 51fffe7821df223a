package com.lanrovan.pos

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The app's client for its hosted backend: auth, REST tables, RPC functions and file storage.
 * The server's address and key are the manifest's supa_url / supa_key settings; the session is
 * kept on the device. Every call but signOut blocks, so callers run it inside bg { }.
 */
object Supa {
    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    private val json = "application/json".toMediaType()
    private lateinit var sp: SharedPreferences
    private var url = ""
    private var key = ""
    @Volatile private var access: String? = null
    @Volatile private var refresh: String? = null

    fun init(ctx: Context) {
        val meta = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA).metaData
        // The trailing slash is trimmed so "$url/$path" never has a double slash.
        url = meta.getString("supa_url", "").trimEnd('/'); key = meta.getString("supa_key", "")
        sp = ctx.getSharedPreferences("supa_session", Context.MODE_PRIVATE)
        access = sp.getString("access", null); refresh = sp.getString("refresh", null)
    }

    /**
     * The refresh token decides, since an expired access token can still be renewed through
     * refreshSession.
     */
    fun hasSession() = refresh != null

    /** The customer ordering link a table's QR sticker carries. */
    fun tableLink(token: String) = "$url/t/$token"

    /** Sends one request; an error status throws with the server's own message. */
    private fun call(method: String, path: String, body: okhttp3.RequestBody?, prefer: String? = null, auth: Boolean = true): String {
        val b = Request.Builder().url("$url/$path").header("apikey", key)
        // Before sign-in there is no access token, so the project key goes in as the bearer and
        // unauthenticated calls still carry one.
        if (auth) b.header("Authorization", "Bearer ${access ?: key}")
        if (prefer != null) b.header("Prefer", prefer)
        // OkHttp rejects a null body for POST, PUT and PATCH, so those get an empty JSON body; GET
        // and DELETE go without one.
        val rb = body ?: if (method == "GET" || method == "DELETE") null else "".toRequestBody(json)
        http.newCall(b.method(method, rb).build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // The thrown message is the response body, or "HTTP 404" style text when the body is
            // blank.
            if (!r.isSuccessful) throw Exception(text.ifBlank { "HTTP ${r.code}" })
            return text
        }
    }

    private fun keep(res: String) {
        val o = JSONObject(res)
        access = o.getString("access_token"); refresh = o.getString("refresh_token")
        // The fields are set before the asynchronous write, so the next call uses the new tokens
        // at once.
        sp.edit().putString("access", access).putString("refresh", refresh).apply()
    }

    /** REST path ("orders?...") or RPC ("rpc/place_order") under the REST endpoint. */
    fun req(method: String, path: String, body: String? = null, prefer: String? = null): String =
        call(method, "rest/v1/$path", body?.toRequestBody(json), prefer)

    /** False when the server wants the email confirmed before a session is given. */
    fun signUp(email: String, pass: String, meta: Map<String, String>): Boolean {
        val body = JSONObject().put("email", email).put("password", pass).put("data", JSONObject(meta))
        val res = call("POST", "auth/v1/signup", body.toString().toRequestBody(json), auth = false)
        if (!JSONObject(res).has("access_token")) return false
        keep(res); return true
    }

    fun signIn(email: String, pass: String) = keep(call("POST", "auth/v1/token?grant_type=password",
        JSONObject().put("email", email).put("password", pass).toString().toRequestBody(json), auth = false))

    fun refreshSession() = keep(call("POST", "auth/v1/token?grant_type=refresh_token",
        JSONObject().put("refresh_token", refresh).toString().toRequestBody(json), auth = false))

    /** Forgets the session at once; the server is told in the background. */
    fun signOut() {
        val token = access ?: return
        // The session is dropped before any network call, so sign-out works offline; the token was
        // taken above to sign the logout request, whose failure is ignored.
        access = null; refresh = null
        sp.edit().clear().apply()
        bg { runCatching { http.newCall(Request.Builder().url("$url/auth/v1/logout").header("apikey", key)
            .header("Authorization", "Bearer $token").post("".toRequestBody(json)).build()).execute().close() } }
    }

    fun changePassword(pw: String) {
        call("PUT", "auth/v1/user", JSONObject().put("password", pw).toString().toRequestBody(json))
    }

    /** Stores bytes in a storage bucket and gives back their public URL. */
    fun upload(bucket: String, path: String, bytes: ByteArray): String {
        call("POST", "storage/v1/object/$bucket/$path", bytes.toRequestBody("image/jpeg".toMediaType()))
        // The public URL is built from the same bucket and path, not read from the upload's
        // response.
        return "$url/storage/v1/object/public/$bucket/$path"
    }
}
