/*
 * End-to-end checks of signing up, signing in, GSTIN validation and opening from a saved session,
 * driven through the login screens.
 */
package com.lanrovan.pos

import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {
    private fun createAccount(gstin: String) {
        // The first click opens the sign-up form. The form's submit button has the same text, so
        // the final click uses index 1.
        click("Create Account")
        type("e.g. Spice Garden", "Dosa Corner")
        type("you@example.com", "new@dosa.in")
        type("At least 6 characters", "secret1")
        type("15-character GSTIN", gstin)
        click("Create Account", 1)
    }

    @Test fun createAccountOpensTheNewRestaurantThenSignOut() {
        launch(signedIn = false)
        waitText("Welcome back")
        createAccount(gstin = "29ABCDE1234F1Z5")
        waitText("Walk-In")
        assertTrue(has("Online") && has("Dosa Corner"))
        tab("Setup")
        click("Sign out")
        waitText("Welcome back")
    }

    @Test fun wrongPasswordIsRefused() {
        // The account exists on the server, but launching signed out leaves the app without its
        // session.
        owner()
        launch(signedIn = false)
        waitText("Welcome back")
        type("you@example.com", "owner@spice.in")
        type("At least 6 characters", "wrong-password")
        click("Sign In", 1)
        waitText("Incorrect email or password.")
    }

    @Test fun badGstinShowsItsMessageAndSendsNothing() {
        launch(signedIn = false)
        createAccount(gstin = "29ABC")
        waitText("Enter a valid 15-character GSTIN, or switch off \"I have GST\".")
        // Signing in as the new email fails with invalid_credentials, which shows no account was
        // created.
        val r = runCatching { Stub.call("POST", "/auth/v1/token?grant_type=password", """{"email":"new@dosa.in","password":"secret1"}""") }
        assertTrue(r.exceptionOrNull()!!.message!!.contains("invalid_credentials"))
    }

    @Test fun savedSessionOpensTheShell() {
        owner()
        launch()
        assertTrue(has("Walk-In") && has("Spice Garden"))
    }
}
