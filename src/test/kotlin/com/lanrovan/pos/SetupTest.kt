package com.lanrovan.pos

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupTest : AppTest() {
    private fun restaurant() = Stub.rows(token, "restaurants?select=*").getJSONObject(0)
    /**
     * Table names in id order, so the lists below also check the order tables were created in.
     */
    private fun tables() = Stub.rows(token, "dining_tables?select=name&order=id").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }
    private fun clickDesc(d: String) { rule.onNodeWithContentDescription(d).performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle() }
    private fun signIn(email: String, pass: String) {
        // Presses the second node labelled Sign In, since another node carries the same text.
        waitText("Welcome back"); type("you@example.com", email); type("At least 6 characters", pass); click("Sign In", 1)
    }

    @Test fun aSettingReachesTheServerAndStaysAfterARestart() {
        owner(); launch(); tab("Setup")
        click("Tagline"); type("Tagline", "Best dosas in town"); dialogClick("Save")
        waitFor { restaurant().getString("tagline") == "Best dosas in town" }
        // The tagline must still show after the app is started again.
        restart(); waitText("Home"); tab("Setup")
        waitText("Best dosas in town")
    }

    @Test fun addRenameAndDeleteATableButNotAReservedName() {
        owner(); launch(); tab("Setup")
        type("New table name", "T9"); click("Add")
        // Walk-In and Online exist from the start, and new tables come after them.
        waitFor { tables() == listOf("Walk-In", "Online", "T9") }; waitText("T9")
        clickDesc("Rename T9"); setField("T9", "T10"); dialogClick("Save")
        waitFor { tables() == listOf("Walk-In", "Online", "T10") }; waitText("T10")
        clickDesc("Delete T10")
        waitFor { tables() == listOf("Walk-In", "Online") }
        // 1 and 01 are kept as two separate names, so names are not compared as numbers.
        type("New table name", "1"); click("Add"); type("New table name", "01"); click("Add")
        waitFor { tables() == listOf("Walk-In", "Online", "1", "01") }
        clickDesc("Delete 1"); waitFor { tables() == listOf("Walk-In", "Online", "01") }
        // Lower case with a space instead of a hyphen still matches the reserved Walk-In and is
        // refused.
        type("New table name", "walk in"); click("Add")
        waitToast("That name is reserved for Walk-In and Online orders. Please choose another.")
        // The refused name adds no row.
        assertEquals(listOf("Walk-In", "Online", "01"), tables())
    }

    @Test fun aWaiterSeesHomeAndOrdersWithSetupInTheAccountDialog() {
        owner(); launch(); tab("Setup")
        // Presses the second Add on the tab; click("Add") alone adds a table.
        type("Staff email", "Waiter@Spice.in"); click("Add", 1)
        // The typed email is listed in lower case.
        waitText("waiter@spice.in")
        Stub.signUp("waiter@spice.in")
        click("Sign out"); signIn("waiter@spice.in", "secret1")
        waitText("Home")
        // A waiter gets only the Home and Orders tabs.
        assertTrue(has("Orders") && !has("Items") && !has("Stock") && !has("Setup"))
        clickDesc("Account")
        waitText("Change password")
        // The account dialog shows the Waiter role but none of the owner's table or staff
        // sections.
        assertTrue(has("Waiter") && !has("Tables") && !has("Staff"))
    }

    @Test fun aChangedPasswordSignsIn() {
        owner(); launch(); tab("Setup")
        click("Change password"); type("New password (at least 6 characters)", "newpass1"); dialogClick("Update")
        waitToast("Password updated.")
        click("Sign out"); signIn("owner@spice.in", "newpass1")
        waitText("Home")
    }

    @Test fun resetErasesTheMenu() {
        owner(); Stub.item(token, "Idli", 50); launch()
        waitText("Idli")
        tab("Setup"); click("Reset all data"); dialogClick("Erase everything")
        waitToast("All data erased")
        // Reset removes the server rows, not just what the screen shows.
        assertEquals(0, Stub.rows(token, "menu_items?select=*").length())
        tab("Home"); waitText("No items on the menu yet.")
    }

    @Test fun upgradeLeavesThePlanAsItIs() {
        owner(); launch(); tab("Setup")
        click("Upgrade"); dialogClick("Upgrade")
        // Payment is not completed here, so the plan must stay free both on the server and on
        // screen.
        waitToast("Payment was not completed. Your plan is unchanged.")
        assertEquals("free", restaurant().getString("plan"))
        assertTrue(has("Plan: Free")); assertFalse(has("Plan: Pro"))
    }
}
