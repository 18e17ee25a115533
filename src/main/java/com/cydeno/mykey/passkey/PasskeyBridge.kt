package com.cydeno.mykey.passkey

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * In-process handoff between whoever parks a passkey request and [PasskeyProviderPlugin], which
 * lives in the app's WebView.
 *
 * Lifecycle of one request:
 *   1. It is parked here with a [PasskeyBridge.Pending] whose [Pending.id] identifies it, and a
 *      callback to invoke when it's answered. The same record is passed to `onParked` so an
 *      already-open UI sees it immediately.
 *   2. The UI calls completeRequest(id, json) -> [complete], which invokes the parked callback
 *      with the response JSON. On cancel/failure it uses [fail] instead, which invokes the callback
 *      with the reason.
 */
object PasskeyBridge {

    data class Pending(
        val id: String,
        val kind: String,
        val origin: String,
        val requestJson: String,
        val callingPackage: String?,
    )

    /** Lightweight warm-index row. */
    data class WarmItem(
        val credentialId: String,
        val rpId: String,
        val username: String,
        val displayName: String,
    )

    private val pending = ConcurrentHashMap<String, Pending>()
    private val callbacks = ConcurrentHashMap<String, (responseJson: String?, error: String?) -> Unit>()

    /** Listener the plugin wires up at load() to mirror parks into an open WebView. */
    @Volatile var onParked: ((Pending) -> Unit)? = null

    /** Stash the warm-index snapshot pushed by the UI. */
    @Volatile var warmIndex: List<WarmItem> = emptyList()

    /** Park a request awaiting the user's answer. Returns the Pending with its generated id. */
    fun park(
        kind: String,
        origin: String,
        requestJson: String,
        callingPackage: String?,
        callback: (responseJson: String?, error: String?) -> Unit,
    ): Pending {
        // Random UUID ids make collisions with a still-parked request practically impossible, so
        // the map writes never overwrite one.
        val p = Pending(UUID.randomUUID().toString(), kind, origin, requestJson, callingPackage)
        pending[p.id] = p
        callbacks[p.id] = callback
        // Invoked on the parking thread after both maps hold the entry, so a listener that answers
        // at once finds the callback.
        onParked?.invoke(p)
        return p
    }

    /**
     * ConcurrentHashMap keeps no insertion order, so with several parked requests this is an
     * arbitrary one, not necessarily the newest; null when none is parked.
     */
    fun latestPending(): Pending? = pending.values.firstOrNull()

    fun allPending(): List<Pending> = pending.values.toList()

    /** Resolve a parked request successfully. Returns false if the id was already gone. */
    fun complete(id: String, responseJson: String): Boolean {
        // Removing the callback first is the claim on the request: ConcurrentHashMap.remove
        // returns it to only one caller, so a racing complete and fail cannot both invoke it.
        val cb = callbacks.remove(id) ?: return false
        pending.remove(id)
        cb(responseJson, null)
        return true
    }

    /** Resolve a parked request as a failure/cancel. Returns false if the id was already gone. */
    fun fail(id: String, reason: String): Boolean {
        // Same single-claim rule as complete; whichever of the two removes the callback first
        // wins, the other returns false.
        val cb = callbacks.remove(id) ?: return false
        pending.remove(id)
        cb(null, reason)
        return true
    }

    /** Drop the warm index. */
    fun clearWarm() {
        // Replaces rather than mutates, since readers may hold the old list reference.
        warmIndex = emptyList()
    }
}
