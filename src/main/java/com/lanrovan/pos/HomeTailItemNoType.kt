/*
 * A content-type lambda that returns null for any tail item it is given.
 */
package com.lanrovan.pos

object HomeTailItemNoType : (Any?) -> Nothing? {
override fun invoke(item: Any?): Nothing? = null
}
