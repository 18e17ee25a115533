package com.cydeno.mykey.autofill

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.autofill.Dataset
import android.view.WindowManager
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import com.cydeno.mykey.MainActivity
import com.cydeno.mykey.R

/**
 * Transient trampoline for an authenticated autofill. It looks up the parked [FillContext] for the
 * token, opens the MyKey app, and waits for the token-keyed [FillResultRouter] to deliver the
 * chosen credential. Then it returns the dataset via `EXTRA_AUTHENTICATION_RESULT` and finishes.
 */
class AutofillAuthActivity : Activity() {

    /**
     * Router callbacks may arrive on any thread; deliver is posted here so it always runs on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var token: String? = null
    /**
     * Guards deliver and finishCanceled so that exactly one result is set, whether a result, a
     * cancel or the timeout comes first.
     */
    private var delivered = false

    // Bound the wait: cancel the fill if no result arrives in time.
    private val timeout = Runnable {
        // cancelFill can also make the router post Canceled; the delivered flag absorbs that
        // second outcome.
        token?.let { AutofillPendingStore.cancelFill(it) }
        finishCanceled()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep this window out of screenshots and Recents thumbnails.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val t = intent.getStringExtra(AutofillIntents.EXTRA_TOKEN)
        val ctx = t?.let { AutofillPendingStore.fillContext(it) }
        // An unknown or already dropped token cancels at once, and the app is not opened.
        if (t == null || ctx == null) {
            finishCanceled()
            return
        }
        token = t
        // The waiter is registered before the app is launched, so a completion can't arrive with
        // nobody waiting.
        AutofillPendingStore.router.register(t) { outcome -> handler.post { deliver(outcome, ctx) } }
        // Five minutes.
        handler.postDelayed(timeout, 5 * 60 * 1000L)

        startActivity(
            Intent(this, MainActivity::class.java)
                .setAction(AutofillIntents.ACTION_FILL)
                .putExtra(AutofillIntents.EXTRA_TOKEN, t)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    private fun deliver(outcome: FillOutcome, ctx: FillContext) {
        if (delivered) return
        delivered = true
        handler.removeCallbacks(timeout)

        when (outcome) {
            is FillOutcome.Filled -> {
                val presentation = RemoteViews(packageName, R.layout.autofill_dataset).apply {
                    setTextViewText(R.id.autofill_title, "MyKey")
                    setTextViewText(R.id.autofill_subtitle, ctx.appLabel ?: "")
                }
                val builder = Dataset.Builder(presentation)
                // Every username id gets the same value, and so does every password id.
                for (id in ctx.usernameIds) {
                    builder.setValue(id, AutofillValue.forText(outcome.username), presentation)
                }
                for (id in ctx.passwordIds) {
                    builder.setValue(id, AutofillValue.forText(outcome.password), presentation)
                }
                setResult(
                    Activity.RESULT_OK,
                    Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, builder.build()),
                )
                finish()
            }
            // deliver has already claimed the single result, so finishCanceled would return early.
            FillOutcome.Canceled -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    private fun finishCanceled() {
        if (delivered) return
        delivered = true
        handler.removeCallbacks(timeout)
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onDestroy() {
        handler.removeCallbacks(timeout)
        // If no outcome arrived, the waiter is removed so a later completeFill for this token
        // finds none.
        if (!delivered) token?.let { AutofillPendingStore.router.unregister(it) }
        super.onDestroy()
    }
}
