/*
 * Checks Store's rules without any UI: how an order's total splits into a pre-tax subtotal and two
 * GST halves, and how server JSON maps to orders and menu items, with defaults for missing fields.
 */
package com.lanrovan.pos

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the screens rest on: GST backed out of an order's total, and reading server rows. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val st = Store(ApplicationProvider.getApplicationContext(), demo = true)

    @Test fun totalsBackGstOutOfTheOrdersTotal() {
        val o = Order(1, "T1", 0L, listOf(Line(1, "Thali", 200, 2), Line(2, "Chai", 30, 1)), "Pending", 1,
            svc = 23, disc = 43, sgst = 2.5, cgst = 2.5, delivery = 20)
        // 200 × 2 + 30 = 430; adding svc 23 and delivery 20 and taking off disc 43 leaves 430.
        assertEquals(430, o.total)
        val t = st.totals(o)
        // With 5 percent GST in all, sub = 430 / 1.05 ≈ 409.52 and each half is 409.52 × 0.025 ≈
        // 10.24; values are rounded to cents before comparing.
        assertEquals(listOf(409.52, 10.24, 10.24, 430.0), listOf(t.sub, t.sgst, t.cgst, t.total).map { Math.round(it * 100) / 100.0 })
        // With no GST the subtotal is the whole 430.
        assertEquals(st.totals(o.copy(sgst = 0.0, cgst = 0.0)).sub, 430.0, 0.0)
    }

    @Test fun serverRowsWithMissingOptionalFieldsAndLines() {
        val orders = st.parseOrders("""[{"id":9,"no":3,"table_name":"Online","created_at":"2026-12-01T10:20:30.123+00:00","status":"Ready","source":"qr",
            "discount_type":"percent","discount_value":10,"discount":20,"order_lines":[{"name":"Chai (Large)","price":40,"qty":5},{"item_id":2,"name":"Bun","price":10,"qty":2}]},
            {"id":10,"no":4,"table_name":"T1","created_at":"2026-12-01T11:00:00","status":"Pending"}]""")
        val (a, b) = orders
        // A line without item_id gets id 0.
        assertEquals(listOf(Line(0, "Chai (Large)", 40, 5), Line(2, "Bun", 10, 2)), a.lines)
        // Source qr sets the flag, the total is 40 × 5 + 10 × 2 = 220 less the discount of 20, and
        // the time keeps whole seconds only.
        assertEquals(listOf(true, 200, "percent", 1796120430000L), listOf(a.qr, a.total, a.discType, a.time))
        // A row carrying only the required fields falls back to empty or zero defaults.
        assertEquals(listOf(emptyList<Line>(), false, 0, "", "none", 0.0), listOf(b.lines, b.qr, b.total, b.note, b.discType, b.sgst))
        val item = st.parseItem(JSONObject("""{"id":5,"name":"Chai","price":30,"veg":true,"quantity":1.0,"variations":[{"name":"Large","price":40}]}"""))
        assertEquals(MenuItem(5, "Chai", "", "", 30, true, "1", "pcs", variations = listOf(Variation("Large", 40))), item)
    }
}
