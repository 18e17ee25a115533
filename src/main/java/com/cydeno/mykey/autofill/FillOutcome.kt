package com.cydeno.mykey.autofill

/**
 * What a [FillResultRouter] waiter receives: the credential chosen in the app, or a cancellation.
 */
sealed class FillOutcome {
  data class Filled(val username: String, val password: String) : FillOutcome()
  object Canceled : FillOutcome()
}
