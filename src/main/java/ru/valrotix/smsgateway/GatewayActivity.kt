/*
 * Settings and status screen for GatewayService, keeping an API key and auto-start and cloud flags
 * in default shared preferences and starting or stopping the service to match them. On create it
 * asks for runtime permissions and battery-optimization exemption. While resumed, a main-thread
 * loop calls updateStats every 5 seconds; it reads the service's static running and connection
 * state and starts or stops the service. Edits to the key or cloud switch are saved first, and
 * then restartServiceIfNeeded relaunches a running service so it picks them up.
 */
package ru.valrotix.smsgateway

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.preference.PreferenceManager
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import ru.valrotix.smsgateway.databinding.ActivityGatewayBinding

class GatewayActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGatewayBinding
    /**
     * Shared by the stats loop and the delayed restart; onPause removes only statsUpdater, so a
     * pending restart can still fire after pause.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGatewayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        requestPermissions()
        requestBatteryOptimizationExemption()
    }

    override fun onResume() {
        super.onResume()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        binding.autoStartSwitch.isChecked = prefs.getBoolean("gateway_auto_start", true)
        binding.autoStartSwitch.setOnCheckedChangeListener { _, c -> prefs.edit().putBoolean("gateway_auto_start", c).apply() }

        binding.enableCloudSwitch.isChecked = prefs.getBoolean("gateway_cloud_enabled", false)
        // saveFields runs before the flag is written, so the restart below reads the key currently
        // typed, not an older stored one.
        binding.enableCloudSwitch.setOnCheckedChangeListener { _, c ->
            saveFields()
            prefs.edit().putBoolean("gateway_cloud_enabled", c).apply()
            restartServiceIfNeeded()
        }

        binding.wsApiKey.setText(prefs.getString("gateway_api_key", "") ?: "")
        // Losing focus saves the key and restarts the service, but only if it is already running.
        binding.wsApiKey.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) { saveFields(); restartServiceIfNeeded() }
        }

        binding.permissionBanner.setOnClickListener { openAppSettings() }

        updatePermissionBanner()
        updateStats()
        // updateStats has just run, so this post adds one more immediate refresh and then starts
        // the 5-second cycle.
        handler.post(statsUpdater)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(statsUpdater)
        // Saving on pause keeps a typed key even when the field never lost focus.
        saveFields()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        updatePermissionBanner()
    }

    private fun hasSmsPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    private fun updatePermissionBanner() {
        // Only SEND_SMS decides the banner; a missing phone-state or notification permission
        // leaves it hidden.
        binding.permissionBanner.visibility = if (hasSmsPermission()) android.view.View.GONE else android.view.View.VISIBLE
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }

    private fun saveFields() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Trimmed, so a key of only spaces is stored empty and later counts as no key.
        prefs.edit().putString("gateway_api_key", binding.wsApiKey.text.toString().trim()).apply()
    }

    // Refreshes the status views every 5 seconds while the activity is resumed
    private val statsUpdater = object : Runnable {
        override fun run() { updateStats(); handler.postDelayed(this, 5000) }
    }

    private fun updateStats() {
        val running = GatewayService.isRunning()
        if (GatewayService.wsConnected) {
            binding.wsStatusDot.setBackgroundResource(R.color.status_connected)
            binding.wsStatusText.setText(R.string.ws_connected)
        } else {
            binding.wsStatusDot.setBackgroundResource(R.color.status_disconnected)
            binding.wsStatusText.setText(R.string.ws_disconnected)
        }
        binding.statsText.text = if (running) "Сервис: работает" else "Сервис: остановлен"
        val enableCloud = binding.enableCloudSwitch.isChecked
        // Uses the on-screen switch and field, not preferences. Switch on, service stopped, key
        // "abc": start the service; key blank: show a prompt instead. Switch off while running:
        // stop it.
        if (enableCloud && !running) {
            val key = binding.wsApiKey.text.toString().trim()
            if (key.isNotEmpty()) ContextCompat.startForegroundService(this, Intent(this, GatewayService::class.java))
            else binding.statsText.text = "Введите API ключ"
        } else if (!enableCloud && running) {
            stopService(Intent(this, GatewayService::class.java))
        }
    }

    private fun restartServiceIfNeeded() {
        if (GatewayService.isRunning()) {
            stopService(Intent(this, GatewayService::class.java))
            // After 500 ms, preferences are read again and the service starts only if the cloud
            // flag is on and the key is non-empty. If the service was not running, nothing happens
            // here, and the next updateStats starts it.
            handler.postDelayed({
                val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                val enabled = prefs.getBoolean("gateway_cloud_enabled", false)
                val key = prefs.getString("gateway_api_key", "") ?: ""
                if (enabled && key.isNotEmpty()) {
                    ContextCompat.startForegroundService(this, Intent(this, GatewayService::class.java))
                }
            }, 500)
        }
    }

    private fun requestPermissions() {
        val needed = mutableListOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) needed.add(Manifest.permission.POST_NOTIFICATIONS)
        val missing = needed.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Request code 1 is not checked in onRequestPermissionsResult, which only refreshes the
        // banner.
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
    }

    private fun requestBatteryOptimizationExemption() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // While the app is not exempt, the system exemption prompt opens on every onCreate.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            })
        }
    }
}
