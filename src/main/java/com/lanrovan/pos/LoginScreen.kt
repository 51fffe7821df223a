/*
 * Renders a sign-in and create-account form for a restaurant app, checks the input on the device,
 * and passes the credentials and sign-up details to the caller. All form state lives in remembered
 * Compose variables, and the selected tab switches the screen between the two modes. Tapping the
 * button runs submit(), which validates the fields, sets loading, builds a metadata map only when
 * signing up, and calls onSubmit. Only the onError callback given to onSubmit clears loading, so
 * the caller must call it on failure or the form stays locked.
 */
package com.lanrovan.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Matches a 15-character GSTIN: two digits, five uppercase letters, four digits, a letter, a
 * character from 1-9 or A-Z, a literal Z, then a digit or letter. Lowercase input fails, so
 * callers must uppercase first, as submit does.
 */
val GSTIN_REGEX = Regex("^[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]$")

/**
 * onSubmit gets the trimmed email, the untrimmed password, the mode flag, the metadata map and an
 * error callback. Calling that callback with a message ends loading and shows the message.
 */
@Composable
fun LoginScreen(
    onSubmit: (email: String, password: String, signup: Boolean, meta: Map<String, String>, onError: (String) -> Unit) -> Unit
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var tab by remember { mutableStateOf(0) } // 0 = Sign In, 1 = Create Account
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var restaurantName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // Defaults to true, so the GSTIN field is visible when the sign-up tab first opens.
    var hasGst by remember { mutableStateOf(true) }
    var gstin by remember { mutableStateOf("") }
    // Recomputed on every recomposition, so submit() and the layout always agree on the current
    // mode.
    val signup = tab == 1

    fun submit() {
        // Ignores repeated taps while a request is pending.
        if (loading) return
        val g = gstin.trim().uppercase()
        // The first failing rule wins. With a blank email and a short password, only the email
        // message appears. The restaurant and GST rules apply only when signing up, so sign-in
        // ignores those fields even if they hold invalid text.
        error = when {
            // The only check is a non-blank value containing "@", so "a@" passes.
            email.isBlank() || !email.contains("@") -> "Enter a valid email address."
            // Counts the raw characters, so six spaces pass.
            password.length < 6 -> "Password must be at least 6 characters."
            signup && restaurantName.isBlank() -> "Enter your restaurant name."
            // Uses the trimmed, uppercased g. When hasGst is off, any typed GSTIN is not checked.
            signup && hasGst && !GSTIN_REGEX.matches(g) -> "Enter a valid 15-character GSTIN, or switch off \"I have GST\"."
            else -> ""
        }
        if (error.isNotEmpty()) return
        // Set before calling onSubmit, and nothing in this screen resets it except the onError
        // callback.
        loading = true
        // Every value is a string: has_gst is "true" or "false", and gstin is empty when hasGst is
        // off, even if text was typed earlier. Sign-in sends an empty map.
        val meta = if (signup) mapOf(
            "restaurant_name" to restaurantName.trim(),
            "phone" to phone.trim(),
            "has_gst" to hasGst.toString(),
            "gstin" to if (hasGst) g else ""
        ) else emptyMap()
        // The email is trimmed but the password is not, so leading or trailing spaces stay part of
        // the password.
        onSubmit(email.trim(), password, signup, meta) { loading = false; error = it }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState())
            .statusBarsPadding().navigationBarsPadding().imePadding().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(20.dp))
        Box(
            modifier = Modifier.size(60.dp).clip(RoundedCornerShape(16.dp)).background(ink),
            contentAlignment = Alignment.Center
        ) { Text("Q", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black) }
        Text("QR Cafe", modifier = Modifier.padding(top = 12.dp), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Restaurant management made simple", color = muted, fontSize = 12.sp)
        Spacer(Modifier.height(20.dp))
        WhiteCard {
            Column(modifier = Modifier.padding(18.dp), horizontalAlignment = Alignment.Start) {
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bg).padding(3.dp)
                ) {
                    // The list index is stored directly in tab, so the label order must stay Sign
                    // In then Create Account. A click clears the error but keeps every entered
                    // field.
                    listOf("Sign In", "Create Account").forEachIndexed { i, t ->
                        Text(
                            t,
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                                .background(if (tab == i) cardBg else Color.Transparent)
                                .clickable { tab = i; error = "" }.padding(vertical = 10.dp),
                            color = if (tab == i) onBg else muted,
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                Text(if (signup) "Create your restaurant" else "Welcome back", modifier = Modifier.padding(top = 16.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (signup) "Set up your account in a minute." else "Sign in to access your restaurant dashboard.",
                    color = muted, fontSize = 12.sp
                )
                Spacer(Modifier.height(14.dp))

                if (signup) {
                    Text("Restaurant name", color = subText, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    AppField(restaurantName, { restaurantName = it }, "e.g. Spice Garden")
                    Spacer(Modifier.height(8.dp))
                    Text("Phone (optional)", color = subText, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    // Keeps only digits and '+', so "98-765 43210" becomes "9876543210". The
                    // length is not limited here, and submit never validates the phone.
                    AppField(phone, { phone = it.filter { c -> c.isDigit() || c == '+' } }, "10-digit mobile number", keyboardType = KeyboardType.Phone)
                    Spacer(Modifier.height(8.dp))
                }

                Text("Email", color = subText, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                AppField(email, { email = it }, "you@example.com", keyboardType = KeyboardType.Email)
                Spacer(Modifier.height(8.dp))
                Text("Password", color = subText, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                AppField(
                    password, { password = it }, "At least 6 characters",
                    isPassword = !showPassword,
                    trailing = {
                        Text(
                            if (showPassword) "Hide" else "Show",
                            modifier = Modifier.clickable { showPassword = !showPassword },
                            color = subText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                )

                if (signup) {
                    Row(
                        modifier = Modifier.padding(top = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("I have a GST number", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            Text("GST lines appear on menu and bills only if you're registered.", color = muted, fontSize = 11.sp)
                        }
                        // Turning the switch off hides the GSTIN field but keeps its text. submit
                        // then sends an empty gstin.
                        Switch(checked = hasGst, onCheckedChange = { hasGst = it }, colors = SwitchDefaults.colors(checkedTrackColor = green))
                    }
                    if (hasGst) {
                        Text("GSTIN", modifier = Modifier.padding(top = 8.dp), color = subText, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        // Uppercases and cuts to 15 characters on each edit, so a pasted
                        // 17-character value keeps its first 15. Inner spaces stay, and the trim
                        // in submit removes only spaces at the ends.
                        AppField(gstin, { gstin = it.uppercase().take(15) }, "15-character GSTIN")
                    }
                }

                Spacer(Modifier.height(14.dp))
                // An empty string means no error, and every successful validation resets error to
                // empty.
                if (error.isNotEmpty()) Text(error, color = red, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
                // The label shows "Please wait..." while loading, and the guard in submit makes
                // taps do nothing during that time.
                BigButton(
                    if (loading) "Please wait..." else if (signup) "Create Account" else "Sign In"
                ) { submit() }
            }
        }
    }
}
