/*
 * Supplies fixed composable slot content for buttons, dialog titles and icons as top-level
 * lambdas, so callers pass one stored value instead of writing the same content inline each time.
 * Values typed RowScope.() -> Unit match Material3 button content slots, which lay their children
 * out in a row; the plain () -> Unit values fit icon and title slots. None takes parameters or
 * reads state, so each always draws the same text or icon.
 */
package com.lanrovan.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Passing null as the content description leaves the icon without a spoken label, so its meaning
 * must come from nearby text.
 */
internal val greenCheckIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Check, null, tint = green)
    }

/**
 * Sets red colour and semi-bold weight itself rather than taking the button's content colour.
 */
internal val qrLabel: @Composable RowScope.() -> Unit = { Text("QR", color = red, fontWeight = FontWeight.SemiBold) }

/**
 * Edit and delete icons both use 19.dp, below Material's 24.dp icon default; keep the sizes
 * matched so row actions line up.
 */
internal val editIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Edit, null, Modifier.size(19.dp), tint = muted) }

internal val deleteIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Delete, null, Modifier.size(19.dp), tint = red) }

/**
 * With no colour given, this text takes the content colour of the enclosing button.
 */
internal val addButtonLabel: @Composable RowScope.() -> Unit = { Text("Add") }

internal val printQrButtonLabel: @Composable RowScope.() -> Unit = { Text("Print QR") }

/**
 * Passing onBg overrides whatever content colour the surrounding button would supply.
 */
internal val closeTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Close", color = onBg)
    }

/**
 * Same content as the UPI and settings save labels, but a separate value, so changing one leaves
 * the others alone.
 */
internal val gstSaveButtonLabel: @Composable RowScope.() -> Unit = { Text("Save") }

internal val gstCancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = onBg) }

/**
 * Dialog titles share 17.sp semi-bold text; change them together to keep dialogs consistent.
 */
internal val gstRegistrationTitle: @Composable () -> Unit = {
                Text("GST registration", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }

internal val upiSaveButtonLabel: @Composable RowScope.() -> Unit = { Text("Save") }

internal val upiCancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = onBg) }

internal val upiPaymentTitle: @Composable () -> Unit = {
                Text("UPI payment", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }

internal val settingsSaveButtonLabel: @Composable RowScope.() -> Unit = { Text("Save") }

internal val settingsCancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = onBg) }

internal val doneButtonLabel: @Composable RowScope.() -> Unit = { Text("Done", color = onBg) }

internal val autoPrintTitle: @Composable () -> Unit = {
                            Text("Auto-print after placing an order", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        }

internal val upgradeButtonLabel: @Composable RowScope.() -> Unit = { Text("Upgrade") }

internal val upgradeCloseButtonLabel: @Composable RowScope.() -> Unit = { Text("Close", color = onBg) }

/**
 * Draws the same icon as deleteIcon.
 */
internal val rowDeleteIcon: @Composable () -> Unit = {
                                    Icon(Icons.Outlined.Delete, null, Modifier.size(19.dp), tint = red)
                                }

internal val changePasswordTitle: @Composable () -> Unit = {
            Text("Change password", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

internal val updateButtonLabel: @Composable RowScope.() -> Unit = { Text("Update") }

internal val changePasswordCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = onBg) }

internal val resetDataTitle: @Composable () -> Unit = { Text("Reset all data?", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }

internal val eraseButtonLabel: @Composable RowScope.() -> Unit = { Text("Erase everything") }

internal val resetCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = onBg) }

internal val pairNewLabel: @Composable RowScope.() -> Unit = { Text("Pair new", color = onBg) }

internal val refreshLabel: @Composable RowScope.() -> Unit = { Text("Refresh", color = onBg) }

/**
 * Takes the button's content colour, like the other labels without onBg.
 */
internal val testButtonLabel: @Composable RowScope.() -> Unit = { Text("Test") }
