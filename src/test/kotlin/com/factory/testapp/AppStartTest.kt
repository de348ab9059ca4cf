/*
 * Checks start-up through the manifest and the launch helper. With an empty SN cache, the offline
 * screen shows a generated OFFLINE-robolectric number, which is then saved to the cache. A cached
 * SN together with the host network gives the online badge. Records are deleted before each test
 * so the record line starts at zero, and a separate test inflates each view binding under the app
 * theme.
 */
package com.factory.testapp

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.EditText
import com.factory.testapp.data.ApiClient
import com.factory.testapp.data.SnStore
import com.factory.testapp.databinding.ActivityLoginBinding
import com.factory.testapp.databinding.ActivityMainBinding
import com.factory.testapp.databinding.ActivityOfflineMainBinding
import com.factory.testapp.databinding.ActivityScanBindBinding
import com.factory.testapp.launch.connectHostNetwork
import com.factory.testapp.offline.LocalDb
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun clean() {
        LocalDb.get(app).deleteAllTestRecords()
    }

    @Test
    fun startsAsTheManifestSaysAndShowsTheOfflineScreen() {
        // An empty SN is saved so that the screen has to fall back to a generated number.
        runBlocking { SnStore.save(app, "") }
        assertTrue(app is FactoryTestApp)
        ApiClient.api() // throws unless FactoryTestApp ran ApiClient.init
        val a = launchApp()
        val sn = a.findViewById<EditText>(R.id.etSn)
        idleUntil { sn.text.isNotEmpty() }
        assertTrue(sn.text.toString(), sn.text.matches(Regex("OFFLINE-robolectric-\\d+")))
        assertEquals("● 离线", a.text(R.id.tvNetStatus))
        val badge = a.findViewById<android.view.View>(R.id.tvNetStatus).background
        // createdFromResId identifies the drawable resource the badge background was loaded from.
        assertEquals(R.drawable.bg_btn_primary, shadowOf(badge).createdFromResId)
        assertEquals("本地记录：共 0 条 / PASS 0 / FAIL 0", a.text(R.id.tvRecords))
        idleUntil { runBlocking { SnStore.get(app) } == sn.text.toString() } // the fallback is cached
    }

    @Test
    fun showsTheCachedSnAndTheOnlineBadge() {
        runBlocking { SnStore.save(app, "SN-CACHED-1") }
        connectHostNetwork()
        val a = launchApp()
        idleUntil { a.text(R.id.etSn).isNotEmpty() }
        assertEquals("SN-CACHED-1", a.text(R.id.etSn))
        assertEquals("● 在线（wifi）", a.text(R.id.tvNetStatus))
        val badge = a.findViewById<android.view.View>(R.id.tvNetStatus).background
        assertEquals(R.drawable.bg_net_badge, shadowOf(badge).createdFromResId)
    }

    @Test
    fun eachBindingInflatesItsLayout() {
        // Wraps the app theme so that layouts which resolve theme attributes can inflate.
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_FactoryTest))
        assertEquals(R.id.btnLogin, ActivityLoginBinding.inflate(inflater).btnLogin.id)
        assertEquals(R.id.btnOffline, ActivityMainBinding.inflate(inflater).btnOffline.id)
        assertEquals(R.id.tvRecords, ActivityOfflineMainBinding.inflate(inflater).tvRecords.id)
        assertEquals(R.id.previewView, ActivityScanBindBinding.inflate(inflater).previewView.id)
    }
}
