package com.cydeno.mykey.autofill

import android.content.Context
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Process-scoped, in-memory holder for in-flight autofill fill and save requests, keyed by token.
 *
 * Also hosts the [sessionHint], persisted to SharedPreferences.
 */
object AutofillPendingStore {

    private val fills = LinkedHashMap<String, FillContext>()
    private val saves = LinkedHashMap<String, SaveContext>()
    val router = FillResultRouter()

    /**
     * A random UUID string, 36 characters, one per request.
     */
    fun newToken(): String = UUID.randomUUID().toString()

    // ── fill requests ───────────────────────────────────────────────────────────

    @Synchronized fun putFill(ctx: FillContext) { fills[ctx.token] = ctx }
    @Synchronized fun fillContext(token: String): FillContext? = fills[token]
    @Synchronized fun dropFill(token: String) { fills.remove(token) }

    // ── pending save (outgoing credential) ──────────────────────────────────────

    /** Park a captured credential until it's dropped. */
    @Synchronized fun putSave(ctx: SaveContext) { saves[ctx.token] = ctx }

    /** The captured values for a save token, or null if none is parked for it. */
    @Synchronized fun saveValues(token: String): Pair<String, String>? =
        saves[token]?.let { Pair(it.username, it.password) }

    @Synchronized fun dropSave(token: String) { saves.remove(token) }

    /**
     * The most recently parked fill or save, or null. Where both are present the save is
     * preferred.
     */
    @Synchronized fun pendingDescriptor(): PendingDescriptor? {
        // When both are present the save wins, even if the fill is newer.
        val fill = fills.values.lastOrNull()
        val save = saves.values.lastOrNull()
        return when {
            fill != null && save == null -> toDescriptor(fill)
            save != null && fill == null -> toDescriptor(save)
            fill != null && save != null -> toDescriptor(save) // tie-break: settle the pending save
            else -> null
        }
    }

    private fun toDescriptor(ctx: FillContext) = PendingDescriptor(
        "fill", ctx.token, ctx.packageName, ctx.appLabel, ctx.webDomain, ctx.certSha256,
    )

    private fun toDescriptor(ctx: SaveContext) = PendingDescriptor(
        "save", ctx.token, ctx.packageName, ctx.appLabel, ctx.webDomain, ctx.certSha256,
    )

    // ── one-shot completion ─────────────────────────────────────────────────────

    /**
     * Delivers the chosen credential into the [FillResultRouter] (which the [AutofillAuthActivity]
     * trampoline is awaiting) and, if a waiter was pending, drops the context. True iff a waiter
     * was pending.
     */
    fun completeFill(token: String, username: String, password: String): Boolean {
        // On false (no waiter), the fill context stays parked.
        val ok = router.complete(token, username, password)
        if (ok) dropFill(token)
        return ok
    }

    /** Cancels a pending fill and drops its context. */
    fun cancelFill(token: String): Boolean {
        val ok = router.cancel(token)
        // Unlike completeFill, the context is dropped even when no waiter was pending.
        dropFill(token)
        return ok
    }

    // ── session hint ────────────────────────────────────────────────────────────

    val sessionHint = SessionHint()

    fun loadSessionHint(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // If nothing was ever saved, the hint loads as locked with expiry 0.
        sessionHint.unlocked = prefs.getBoolean(KEY_UNLOCKED, false)
        sessionHint.expiresAtMs = prefs.getLong(KEY_EXPIRES, 0L)
    }

    fun saveSessionHint(context: Context, unlocked: Boolean, expiresAtMs: Long) {
        // The in-memory hint updates immediately; apply() writes the preferences asynchronously.
        sessionHint.unlocked = unlocked
        sessionHint.expiresAtMs = expiresAtMs
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_UNLOCKED, unlocked)
            .putLong(KEY_EXPIRES, expiresAtMs)
            .apply()
    }

    private const val PREFS = "mykey_autofill"
    private const val KEY_UNLOCKED = "session_unlocked"
    private const val KEY_EXPIRES = "session_expires_at_ms"
}
