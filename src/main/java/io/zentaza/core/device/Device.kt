/*
 * Stateless helpers that read package info, build constants, a secure setting and the locale list,
 * returning plain strings or lists that the plugin passes straight to the channel.
 */
package io.zentaza.core.device

import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.provider.Settings
import java.util.Locale

class Device {
    companion object {
        fun deviceUUID(context: Context): String {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }

        fun bundleAppName(context: Context): String {
            val packageManager = context.packageManager

            // A missing applicationInfo or label yields an empty string rather than null.
            return context.packageManager.getPackageInfo(
                context.packageName, 0
            ).applicationInfo?.loadLabel(packageManager)?.toString() ?: ""
        }

        fun bundleIdentifier(context: Context): String {
            return context.packageName
        }

        fun bundleShortVersion(context: Context): String {
            // A null versionName becomes an empty string.
            return context.packageManager.getPackageInfo(
                context.packageName, 0
            ).versionName ?: ""
        }

        fun buildNumber(context: Context): String {
            // From API 28 longVersionCode is read, which also holds versionCodeMajor; older
            // releases only have the int versionCode.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                ).longVersionCode.toString()
            } else {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                ).versionCode.toString()
            }
        }

        fun model(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL

            // The check is case-sensitive. Manufacturer "Maker" with model "Maker Z1" gives "MAKER
            // Z1"; with model "Z1" it gives "MAKER Z1" too, built from both parts.
            return if (model.startsWith(manufacturer)) {
                model.uppercase(Locale.ROOT)
            } else {
                "${manufacturer.uppercase(Locale.ROOT)} $model"
            }
        }

        fun systemName(): String {
            return "android"
        }

        fun systemVersion(): String {
            return Build.VERSION.RELEASE
        }

        fun getPreferredLanguages(): List<String> {
            val codes = arrayListOf<String>()

            val localeList = LocaleList.getDefault()

            // Only the language part of each locale is kept, in preference order, so "en-US" and
            // "en-GB" both add "en" and duplicates remain.
            for (x in 0 until localeList.size()) {
                codes.add(localeList.get(x).language)
            }

            return codes
        }
    }
}
