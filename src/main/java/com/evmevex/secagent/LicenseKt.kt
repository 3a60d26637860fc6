@file:JvmName("LicenseKt")

package com.evmevex.secagent

import android.content.Context
import android.provider.Settings

/** Der Lizenzstatus dieses Geräts. */
fun Context.licenseState(): License.State =
    License.verify(Store(this).licenseToken, deviceIdentifier())

/** Geräte-Kennung aus dem Hash der ANDROID_ID. */
fun Context.deviceIdentifier(): String =
    License.deviceId(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "")
