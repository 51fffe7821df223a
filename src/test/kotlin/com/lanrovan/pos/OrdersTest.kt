package com.lanrovan.pos

import android.Manifest
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OrdersTest : AppTest() {
    /**
     * Id of the seeded dish, set by seed; it stays 0 until then.
     */
    private var paneer = 0
    private fun seed(vararg settings: Pair<String, Any>) {
        owner(); table("T1")
        if (settings.isNotEmpty()) setRestaurant(*settings)
        // The dish costs 200 and starts with 5 in stock, so an order for 2 leaves 3.
        paneer = Stub.item(token, "Paneer Tikka", 200) { put("track_stock", true).put("stock", 5) }.getInt("id")
    }
    private fun status() = orders().getJSONObject(0).getString("status")

    @Test fun aServerOrderShowsWithItsBadgeAndMovesThroughItsStatuses() {
        seed(); launch()
        place("T1", paneer to 2)
        tab("Orders")
        waitText("#1 · T1")
        assertTrue(has("1") && has("Paneer Tikka ×2"))
        click("Pending ⌄")
        click("Preparing", 1)                      // the status menu's entry, after the filter chip
        waitText("Preparing ⌄")
        waitFor { status() == "Preparing" }
        click("Complete")
        waitGone("#1 · T1")
        assertEquals("Completed", status())
    }

    @Test fun cancellingPutsTrackedStockBack() {
        seed(); place("T1", paneer to 2); launch()
        // place ran before launch, so the stock is already reduced: 5 − 2 = 3.
        assertEquals(3.0, stockOf(paneer), 0.0)
        tab("Orders"); waitText("#1 · T1")
        click("Cancel order")
        dialogClick("Cancel Order")
        waitGone("#1 · T1")
        // Cancelling returns the 2 units, bringing the count back to 5.
        waitFor { stockOf(paneer) == 5.0 }
        assertEquals("Cancelled", status())
    }

    @Test fun aDiscountShowsOnTheCard() {
        seed("discount_on" to true, "discount_pct" to 50); place("T1", paneer to 2); launch()
        tab("Orders"); waitText("#1 · T1")
        click("Discount")
        type("Percent, e.g. 10", "10")
        dialogClick("Apply")
        // 2 × 200 = 400, and the typed 10 percent takes 40, leaving 360; the card follows the
        // typed value, not the restaurant's 50 percent setting.
        waitText("Discount -₹40")
        assertTrue(has("₹360"))
    }

    @Test fun aNewPendingOrderPostsANotificationWhenNotifyIsOn() {
        seed(); setLocal("notify" to "1")
        // Grants the notification permission through Robolectric so the app is allowed to post.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        place("T1", paneer to 1)
        tab("Orders"); waitText("#1 · T1")
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        waitFor { nm.allNotifications.size == 1 }
        assertEquals("New order #1", nm.allNotifications[0].extras.getString("android.title"))
        // One Paneer Tikka at 200 gives the ₹200 in the text.
        assertEquals("T1 · ₹200", nm.allNotifications[0].extras.getCharSequence("android.text")?.toString())
    }
}
