/*
 * Order-taking tests on the Home screen: adding items and variations, choosing a table, stock
 * limits, appending to an open order, customer codes and discounts, each checked against the
 * orders stored on the server.
 */
package com.lanrovan.pos

import android.content.res.Configuration
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class HomeTest : AppTest() {
    private fun menu(): Pair<Int, Int> {
        owner(); table("T1")
        val paneer = Stub.item(token, "Paneer Tikka", 200).getInt("id")
        // Lassi has price 0 and two variations, Sweet at 60 and Salt at 50, so adding it opens the
        // variation picker.
        val lassi = Stub.item(token, "Lassi", 0) { put("variations", JSONArray().put(JSONObject().put("name", "Sweet").put("price", 60)).put(JSONObject().put("name", "Salt").put("price", 50))) }.getInt("id")
        return paneer to lassi
    }

    /** Scrolls the menu list to the order's rows under it. */
    private fun scrollMenuTo(text: String) = rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Paneer Tikka"))).performScrollToNode(hasText(text))

    @Test fun twoItemsOneWithAVariationAtATable() {
        menu(); launch()
        click("ADD")                       // Paneer Tikka
        click("ADD")                       // Lassi: opens the variation picker
        dialogClick("ADD")                 // Sweet
        dialogClick("+")                   // Sweet x2
        dialogClick("Done")
        click("T1")
        click("Place order")
        waitToast("Order #1 placed.")
        val o = orders().getJSONObject(0); val lines = o.getJSONArray("order_lines")
        assertEquals("T1", o.getString("table_name"))
        assertEquals(setOf("Paneer Tikka" to 1, "Lassi (Sweet)" to 2), (0 until lines.length()).map { lines.getJSONObject(it).let { l -> l.getString("name") to l.getInt("qty") } }.toSet())
        // 200 for Paneer Tikka plus 2 × 60 for Sweet Lassi gives 320.
        assertEquals(320, o.getInt("total"))
    }

    @Test fun theCartStaysWhenTheScreenTurns() {
        menu(); saveSession()
        // Built with Robolectric.buildActivity instead of the scenario, so the test shuts the
        // activity down itself at the end.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup(); waitText("Home")
        click("ADD"); waitText("1 items · ₹200")
        // Switching to landscape and passing the new configuration triggers a configuration
        // change; the cart label must still read the same afterwards.
        RuntimeEnvironment.setQualifiers("+land"); screen.configurationChange(Configuration(screen.get().resources.configuration))
        waitText("1 items · ₹200")
        screen.pause().stop().destroy()
    }

    @Test fun trackedStockLimitsTheStepper() {
        owner(); Stub.item(token, "Gulab Jamun", 80) { put("track_stock", true).put("stock", 2.5) }
        Stub.item(token, "Rasmalai", 90) { put("track_stock", true).put("stock", 0.5) }
        launch()
        // With 2.5 tracked, ADD gives 1 and the first + gives 2. The second + would make 3, above
        // 2.5, so it is refused with the toast and the quantity stays 2.
        click("ADD"); click("+"); click("+")
        waitToast("Only 2.50 in stock.")
        // Rasmalai has 0.5 tracked, below one unit, so soldOut marks it "Out of stock".
        waitText("2"); waitText("Out of stock")
    }

    @Test fun aSecondOrderForABusyTableAppendsToItsOpenOrder() {
        // An order for T1 already exists, so the new one is added to it.
        val (paneer, _) = menu(); place("T1", paneer to 1)
        launch()
        click("ADD"); click("T1")
        waitText("T1 · adds to open order")
        click("Place order")
        waitToast("Added to order #1.")
        assertEquals(1, orders().length())
        assertEquals(2, orders().getJSONObject(0).getJSONArray("order_lines").length())
    }

    @Test fun aCustomersCodeBecomesAQrOrder() {
        val (paneer, _) = menu()
        // The owner's plan is set to pro before the customer order is made.
        Stub.call("POST", "/test/plan", JSONObject().put("email", "owner@spice.in").put("plan", "pro").toString())
        val qr = Stub.rows(token, "dining_tables?name=eq.T1").getJSONObject(0).getString("qr_token")
        val code = JSONObject(Stub.call("POST", "/test/customer_order", JSONObject().put("qr_token", qr).put("note", "less spicy")
            .put("lines", JSONArray().put(JSONObject().put("id", paneer).put("v", "").put("qty", 2))).toString())).getString("code")
        launch()
        click("Code"); type("Code", code); dialogClick("Fetch")
        // The fetched code fills the cart with 2 × 200 = 400.
        waitText("2 items · ₹400")
        click("Place order")
        waitToast("Order #1 placed.")
        val o = orders().getJSONObject(0)
        assertEquals(listOf("qr", "less spicy", 400), listOf(o.getString("source"), o.getString("note"), o.getInt("total")))
    }

    @Test fun aDiscountTypedKeyByKeyKeepsItsDecimalPoint() {
        owner(); table("T1"); Stub.item(token, "Paneer Tikka", 210)
        setRestaurant("discount_on" to true, "discount_pct" to 7.5); launch()   // the typed discount is the maximum
        click("ADD"); click("T1")
        scrollMenuTo("% off")
        click("% off")
        // Typing "7." first checks that the field keeps the trailing point while it is typed; it
        // is then replaced with "7.5".
        type("Discount", "7."); setField("7.", "7.5")
        // Leaving Home and coming back checks that the typed discount survives the switch.
        tab("Orders"); tab("Home"); waitText("Paneer Tikka")
        scrollMenuTo("7.5")
        click("Place order")
        waitToast("Order #1 placed.")
        val o = orders().getJSONObject(0)
        // 7.5% of 210 is 15.75, which is stored as 16.
        assertEquals(listOf("percent", 7.5, 16), listOf(o.getString("discount_type"), o.getDouble("discount_value"), o.getInt("discount")))
    }

    @Test fun aDiscountLeftInTheCartIsNotSentOnceDiscountsAreOff() {
        owner(); table("T1"); Stub.item(token, "Paneer Tikka", 200)
        setRestaurant("discount_on" to true, "discount_pct" to 20); launch()
        click("ADD"); click("T1")
        scrollMenuTo("% off")
        click("% off"); type("Discount", "10")
        tab("Setup"); rule.onAllNodes(isToggleable() and hasAnySibling(hasText("Discounts")))[1].performSemanticsAction(SemanticsActions.OnClick)   // Service charge, Discounts, Delivery
        // Waits until the server shows discounts off before placing the order, so the cart's 10%
        // must be dropped.
        waitFor { !Stub.rows(token, "restaurants?select=*").getJSONObject(0).getBoolean("discount_on") }
        tab("Home"); click("Place order")
        waitToast("Order #1 placed.")
        val o = orders().getJSONObject(0)
        assertEquals(listOf("none", 200), listOf(o.getString("discount_type"), o.getInt("total")))
    }

    @Test fun placingNeedsItemsAndATable() {
        menu(); launch()
        click("Place order")
        // The item check comes before the table check, and neither failure creates an order.
        waitToast("Add items to the order first.")
        click("ADD"); click("Place order")
        waitToast("Choose a table first.")
        assertEquals(0, orders().length())
    }
}
