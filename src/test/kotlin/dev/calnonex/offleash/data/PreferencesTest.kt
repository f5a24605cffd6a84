/*
 * Under Robolectric, writes quality, speed and switch settings through one AppPreferences. It then
 * reads them back through a fresh AppPreferences and through a SettingsPreferences built from the
 * same context. This shows the values reach SharedPreferences rather than staying in the object,
 * and that each wrapper sees the other's writes.
 */
package dev.calnonex.offleash.data

import androidx.test.core.app.ApplicationProvider
import dev.calnonex.offleash.core.playback.QualityPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PreferencesTest {

    @Test
    fun qualitySpeedAndSwitchesRoundTripThroughSharedPreferences() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val prefs = AppPreferences.fromContext(context)
        // LOW is the stream quality before anything has been stored.
        assertEquals(QualityPreference.LOW, prefs.streamQuality)
        prefs.setStreamQuality(QualityPreference.HIGH)
        prefs.setDownloadQuality(DownloadQuality.BALANCED)
        prefs.playbackSpeed = 1.5f
        prefs.keepPitchAtSpeed = false
        prefs.setAutoDownloadLiked(true)

        val again = AppPreferences.fromContext(context)
        assertEquals(QualityPreference.HIGH, again.streamQuality)
        // The stored DownloadQuality.BALANCED comes back from effectiveDownloadQuality as
        // QualityPreference.BALANCED.
        assertEquals(QualityPreference.BALANCED, again.effectiveDownloadQuality())
        assertEquals(1.5f, again.playbackSpeed, 0f)
        assertEquals(false, again.keepPitchAtSpeed)
        // SettingsPreferences reads the same file, booleans kept as text.
        val settings = SettingsPreferences.fromContext(context)
        assertTrue(settings.autoDownloadLiked)
        assertEquals(DownloadQualityPreference.BALANCED, settings.downloadQuality)
        // A write through SettingsPreferences is seen by the AppPreferences object created
        // earlier.
        settings.audioVersionInRadio = true
        assertTrue(again.audioVersionInRadio)
    }
}
