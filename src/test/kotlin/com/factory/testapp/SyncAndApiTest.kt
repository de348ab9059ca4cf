/*
 * Tests the sync button of the main activity and the API client against a local MockWebServer
 * under Robolectric. Each test starts the server on the port of ApiClient.BASE_URL and empties
 * LocalDb's test records. Records go straight into LocalDb and replies are queued in the order
 * requests will arrive. The recorded requests are then read back to check their paths, bodies and
 * headers.
 */
package com.factory.testapp

import android.view.View
import android.widget.TextView
import com.factory.testapp.data.ApiClient
import com.factory.testapp.data.CookieStore
import com.factory.testapp.data.HeartbeatRequest
import com.factory.testapp.data.LoginRequest
import com.factory.testapp.data.QrRegisterRequest
import com.factory.testapp.data.QrScanRequest
import com.factory.testapp.launch.connectHostNetwork
import com.factory.testapp.offline.LocalDb
import com.factory.testapp.offline.TestRecord
import java.net.URI
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncAndApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun start() {
        // The build points api.base.url at this port
        server.start(URI(ApiClient.BASE_URL).port)
        // Without this, records left by an earlier test would be pushed again and change the
        // success and failure counts.
        LocalDb.get(app).deleteAllTestRecords()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * MockResponse defaults to status 200, so this gives a 200 reply labelled as JSON.
     */
    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Inserts n offline records whose sn runs SN-0 to SN-(n-1) and whose createdAt runs 0 to n-1;
     * all other fields are the same.
     */
    private fun saveRecords(n: Int) = repeat(n) {
        LocalDb.get(app).insertTestRecord(TestRecord(sn = "SN-$it", model = "M", sessionId = "s", item = "存储",
            result = "PASS", actualValue = "a", referenceValue = "r", durationMs = 1, detail = "d", aiDiagnosis = "无",
            severity = "通过", confidence = 0.95, suggestion = "放行", offline = true, networkType = "offline", createdAt = it.toLong()))
    }

    @Test
    fun syncPushesEachSavedRecordAndCountsANon2xxAsFailed() {
        saveRecords(3)
        // MockWebServer answers in arrival order, so whichever record is sent second gets the 500;
        // that is why the sn check below compares sets, not a list.
        server.enqueue(MockResponse().setResponseCode(201))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(201))
        // Without a network the app skips sync, as syncIsSkippedWhenOffline shows.
        connectHostNetwork()
        val a = launchApp()
        a.findViewById<View>(R.id.btnSync).performClick()
        // Sync finishes off the main thread and posts its result back, so the test polls rather
        // than asserting at once.
        idleUntil { a.text(R.id.tvFuncResult).startsWith("同步完成") }
        assertEquals("同步完成：成功 2，失败 1", a.text(R.id.tvFuncResult))
        val sent = (1..3).map { server.takeRequest() }
        assertTrue(sent.all { it.method == "POST" && it.path == "/api/test-records" })
        // Pulls the sn value out of each JSON body; the !! fails the test if a body has no sn
        // field.
        val sns = sent.map { Regex("\"sn\":\"([^\"]+)\"").find(it.body.readUtf8())!!.groupValues[1] }
        assertEquals(setOf("SN-0", "SN-1", "SN-2"), sns.toSet())

        // The next sync sends only the record that failed
        server.enqueue(MockResponse().setResponseCode(201))
        // Clearing the text stops idleUntil from matching the previous result before the second
        // sync has finished.
        a.findViewById<TextView>(R.id.tvFuncResult).text = ""
        a.findViewById<View>(R.id.btnSync).performClick()
        idleUntil { a.text(R.id.tvFuncResult).startsWith("同步完成") }
        assertEquals("同步完成：成功 1，失败 0", a.text(R.id.tvFuncResult))
        // sns[1] comes from the second request, the one that got the 500, so only that record may
        // be sent again.
        assertTrue(server.takeRequest().body.readUtf8().contains("\"sn\":\"${sns[1]}\""))
    }

    @Test
    fun syncIsSkippedWhenOffline() {
        saveRecords(1)
        val a = launchApp()
        a.findViewById<View>(R.id.btnSync).performClick()
        idleUntil { a.text(R.id.tvFuncResult).isNotEmpty() }
        assertEquals("当前离线，已跳过同步", a.text(R.id.tvFuncResult))
        // A request count of zero shows that the skip happened before any network call, not just
        // that the message was set.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun apiCallsCarryTheTokensAndTheCsrfCookieAndDecodeTheAnswers() = runBlocking {
        // ensureCsrf reads the token from this reply's Set-Cookie; the next assertion checks that
        // the fetch went to a path ending in /hongling.
        server.enqueue(MockResponse().addHeader("Set-Cookie", "suda-csrf-token=csrf-1; Path=/").setBody("<html/>"))
        assertEquals("csrf-1", CookieStore.ensureCsrf(app))
        assertTrue(server.takeRequest().path!!.endsWith("/hongling"))

        val api = ApiClient.api()
        server.enqueue(json("""{"token":"tok-1","user":{"username":"op"},"expiresIn":60}"""))
        val login = api.login(LoginRequest("op", "pw"))
        assertEquals("tok-1" to "op", login.token to login.user?.username)
        val loginReq = server.takeRequest()
        assertEquals("csrf-1", loginReq.getHeader("x-suda-csrf-token"))
        // No auth token has been set yet, so login carries the CSRF header but no Authorization.
        assertNull(loginReq.getHeader("Authorization"))

        // Tokens are set once on ApiClient rather than passed per call; the heartbeat checks below
        // show that they reach later requests.
        ApiClient.setAuthToken(login.token)
        server.enqueue(json("""{"sessionToken":"st-1","sessionId":"s-1","deviceSn":"SN","bindToken":"b-1","qrPayload":"q"}"""))
        val reg = api.qrRegister(QrRegisterRequest("SN"))
        assertEquals("b-1", reg.bindToken)
        ApiClient.setSessionToken(reg.sessionToken)
        server.enqueue(json("""{"bindStatus":"pending"}"""))
        assertEquals("pending", api.qrPoll().bindStatus)
        server.enqueue(json("""{"success":true,"sessionId":"s-1","deviceSn":"SN","boundAt":"t"}"""))
        assertTrue(api.qrScan(QrScanRequest("b-1")).success)
        server.enqueue(json("""{"session":{"id":"s-1","bindStatus":"bound"},"pendingCommands":[{"id":"c1","commandType":"reboot"}]}"""))
        val beat = api.heartbeat(HeartbeatRequest("online"))
        assertEquals("bound" to "reboot", beat.session?.bindStatus to beat.pendingCommands[0].commandType)

        // Skips the register, poll and scan requests, so the next one taken is the heartbeat.
        repeat(3) { server.takeRequest() }
        val last = server.takeRequest()
        assertEquals("/api/device-panel/heartbeat", last.path)
        assertEquals("Bearer tok-1", last.getHeader("Authorization"))
        assertEquals("st-1", last.getHeader("X-Session-Token"))
        assertEquals("csrf-1", last.getHeader("x-suda-csrf-token"))
    }
}
