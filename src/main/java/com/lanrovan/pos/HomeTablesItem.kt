/*
 * Draws one table tile in a lazy list: an icon box above the table name, made clickable through
 * SetTableAction, which is built from the cart state, this tile's active flag and its name. The
 * colours come from two flags that are read again on each composition: the tile is active when
 * cs.table equals its name, and it has an order when st.openOrderFor returns a non-null value.
 */
package com.lanrovan.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TableRestaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class HomeTablesItem(private val items: List<String>, private val cs: CartState, private val st: Store) {
@Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
                                    val t = items[index]
                                    // Active takes precedence over hasOrder in every colour choice
                                    // below.
                                    val act = cs.table == t
                                    val hasOrder = st.openOrderFor(t) != null
                                    Column(Modifier.clickable(onClick = SetTableAction(cs, act, t)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                            // Example: an inactive table with an open order keeps
                                            // the plain dark fill but takes the open-order border
                                            // colour, which the icon tint below also uses; a table
                                            // with neither flag gets the grey border.
                                            Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(if (act) red else Color(0xFF26262A)).border(1.dp, if (act) red else if (hasOrder) Color(0xFFF59E0B) else Color(0xFF3A3A40), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                                                Icon(Icons.Outlined.TableRestaurant, null, Modifier.size(20.dp), tint = if (act) Color.White else if (hasOrder) Color(0xFFF59E0B) else Color(0xFFA6A6AE))
                                            }
                                            // The label follows only the active flag and ignores
                                            // hasOrder, and it is cut to a single line.
                                            Text(t, color = if (act) Color.White else Color(0xFFA6A6AE), fontSize = 10.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                                    }
                            }
}
