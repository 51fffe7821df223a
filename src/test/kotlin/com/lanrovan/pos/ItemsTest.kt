/*
 * Menu management tests on the Items tab: creating items with variations and tracked stock,
 * editing and soft-deleting, managing categories, and the plan's item limit. Each change is
 * confirmed by polling the server.
 */
package com.lanrovan.pos

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ItemsTest : AppTest() {
    /**
     * Only active items, so soft-deleted ones drop out of the count.
     */
    private fun items() = Stub.rows(token, "menu_items?active=eq.true&order=id")
    private fun categories() = Stub.rows(token, "categories?select=name&order=id").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }

    @Test fun addAnItemWithAVariationAndTrackedStock() {
        owner(); launch(); tab("Items")
        click("+ New item")
        type("Item name", "Masala Dosa")
        type("Variation name", "Plain"); type("Variation price", "90"); dialogClick("Add variation")
        rule.onAllNodes(isToggleable())[3].performSemanticsAction(SemanticsActions.OnClick)   // Veg, Hidden, Out of stock, Track stock
        // After Track stock is switched on, the stock field shows 0, and it is replaced with 12.
        setField("0", "12")
        dialogClick("Save")
        waitFor { items().length() == 1 }
        val m = items().getJSONObject(0)
        // No base price is typed, yet the saved price is 90, the same as the only variation's
        // price.
        assertEquals(listOf("Masala Dosa", "Mains", 90, true, 12.0, "Plain"), listOf(m.getString("name"), m.getString("category"), m.getInt("price"),
            m.getBoolean("track_stock"), m.getDouble("stock"), m.getJSONArray("variations").getJSONObject(0).getString("name")))
        tab("Home"); waitText("from ₹90")
    }

    @Test fun editThePriceThenDeleteTheItem() {
        owner(); val id = Stub.item(token, "Idli", 50) { put("track_stock", true).put("stock", 10) }.getInt("id"); launch(); tab("Items")
        // The server's stock drops from 10 to 4 sold = 6, while the app still shows the item it
        // loaded.
        place("Walk-In", id to 4)          // sold on another device: the server has 6 left
        click("Idli"); setField("50", "60"); dialogClick("Save")
        waitFor { items().getJSONObject(0).getInt("price") == 60 }
        // Saving the price change must leave the server's stock at 6.
        assertEquals(6.0, stockOf(id), 0.0)
        click("Idli"); dialogClick("Delete item"); dialogClick("Delete")
        waitGone("Idli")
        waitFor { items().length() == 0 }
        // Deleting only sets active to false; the row is kept.
        assertEquals(false, Stub.rows(token, "menu_items?id=eq.$id").getJSONObject(0).getBoolean("active"))
    }

    @Test fun addRenameAndDeleteCategories() {
        owner(); Stub.item(token, "Idli", 50); launch(); tab("Items")
        click("+ New category"); type("Category name", "Drinks"); dialogClick("Add")
        waitFor { categories() == listOf("Mains", "Drinks") }; waitText("Drinks")
        click("Drinks"); click("Rename"); setField("Drinks", "Beverages"); dialogClick("Save")
        waitFor { categories() == listOf("Mains", "Beverages") }; waitText("Beverages")
        click("Delete")
        waitFor { categories() == listOf("Mains") }
        click("Mains"); click("Delete")
        // A category that still holds items cannot be deleted, and the list is left unchanged.
        waitToast("Move or delete the items in \"Mains\" first")
        assertEquals(listOf("Mains"), categories())
    }

    @Test fun thePlansItemLimitStopsANewItem() {
        // Fills the Free plan's limit of 50 items, so the 51st is refused and the count stays at
        // 50.
        owner(); repeat(50) { Stub.item(token, "Dish $it", 10) }
        launch(); tab("Items")
        click("+ New item"); type("Item name", "One more"); type("Price", "10"); dialogClick("Save")
        waitToast("The Free plan allows up to 50 menu items. Upgrade your plan to add more.")
        assertEquals(50, items().length())
    }
}
