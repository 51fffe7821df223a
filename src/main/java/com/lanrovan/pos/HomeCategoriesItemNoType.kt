/*
 * A content-type lambda that returns null for any item it is given.
 */
package com.lanrovan.pos

object HomeCategoriesItemNoType : (Any?) -> Nothing? {
override fun invoke(item: Any?): Nothing? = null
}
