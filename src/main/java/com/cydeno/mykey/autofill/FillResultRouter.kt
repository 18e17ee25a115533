package com.cydeno.mykey.autofill

// Maps autofill tokens to waiters; each waiter is removed and invoked at most once,
// either with the filled credential or with a cancellation.
class FillResultRouter {
  private val waiters = HashMap<String, (FillOutcome) -> Unit>()

  @Synchronized
  fun register(token: String, waiter: (FillOutcome) -> Unit) {
    waiters[token] = waiter
  }

  @Synchronized
  fun unregister(token: String) {
    waiters.remove(token)
  }

  fun hasWaiter(token: String): Boolean = synchronized(this) { token in waiters }

  fun complete(token: String, username: String, password: String): Boolean {
    // The waiter is removed under the lock but invoked outside it, so a token fires at most once
    // and a waiter may re-enter the router.
    val waiter = synchronized(this) { waiters.remove(token) } ?: return false
    waiter(FillOutcome.Filled(username, password))
    return true
  }

  /**
   * Returns false when the token is unknown or was already completed or canceled.
   */
  fun cancel(token: String): Boolean {
    val waiter = synchronized(this) { waiters.remove(token) } ?: return false
    waiter(FillOutcome.Canceled)
    return true
  }
}
