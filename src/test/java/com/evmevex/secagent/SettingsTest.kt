/*
 * Drives MainActivity under Robolectric with the German locale qualifier, and each test first
 * opens the settings tab and then finds its control by type in the tab's content. One test picks
 * English and waits for an English label. Another turns the notifications switch, enrols with a
 * local Master, queues a notify command and checks that nothing is posted while the master still
 * gets a successful result. The third activates an empty licence field and then a malformed token,
 * and reads each error message from its place in the visible texts.
 */
package com.evmevex.secagent

import android.Manifest
import android.app.NotificationManager
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import master.Master
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Settings tab: language, notifications and the licence field. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de")
class SettingsTest {
    /**
     * Built and set up once per test instance, and JUnit makes a new instance for each test, so no
     * activity state carries over between tests.
     */
    private val c = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * A getter, so every use reads the same activity back from the controller.
     */
    private val a get() = c.get()

    @Test
    fun choosingEnglishShowsEnglishTexts() {
        a.tab(R.id.nav_settings)
        // first throws if no radio button reads exactly "English", which fails the test.
        a.content().filterIsInstance<RadioButton>().first { it.text == "English" }.performClick()
        waitFor { a.texts().contains("Connect this device to the master") }
    }

    @Test
    fun notificationsSwitchSilencesANotifyCommand() {
        a.tab(R.id.nav_settings)
        // single requires exactly one switch on the tab. Silence is expected afterwards, so this
        // one click must turn notifications off from their starting state.
        a.content().filterIsInstance<Switch>().single().performClick()
        val m = Master()
        // Enrolment comes after the toggle, so the setting is already in place before any command
        // arrives.
        Agent.enroll(a, EnrollLink(m.url, m.fingerprint, m.code), "Testgerät")
        // With the permission granted, an empty notification list can only come from the switch,
        // not from a refused permission.
        shadowOf(a.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        m.queue("notify Hallo")
        assertNull(Agent.checkIn(a))
        m.stop()
        // The master is stopped first, so its recorded results no longer change while they are
        // read.
        assertTrue(shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        // Exactly one device and one result, marked ok: the command counts as handled even though
        // it showed nothing.
        assertTrue(m.devices.values.single().results.single().getBoolean("ok"))
    }

    @Test
    fun licenceFieldRefusesATokenAndNamesAnEmptyField() {
        a.tab(R.id.nav_settings)
        val field = a.content().filterIsInstance<EditText>().single()
        a.click(R.string.lic_activate)
        // Nothing was typed, so the message read is the one just after the remove-button label in
        // the text order.
        assertEquals(a.getString(R.string.lic_empty), a.texts()[a.texts().indexOf(a.getString(R.string.lic_remove)) + 1])
        field.setText("eyJ0aWVyIjoicHJvIn0.c2ln")
        a.click(R.string.lic_activate)
        assertEquals(a.getString(R.string.lic_err_damaged), a.texts()[a.texts().indexOf(a.getString(R.string.lic_remove)) + 1])
        // The rejected token is not saved, and the stored token stays the empty string.
        assertEquals("", Store(a).licenseToken)
    }
}
