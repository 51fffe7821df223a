/*
 * Immutable menu entry; defaults give a visible, in-stock, untracked item of one "pcs" unit, no
 * image or variations, lowStock 5.0.
 */
package com.lanrovan.pos

data class MenuItem(val id:Int,val name:String,val desc:String,val cat:String,val price:Int,val veg:Boolean,
                    val quantity:String="1",val unit:String="pcs",val hidden:Boolean=false,
                    val outOfStock:Boolean=false, val image:String="",
                    val variations:List<Variation> = emptyList(),
                    val trackStock:Boolean=false, val stock:Double=0.0, val lowStock:Double=5.0)
