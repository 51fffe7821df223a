package com.lanrovan.pos

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StockTest : AppTest() {
    /**
     * Each tracked item costs 50 and alerts at 5.
     */
    private fun tracked(name: String, stock: Int) = Stub.item(token, name, 50) { put("track_stock", true).put("stock", stock).put("low_stock", 5) }.getInt("id")

    @Test fun stepperAndExactCountChangeTheStock() {
        owner(); val id = tracked("Vada", 5); launch(); tab("Stock")
        click("+"); waitFor { stockOf(id) == 6.0 }; waitText("6")
        click("−"); click("−"); waitFor { stockOf(id) == 4.0 }; waitText("4")
        click("Vada"); setField("4", "12"); dialogClick("Save")
        waitFor { stockOf(id) == 12.0 }; waitText("12")
        // A fractional count of 2.5 is stored as it is.
        click("Vada"); setField("12", "2.5"); dialogClick("Save"); waitFor { stockOf(id) == 2.5 }
        val locale = Locale.getDefault(); Locale.setDefault(Locale.GERMANY)   // a comma-decimal language
        // Saving the dialog unedited must leave 2.5 unchanged; finally restores the old locale so
        // later tests are unaffected.
        try { click("Vada"); dialogClick("Save"); waitGone("Set stock · Vada") } finally { Locale.setDefault(locale) }
        assertEquals(2.5, stockOf(id), 0.0)
    }

    @Test fun filtersShowLowAndOutRows() {
        owner(); tracked("Plenty", 10); tracked("AtAlert", 5); tracked("Gone", 0); Stub.item(token, "Untracked", 20)
        launch(); tab("Stock")
        fun shown() = listOf("Plenty", "AtAlert", "Gone", "Untracked").filter { has(it) }
        waitText("Plenty")
        // Untracked items are not listed on the Stock tab at all.
        assertEquals(listOf("Plenty", "AtAlert", "Gone"), shown())
        click("Low"); waitGone("Plenty")
        // Stock 5 equals the alert level and counts as low, as does 0.
        assertEquals(listOf("AtAlert", "Gone"), shown())
        click("Out"); waitGone("AtAlert")
        assertEquals(listOf("Gone"), shown())
        // substring = false asks for a node whose whole text is Out.
        assertTrue(has("Out", substring = false)); assertFalse(has("Untracked"))
    }
}
