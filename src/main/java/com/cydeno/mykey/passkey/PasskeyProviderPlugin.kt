package com.cydeno.mykey.passkey

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONException
import org.json.JSONObject

/**
 * Capacitor plugin registered as `MyKeyPasskey`; the UI saves/clears the warm index here and
 * answers parked passkey requests.
 *
 * Surface (all resolve(); errors via reject()):
 *   - setWarmIndex { items: [{credentialId, rpId, username, displayName}] }  -> cache entries
 *   - clearWarmIndex {}                                                      -> drop cache
 *   - getPendingRequest {}                -> { pending: {...} | null } awaiting an answer
 *   - completeRequest { bridgeId, responseJson } -> hand the response to the parked callback
 *   - failRequest     { bridgeId, reason }       -> fail the parked request (default "cancelled")
 *
 * It also fires `passkeyRequest` ({ bridgeId, kind, origin, callingPackage, requestJson }) the
 * moment a request is parked.
 */
@CapacitorPlugin(name = "MyKeyPasskey")
class PasskeyProviderPlugin : Plugin() {

    override fun load() {
        super.load()
        // Mirror parked requests into the WebView as "passkeyRequest" events, retained until consumed.
        PasskeyBridge.onParked = { p ->
            val data = JSObject().apply {
                put("bridgeId", p.id)
                put("kind", p.kind)
                put("origin", p.origin)
                put("requestJson", p.requestJson)
                p.callingPackage?.let { put("callingPackage", it) }
            }
            notifyListeners("passkeyRequest", data, true)
        }
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        // The bridge and WebView are gone; later parks wait for getPendingRequest until the next
        // load().
        PasskeyBridge.onParked = null
    }

    @PluginMethod
    fun setWarmIndex(call: PluginCall) {
        // A missing items array stores an empty index instead of rejecting the call.
        val items = call.getArray("items") ?: JSArray()
        val parsed = mutableListOf<PasskeyBridge.WarmItem>()
        for (i in 0 until items.length()) {
            // getJSONObject throws JSONException if an element is not an object; the whole call is
            // rejected before warmIndex is replaced, so the old index stays.
            val obj = try {
                items.getJSONObject(i)
            } catch (e: JSONException) {
                call.reject(e.message)
                return
            }
            // optString yields an empty string for absent fields, so partial entries are still
            // stored.
            parsed.add(
                PasskeyBridge.WarmItem(
                    credentialId = obj.optString("credentialId"),
                    rpId = obj.optString("rpId"),
                    username = obj.optString("username"),
                    displayName = obj.optString("displayName"),
                )
            )
        }
        // The index is swapped in one volatile write only after every item parsed.
        PasskeyBridge.warmIndex = parsed
        call.resolve()
    }

    @PluginMethod
    fun clearWarmIndex(call: PluginCall) {
        PasskeyBridge.clearWarm()
        call.resolve()
    }

    /** Lets the UI recover a parked request even if it missed the live WebView event. */
    @PluginMethod
    fun getPendingRequest(call: PluginCall) {
        val ret = JSObject()
        val p = PasskeyBridge.latestPending()
        if (p == null) {
            // JSONObject.NULL keeps the key present so the UI sees an explicit null rather than a
            // missing field.
            ret.put("pending", JSONObject.NULL)
        } else {
            val obj = JSObject().apply {
                put("bridgeId", p.id)
                put("kind", p.kind)
                put("origin", p.origin)
                put("requestJson", p.requestJson)
                // callingPackage is omitted, not set to null, when absent, matching the event
                // payload.
                p.callingPackage?.let { put("callingPackage", it) }
            }
            ret.put("pending", obj)
        }
        call.resolve(ret)
    }

    @PluginMethod
    fun completeRequest(call: PluginCall) {
        val bridgeId = call.getString("bridgeId")
        val responseJson = call.getString("responseJson")
        // An empty responseJson string passes this check; only absent values are rejected.
        if (bridgeId == null || responseJson == null) {
            call.reject("bridgeId and responseJson are required")
            return
        }
        if (PasskeyBridge.complete(bridgeId, responseJson)) {
            call.resolve()
        } else {
            call.reject("no pending passkey request with that id")
        }
    }

    @PluginMethod
    fun failRequest(call: PluginCall) {
        val bridgeId = call.getString("bridgeId")
        val reason = call.getString("reason") ?: "cancelled"
        if (bridgeId == null) {
            call.reject("bridgeId is required")
            return
        }
        // The result is ignored, so failing an unknown or already-answered id still resolves,
        // unlike completeRequest.
        PasskeyBridge.fail(bridgeId, reason)
        call.resolve()
    }
}
