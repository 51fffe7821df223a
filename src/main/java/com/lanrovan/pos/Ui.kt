/*
 * Shared Compose building blocks for the app's screens: theme-dependent colours, a sold-out rule
 * for menu items, and small widgets for cards, chips, quantity steppers, veg marks, text fields,
 * buttons and the screen header. Every colour except red and green is a getter that calls pick on
 * each read, so the value of AppTheme.dark at that moment decides the shade. TopBar reads
 * localOpenAccount from the composition, so the account icon appears only under an ancestor that
 * provides a non-null opener.
 */
package com.lanrovan.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Colours: each follows AppTheme.dark ──────────────────────
private fun pick(light: Long, dark: Long) = Color(if (AppTheme.dark) dark else light)
/**
 * None of these colours is stored: each read builds a fresh Color through pick, so a colour copied
 * into a local before a theme switch keeps the old shade.
 */
val bg get() = pick(0xFFF4F4F6, 0xFF0E0E10)
val onBg get() = pick(0xFF141417, 0xFFF2F2F4)
val cardBg get() = pick(0xFFFFFFFF, 0xFF1A1A1E)
/**
 * In the dark theme ink is plain black, darker than bg; TopBar draws white on it in both themes.
 */
val ink get() = pick(0xFF17171A, 0xFF000000)
/**
 * Red and green skip pick and are identical in both themes; VegDot draws with them.
 */
val red get() = Color(0xFFE23744)
val green get() = Color(0xFF16A34A)
val muted get() = pick(0xFF85858E, 0xFF8E8E96)
val subText get() = pick(0xFF55555C, 0xFFB4B4BB)
val hairline get() = pick(0xFFE6E6EA, 0xFF2A2A30)
val btnBg get() = pick(0xFF141417, 0xFFF2F2F4)
val onBtn get() = pick(0xFFFFFFFF, 0xFF141417)
val pillBg get() = pick(0xFFEDEDF0, 0xFF26262A)
val brandBlue get() = pick(0xFF2563EB, 0xFF60A5FA)

val appTypography = Typography()

/** The account opener for staff without the Setup tab; null for owners and managers. */
val localOpenAccount = compositionLocalOf<(() -> Unit)?> { null }

/**
 * An item is sold out if it is flagged by hand, or if its stock is tracked and below one unit.
 * Tracked stock 0.5 is sold out and 1.0 is not. Untracked items ignore stock entirely.
 */
fun soldOut(item: MenuItem) = item.outOfStock || (item.trackStock && item.stock < 1)

@Composable
fun WhiteCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // Clip comes before background so the fill takes the rounded shape. The border uses the same
    // shape, so its corners line up with the fill.
    Column(modifier.fillMaxWidth().clip(shape).background(cardBg).border(1.dp, hairline, shape), content = content)
}

@Composable
fun FilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Selected chips use the button colours and unselected ones the pill colours. Clickable sits
    // before padding, so the padded area is part of the tap target.
    Box(Modifier.clip(RoundedCornerShape(8.dp)).background(if (selected) btnBg else pillBg)
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text(text, color = if (selected) onBtn else subText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun QtyStepper(qty: Int, onDec: () -> Unit, onInc: () -> Unit, showQty: Boolean = true) {
    // Only the − and + labels are clickable; the count is plain text. With showQty false, only the
    // two buttons show. The caller owns qty and decides in onInc and onDec whether it changes.
    Row(Modifier.clip(RoundedCornerShape(8.dp)).background(btnBg), verticalAlignment = Alignment.CenterVertically) {
        Text("−", Modifier.clickable(onClick = onDec).padding(horizontal = 10.dp, vertical = 4.dp), color = onBtn, fontWeight = FontWeight.Bold)
        if (showQty) Text("$qty", color = onBtn, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text("+", Modifier.clickable(onClick = onInc).padding(horizontal = 10.dp, vertical = 4.dp), color = onBtn, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun VegDot(veg: Boolean) {
    val c = if (veg) green else red
    // A rounded square outline with a filled dot at its centre, both green for veg and red
    // otherwise.
    Box(Modifier.size(14.dp).border(1.5.dp, c, RoundedCornerShape(3.dp)), contentAlignment = Alignment.Center) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(c))
    }
}

@Composable
fun AppField(value: String, onChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier,
             keyboardType: KeyboardType = KeyboardType.Text, isPassword: Boolean = false,
             trailing: (@Composable () -> Unit)? = null) {
    // The field is always a single line. The UI tests find a field by its placeholder text, so
    // changing a placeholder breaks their lookups.
    OutlinedTextField(value, onChange, modifier.fillMaxWidth(), singleLine = true,
        placeholder = { Text(placeholder, color = muted, fontSize = 14.sp) }, trailingIcon = trailing,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType), shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = onBg, unfocusedBorderColor = hairline,
            focusedTextColor = onBg, unfocusedTextColor = onBg))
}

@Composable
fun BigButton(text: String, onClick: () -> Unit) {
    // Full width and 50 dp tall, in the same inverted colours as a selected FilterChip and the
    // QtyStepper.
    Button(onClick, Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = btnBg, contentColor = onBtn)) {
        Text(text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
    }
}

/** Screen header: icon and title, the screen's own actions, then the account opener where given. */
@Composable
fun TopBar(title: String, icon: ImageVector, actions: @Composable RowScope.() -> Unit = {}) {
    // Null unless an ancestor provides an opener; when one is provided, the account icon comes
    // after the screen's own actions.
    val openAccount = localOpenAccount.current
    Row(Modifier.fillMaxWidth().background(ink).statusBarsPadding().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = Color.White)
        Spacer(Modifier.width(10.dp))
        // Weight 1f makes the title fill the space left over, which pushes the actions and the
        // account icon to the right edge.
        Text(title, Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        actions()
        if (openAccount != null) Icon(Icons.Outlined.AccountCircle, "Account",
            Modifier.padding(start = 12.dp).size(26.dp).clickable { openAccount() }, tint = Color.White)
    }
}
