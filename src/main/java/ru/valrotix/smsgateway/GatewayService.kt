/*
 * Runs as a foreground service that keeps one OkHttp WebSocket open to the configured URL, using
 * the saved API key as a bearer token. Each text frame is parsed as JSON, and its phone and
 * message are sent as one SMS. A JSON reply with the request id and a sent or error status goes
 * back on the same socket. The companion flags let other code poll whether the service exists and
 * whether the socket is open: creation sets running, and teardown clears both.
 */
package ru.valrotix.smsgateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.preference.PreferenceManager
import android.telephony.SmsManager

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class GatewayService : Service() {

    private lateinit var socket: WebSocket

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        val name = getString(R.string.app_name)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(NotificationChannel(name, name, NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, name).setContentTitle(name).setSmallIcon(android.R.drawable.stat_notify_chat).build())
        running = true
        val key = PreferenceManager.getDefaultSharedPreferences(this).getString("gateway_api_key", "")
        val request = Request.Builder().url(getString(R.string.ws_url)).header("Authorization", "Bearer $key")
        socket = OkHttpClient().newWebSocket(request.build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { wsConnected = true }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val answer = JSONObject()
                // The status is computed before it is put, so the id goes in first. The frame
                // {"id":1,"phone":"+1","message":"hi"} yields {"id":1,"status":"sent"}, while text
                // that is not valid JSON yields only an error status.
                answer.put("status", try {
                    val sms = JSONObject(text)
                    answer.put("id", sms.opt("id"))
                    SmsManager.getDefault().sendTextMessage(sms.getString("phone"), null, sms.getString("message"), null, null)
                    "sent"
                } catch (e: Exception) {
                    "error"
                })
                webSocket.send(answer.toString())
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { wsConnected = false }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { wsConnected = false }
        })
    }

    override fun onDestroy() {
        socket.close(1000, null)
        wsConnected = false
        running = false
        super.onDestroy()
    }

    companion object {
        /**
         * Volatile because the socket callbacks write it on OkHttp threads while other threads
         * read it.
         */
        @Volatile var wsConnected = false
        private var running = false
        fun isRunning() = running
    }
}
