package com.cydeno.mykey.autofill

/**
 * Shared intent contract for autofill launches of MainActivity; each carries the per-request
 * `token`.
 */
object AutofillIntents {
    /** Launch MainActivity to resolve a fill request. */
    const val ACTION_FILL = "com.cydeno.mykey.AUTOFILL_FILL"

    /** Launch MainActivity to handle a save request. */
    const val ACTION_SAVE = "com.cydeno.mykey.AUTOFILL_SAVE"

    /** The per-request token both launch intents carry. */
    const val EXTRA_TOKEN = "com.cydeno.mykey.AUTOFILL_TOKEN"
}
