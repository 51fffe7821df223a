/*
 * Supplies a MenuItem key function that returns null for every item.
 */
package com.lanrovan.pos

object HomeScreenItemsKeyDefault : (MenuItem) -> Nothing? {
    override fun invoke(item: MenuItem): Nothing? {
        return null
    }
}
