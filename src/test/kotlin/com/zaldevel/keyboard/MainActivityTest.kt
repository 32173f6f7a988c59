package com.zaldevel.keyboard

import android.Manifest
import android.provider.Settings
import android.widget.TextView
import com.zaldevel.keyboard.ime.SettingsStore
import com.zaldevel.keyboard.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    // Keeps the launcher's automatic update check off the network.
    @Before
    fun noAutoCheck() = SettingsStore.setAutoCheckUpdatesEnabled(ctx, false)

    @Test
    fun buttonsStartTheirScreensAndMicrophoneIsAskedFor() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ctx.getString(R.string.main_welcome_title), a.findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).nextStartedActivity.action)

        a.findViewById<TextView>(R.id.enableButton).performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(a).nextStartedActivity.action)
        a.findViewById<TextView>(R.id.settingsButton).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // The picker is a system window, not an activity.
        a.findViewById<TextView>(R.id.chooseButton).performClick()
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun grantedMicrophoneIsNotAskedAgain() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(a).lastRequestedPermission)
    }
}
