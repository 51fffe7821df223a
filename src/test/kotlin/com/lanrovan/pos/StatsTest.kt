package com.lanrovan.pos

import org.json.JSONObject
import org.junit.Test

class StatsTest : AppTest() {
    private fun complete(id: Long) {
        // Two separate PATCHes: status first, then payment.
        Stub.rest(token, "PATCH", "orders?id=eq.$id", JSONObject().put("status", "Served"))
        Stub.rest(token, "PATCH", "orders?id=eq.$id", JSONObject().put("payment_status", "Paid"))
    }

    @Test fun finishedOrdersGiveCountsSalesAndTaxAndAnotherRangeReloads() {
        owner()
        val a = Stub.item(token, "Thali", 200).getInt("id"); val b = Stub.item(token, "Chai", 100).getInt("id")
        complete(place("Walk-In", a to 1).getLong("id")); complete(place("Walk-In", b to 1).getLong("id"))
        Stub.rest(token, "PATCH", "orders?id=eq.${place("Walk-In", b to 1).getLong("id")}", JSONObject().put("status", "Cancelled"))
        place("Walk-In", a to 1)                                     // still open: not counted
        launch(); tab("Stats")
        waitText("₹300.00")
        // Two finished orders give 200 + 100 = 300 in sales, 300 / 1.05 ≈ 285.71 before tax, and
        // 285.71 × 0.025 ≈ 7.14 for each GST half.
        listOf("2", "₹285.71", "₹7.14", "1").forEach { waitText(it) }
        // Finished after the screen loaded, so it shows only once the 7 days range reloads: 300 +
        // 200 = 500 over 3 orders.
        complete(place("Walk-In", a to 1).getLong("id"))
        click("7 days")
        waitText("₹500.00"); waitText("3")
    }
}
