/*
 * Exposes app and package details, OS and locale info, vibration, screen brightness and deep links
 * to Dart through one method channel. Engine attach creates the channel and stores the application
 * context. Activity attach stores the activity, forwards the launch intent's URI and registers a
 * listener so later intents reach Dart through Deeplink. onMethodCall picks a helper by method
 * name. Brightness calls need an attached activity and answer null or false without one, while
 * engine detach clears the channel and context.
 */
package io.zentaza.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.zentaza.core.deeplink.Deeplink
import io.zentaza.core.device.Device
import io.zentaza.core.device.ScreenBrightness
import io.zentaza.core.vibration.Vibration

/**
 * Bridges the "io.zentaza.core" channel. The application context lives as long as the engine, but
 * the activity is held only while one is attached, so brightness calls can find none.
 */
class CorePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Kept so engine detach can unregister the handler and so Deeplink can call into Dart; it is
     * null before engine attach and after detach.
     */
    private var channel: MethodChannel? = null
    private var activity: Activity? = null
    private var applicationContext: Context? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Dart must use this same channel name for its calls to reach onMethodCall.
        val channel = MethodChannel(flutterPluginBinding.binaryMessenger, "io.zentaza.core")
        this.channel = channel
        channel.setMethodCallHandler(this)

        // Every non-brightness branch that takes a context reads this with `!!`, so calls are
        // expected only between engine attach and detach.
        applicationContext = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops the messenger from routing further calls into this instance.
        channel?.setMethodCallHandler(null)
        channel = null
        applicationContext = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity

        // Returning false reports the new intent as not consumed by this plugin; its URI, if any,
        // is still sent to Dart.
        binding.addOnNewIntentListener { intent ->
            Deeplink.onInit(intent, channel)
            false
        }

        // Sends the URI of the intent that started the activity, so a launch from a link reaches
        // Dart as "deeplink.onInit" with the URI string.
        Deeplink.onInit(binding.activity.intent, channel);
    }

    /**
     * Between this and reattachment, brightness calls find no activity and answer null or false.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        // The recreated activity gets its own listener. Its launch intent was forwarded already.
        binding.addOnNewIntentListener { intent ->
            Deeplink.onInit(intent, channel)
            false
        }
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * Most branches answer synchronously. Vibration answers from a callback, and unknown names get
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "vibration.run" -> {
                // The Dart future completes only when Vibration.run invokes this callback.
                Vibration.run(applicationContext!!) {
                    result.success(null)
                }
            }
            "device.app.id" -> {
                result.success(Device.bundleIdentifier(applicationContext!!))
            }
            "device.app.version" -> {
                result.success(Device.bundleShortVersion(applicationContext!!))
            }
            "device.app.buildNumber" -> {
                result.success(Device.buildNumber(applicationContext!!))
            }
            "device.app.name" -> {
                result.success(Device.bundleAppName(applicationContext!!))
            }
            "device.os.name" -> {
                result.success(Device.systemName())
            }
            "device.os.version" -> {
                result.success(Device.systemVersion())
            }
            "device.model" -> {
                result.success(Device.model())
            }
            "device.uuid" -> {
                // Returns the platform's ANDROID_ID setting string.
                result.success(Device.deviceUUID(applicationContext!!))
            }
            "device.locale.languages" -> {
                result.success(Device.getPreferredLanguages())
            }
            "device.defaultBrowser.get" -> {
                var packageName: String? = null
                // resolveActivity with MATCH_DEFAULT_ONLY finds the activity that would open a
                // plain web URL, and its package name is what gets reported.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
                val resolveInfo: ResolveInfo? = applicationContext!!.packageManager
                        .resolveActivity(
                                browserIntent,
                                PackageManager.MATCH_DEFAULT_ONLY
                        )

                // If nothing resolves, null is sent to Dart.
                if (resolveInfo?.activityInfo != null) {
                    packageName = resolveInfo.activityInfo.packageName
                }

                result.success(packageName)
            }
            "device.brightness.get" -> {
                if (activity != null) {
                    // The helper gives a Float in window brightness scale, or null when the system
                    // setting can't be read. It is widened to Double for the channel.
                    val currentBrightness = ScreenBrightness.getScreenBrightness(activity!!)
                    result.success(currentBrightness?.toDouble())
                } else {
                    result.success(null)
                }
            }
            "device.brightness.set" -> {
                // The argument is expected as a Double and narrowed to Float for the window
                // attribute.
                val newBrightness = call.arguments as Double

                if (activity != null) {
                    result.success(
                        ScreenBrightness.setScreenBrightness(
                            activity!!,
                            newBrightness.toFloat()
                        )
                    )
                } else {
                    result.success(false)
                }
            }
            "device.brightness.reset" -> {
                if (activity != null) {
                    // The reply is the Boolean from the reset, which removes the window override.
                    result.success(ScreenBrightness.resetScreenBrightness(activity!!))
                } else {
                    result.success(false)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }
}
