/*
 * Robolectric tests drive the gateway screen, the service and the boot receiver against shared
 * preferences and shadowed system services. Each test seeds preferences, builds a component and
 * checks the permissions, activities or services it requested. The WebSocket test runs a local
 * MockWebServer so the service's real OkHttp client exchanges frames with it.
 */
package ru.valrotix.smsgateway

import android.Manifest.permission.*
import android.content.*
import android.preference.PreferenceManager
import android.telephony.SmsManager
import android.widget.*
import java.util.concurrent.*
import okhttp3.*
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class GatewayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val service = ComponentName(app, GatewayService::class.java)

    private fun start() = Robolectric.buildActivity(GatewayActivity::class.java).setup()
    private fun gateway() = Robolectric.buildService(GatewayService::class.java).create()
    /**
     * Pops the next recorded service start, so each call consumes one start and returns false when
     * none is queued.
     */
    private fun started() = shadowOf(app).nextStartedService?.component == service

    @Test fun opensAndAsksForPermissionsAndExemption() {
        // READ_PHONE_STATE is granted beforehand, so the request is expected to list only SEND_SMS
        // and POST_NOTIFICATIONS.
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        val a = start().get()
        assertNotNull(a.supportActionBar)
        assertArrayEquals(arrayOf(SEND_SMS, POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(a).nextStartedActivity.action)
        val banner = a.requireViewById<TextView>(R.id.permissionBanner)
        assertTrue(banner.isShown && banner.performClick())
        assertEquals("package:" + a.packageName, shadowOf(a).nextStartedActivity.dataString)
        shadowOf(app).grantPermissions(SEND_SMS)
        // The result arrays are empty, so the banner can only hide if the activity rechecks the
        // granted permissions itself.
        a.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        assertFalse(banner.isShown)
    }

    @Test fun asksForAKeyThenStartsTheService() {
        prefs.edit().putBoolean("gateway_cloud_enabled", true).commit()
        val activity = start()
        assertEquals("Введите API ключ", "${activity.get().requireViewById<TextView>(R.id.statsText).text}")
        activity.get().requireViewById<EditText>(R.id.wsApiKey).setText(" k ")
        // A start is expected only after the main looper runs, and the key is expected trimmed and
        // saved once the activity pauses.
        idleMainLooper(5, TimeUnit.SECONDS)
        assertTrue(started())
        activity.pause()
        assertEquals("k", prefs.getString("gateway_api_key", null))
    }

    @Test fun stopsAndRestartsTheService() {
        prefs.edit().putString("gateway_api_key", "k").commit()
        val running = gateway()
        val cloud = start().get().requireViewById<Switch>(R.id.enableCloudSwitch)
        // Cloud mode is off by default, so opening the screen while the service runs is expected
        // to stop it.
        assertEquals(service, shadowOf(app).nextStoppedService.component)
        cloud.isChecked = true
        // There is no start right after the switch is checked; a start comes only after the looper
        // advances 500 ms.
        assertFalse(started())
        idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue(started())
        running.destroy()
    }

    @Test fun bootStartsTheGateway() {
        prefs.edit().putBoolean("gateway_cloud_enabled", true).putString("gateway_api_key", "k").commit()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        (Class.forName(app.packageManager.queryBroadcastReceivers(boot, 0)[0].activityInfo.name).newInstance() as BroadcastReceiver)
            .onReceive(app, boot)
        assertTrue(started())
    }

    @Test fun serviceSendsTheCloudsSms() {
        // A blocking queue is used because the server's listener runs on another thread while the
        // test waits with poll.
        val answers = LinkedBlockingQueue<String>()
        val cloud = MockWebServer()
        cloud.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("""{"id":1,"phone":"+1","message":"hi"}""") }
            override fun onMessage(webSocket: WebSocket, text: String) { answers.add(text) }
        }))
        cloud.start(8765)
        prefs.edit().putString("gateway_api_key", "k").commit()
        val running = gateway()
        assertEquals("Bearer k", cloud.takeRequest().getHeader("Authorization"))
        assertEquals("""{"id":1,"status":"sent"}""", answers.poll(5, TimeUnit.SECONDS))
        assertEquals("hi", shadowOf(SmsManager.getDefault()).lastSentTextMessageParams.text)
        assertTrue(GatewayService.wsConnected && GatewayService.isRunning())
        running.destroy()
        assertFalse(GatewayService.wsConnected || GatewayService.isRunning())
    }
}
