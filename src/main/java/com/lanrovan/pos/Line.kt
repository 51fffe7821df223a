/*
 * Immutable order line: item id, name, price, quantity and an optional variant label.
 */
package com.lanrovan.pos

data class Line(val id:Int,val name:String,val price:Int,val qty:Int,val variant:String="")
