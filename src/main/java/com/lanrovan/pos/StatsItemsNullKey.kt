/*
 * Key function that returns null for every item it gets.
 */
package com.lanrovan.pos

object StatsItemsNullKey : (Any?) -> Nothing? { override fun invoke(o: Any?): Nothing? = null }
