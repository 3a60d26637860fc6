package com.evmevex.secagent

import android.content.Context
import android.content.Intent
import android.net.Ikev2VpnProfile
import android.net.VpnManager
import android.net.VpnProfileState
import android.os.Build

/** Plattform-VPN (VpnManager) mit einem IKEv2-PSK-Profil aus der Konfiguration des Masters. */
object Vpn {
    private fun vm(ctx: Context) = ctx.getSystemService(Context.VPN_MANAGEMENT_SERVICE) as VpnManager

    /** Profil aus den Zeilen `server=`, `identity=`, `psk=` einrichten. Gibt den Zustimmungs-Intent
     *  zurück, wenn der Nutzer erst zustimmen muss, sonst null. */
    fun provision(ctx: Context, config: String): Intent? {
        if (Build.VERSION.SDK_INT < 30) throw UnsupportedOperationException("IKEv2-VPN ab Android 11")
        val kv = config.lines().filter { '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        val profile = Ikev2VpnProfile.Builder(kv.getValue("server"), kv.getValue("identity"))
            .setAuthPsk(kv.getValue("psk").toByteArray()).build()
        return vm(ctx).provisionVpnProfile(profile)
    }

    fun start(ctx: Context) {
        if (Build.VERSION.SDK_INT >= 33) vm(ctx).startProvisionedVpnProfileSession()
        else @Suppress("DEPRECATION") vm(ctx).startProvisionedVpnProfile()
    }

    fun isUp(ctx: Context): Boolean = Build.VERSION.SDK_INT >= 33 &&
        vm(ctx).provisionedVpnProfileState?.state == VpnProfileState.STATE_CONNECTED

    fun down(ctx: Context) {
        if (Build.VERSION.SDK_INT >= 30) vm(ctx).stopProvisionedVpnProfile()
    }
}
