package com.cydeno.mykey

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * Starts MainActivity as Android would, after doing the device's part (an installed WebView), and
 * calls its plugins as the web UI does, through the bridge's `androidBridge` message handler.
 */
class AppHarness(intent: Intent? = null) {
  val controller: ActivityController<MainActivity>
  val activity: MainActivity
  private var calls = 0

  init {
    ShadowWebView.setCurrentWebViewPackage(
      PackageInfo().apply {
        packageName = "com.google.android.webview"
        versionName = "131.0.6778.135"
      },
    )
    controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    activity = controller.get()
  }

  /** Posts `{callbackId, pluginId, methodName, options}` and returns the answer the UI receives. */
  fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()) =
    answer(post(pluginId, methodName, options))

  /** Posts a call as the web UI does and returns its callbackId without waiting. */
  fun post(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
    val callbackId = "test-${++calls}"
    val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
    handler.postMessage(
      JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
        .put("methodName", methodName).put("options", options).toString(),
    )
    return callbackId
  }

  /** The next message the UI receives for [callbackId]. */
  fun answer(callbackId: String): JSONObject {
    val webView = activity.bridge.webView
    // The plugin runs on the bridge's own thread; its answer is evaluated on the main looper.
    repeat(500) {
      shadowOf(Looper.getMainLooper()).idle()
      val js = shadowOf(webView).lastEvaluatedJavascript
      if (js != null && js.contains("\"callbackId\":\"$callbackId\"")) {
        webView.evaluateJavascript("", null) // consumed, so a later message can't be mistaken for it
        return JSONObject(js.substringAfter("fromNative(").substringBeforeLast(")"))
      }
      Thread.sleep(10)
    }
    throw AssertionError("no answer to $callbackId")
  }
}
