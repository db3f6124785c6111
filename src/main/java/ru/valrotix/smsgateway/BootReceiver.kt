/*
 * Starts GatewayService in the foreground when a broadcast arrives, but only if auto start is on
 * (true when never set), cloud mode is on (false when never set) and a non-empty API key is saved.
 */
package ru.valrotix.smsgateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager

import androidx.core.content.ContextCompat

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (prefs.getBoolean("gateway_auto_start", true) && prefs.getBoolean("gateway_cloud_enabled", false) &&
            !prefs.getString("gateway_api_key", "").isNullOrEmpty()) {
            ContextCompat.startForegroundService(context, Intent(context, GatewayService::class.java))
        }
    }
}
