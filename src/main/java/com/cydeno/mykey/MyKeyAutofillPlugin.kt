package com.cydeno.mykey

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.autofill.AutofillManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.cydeno.mykey.autofill.AutofillIntents
import com.cydeno.mykey.autofill.AutofillPendingStore

/**
 * Bridges Android Autofill requests to the WebView. Fill and save launches are surfaced as an
 * `autofillRequest` event; the JS side reads the pending request, and completes or cancels it
 * through this plugin, which hands the result to [AutofillPendingStore].
 */
@CapacitorPlugin(name = "MyKeyAutofill")
class MyKeyAutofillPlugin : Plugin() {

    /**
     * load runs once, so it covers a cold start where the fill or save intent is the launch
     * intent. Later launches arrive through handleOnNewIntent.
     */
    override fun load() {
        super.load()
        // If this launch was an autofill request, notify the JS side.
        handleIntent(activity?.intent)
    }

    /** A fill/save launch on an already-running app: surface it as an autofillRequest. */
    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // A null intent or any other action is ignored. The event carries no payload; JS calls
        // getPendingRequest to learn what is pending.
        if (intent?.action == AutofillIntents.ACTION_FILL || intent?.action == AutofillIntents.ACTION_SAVE) {
            notifyListeners("autofillRequest", JSObject())
        }
    }

    /**
     * Returns the pending request (fill or save), or `null`. No plaintext values — request
     * metadata and token only.
     */
    @PluginMethod
    fun getPendingRequest(call: PluginCall) {
        // Only one request is reported at a time, chosen by the store: a parked save wins over a
        // fill.
        val d = AutofillPendingStore.pendingDescriptor()
        if (d == null) {
            call.resolve(null)
            return
        }
        val obj = JSObject()
        obj.put("kind", d.kind)
        obj.put("token", d.token)
        // Absent optional fields are left out of the object rather than sent as null.
        d.packageName?.let { obj.put("packageName", it) }
        d.appLabel?.let { obj.put("appLabel", it) }
        d.webDomain?.let { obj.put("webDomain", it) }
        d.certSha256?.let { obj.put("certSha256", it) }
        call.resolve(obj)
    }

    /**
     * The captured username and password for a parked save `{token}`, or `null`. Paired with
     * [acknowledgeSave] below.
     */
    @PluginMethod
    fun getPendingSaveValues(call: PluginCall) {
        val token = call.getString("token")
        // A missing token and an unknown token both resolve null.
        val values = if (token != null) AutofillPendingStore.saveValues(token) else null
        if (values == null) {
            call.resolve(null)
            return
        }
        val obj = JSObject()
        obj.put("username", values.first)
        obj.put("password", values.second)
        call.resolve(obj)
    }

    /**
     * Completes a fill with `{token, username, password}` from JS. `completed` is `false` when no
     * waiter was pending for the token.
     */
    @PluginMethod
    fun completeFill(call: PluginCall) {
        val token = call.getString("token")
        // A missing username or password becomes an empty string, so a fill can complete with
        // blank values. A missing token never completes.
        val username = call.getString("username") ?: ""
        val password = call.getString("password") ?: ""
        val completed = token != null && AutofillPendingStore.completeFill(token, username, password)
        val obj = JSObject()
        obj.put("completed", completed)
        call.resolve(obj)
    }

    /** Drops the parked save values for a token once the JS side has handled them. */
    @PluginMethod
    fun acknowledgeSave(call: PluginCall) {
        val token = call.getString("token")
        // A missing token is a silent no-op; the call still resolves.
        if (token != null) AutofillPendingStore.dropSave(token)
        call.resolve(JSObject())
    }

    /** Cancels a pending fill. */
    @PluginMethod
    fun cancelRequest(call: PluginCall) {
        val token = call.getString("token")
        // cancelFill drops the context even when no waiter was pending.
        if (token != null) AutofillPendingStore.cancelFill(token)
        call.resolve(JSObject())
    }

    /**
     * Persists the session-unlock hint (unlocked flag and expiry) to SharedPreferences.
     */
    @PluginMethod
    fun setSessionState(call: PluginCall) {
        val unlocked = call.getBoolean("unlocked") ?: false
        // A whole JS number such as Date.now() arrives as a Long, a fractional one as a Double;
        // optLong takes either. A missing expiry is stored as 0, and a missing flag as locked.
        val expiresAtMs = call.data.optLong("expiresAtMs")
        // With no context nothing is persisted, yet the call still resolves.
        context?.let { AutofillPendingStore.saveSessionHint(it, unlocked, expiresAtMs) }
        call.resolve(JSObject())
    }

    /** Whether autofill is supported and this app's autofill service is enabled. */
    @PluginMethod
    fun serviceState(call: PluginCall) {
        val obj = JSObject()
        // Autofill exists from API 26, but enabled is only checked from API 28. On 26–27 this
        // reports supported=true and enabled=false.
        val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        var enabled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val afm = context?.getSystemService(AutofillManager::class.java)
            enabled = afm != null && afm.isAutofillSupported && afm.hasEnabledAutofillServices()
        }
        obj.put("supported", supported)
        obj.put("enabled", enabled)
        call.resolve(obj)
    }

    /**
     * Opens the system autofill picker for this app (`REQUEST_SET_AUTOFILL_SERVICE`), falling back
     * to the general settings screen.
     */
    @PluginMethod
    fun openAutofillSettings(call: PluginCall) {
        val currentActivity = activity
        // The per-app picker is used only on API 28+ when autofill is supported. Otherwise the
        // general settings screen opens.
        if (currentActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            context?.getSystemService(AutofillManager::class.java)?.isAutofillSupported == true
        ) {
            currentActivity.startActivity(
                Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
                    .setData(Uri.parse("package:${currentActivity.packageName}"))
            )
            call.resolve(JSObject())
            return
        }
        // With no activity, nothing opens and the call still resolves.
        currentActivity?.startActivity(Intent(Settings.ACTION_SETTINGS))
        call.resolve(JSObject())
    }
}
