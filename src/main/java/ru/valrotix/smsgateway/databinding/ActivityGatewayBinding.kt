/*
 * Looks up each view of the gateway screen once, when the layout is inflated, and holds them as
 * typed fields so callers reach each widget without further lookups. The private constructor makes
 * inflate the only way to build one.
 */
package ru.valrotix.smsgateway.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import ru.valrotix.smsgateway.R

// Hand-written view binding of activity_gateway.xml, as Gradle would generate it
class ActivityGatewayBinding private constructor(val root: View) {
    /**
     * requireViewById throws rather than returning null, so a layout missing any of these ids
     * fails at inflation.
     */
    val toolbar: Toolbar = root.requireViewById(R.id.toolbar)
    val permissionBanner: TextView = root.requireViewById(R.id.permissionBanner)
    val autoStartSwitch: Switch = root.requireViewById(R.id.autoStartSwitch)
    val enableCloudSwitch: Switch = root.requireViewById(R.id.enableCloudSwitch)
    val wsApiKey: EditText = root.requireViewById(R.id.wsApiKey)
    val wsStatusDot: View = root.requireViewById(R.id.wsStatusDot)
    val wsStatusText: TextView = root.requireViewById(R.id.wsStatusText)
    val statsText: TextView = root.requireViewById(R.id.statsText)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityGatewayBinding(inflater.inflate(R.layout.activity_gateway, null))
    }
}
