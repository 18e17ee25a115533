package com.cydeno.mykey.autofill

/**
 * The session state the UI last reported, used to label datasets. The session counts as unlocked
 * only while [unlocked] is set and `now` is before [expiresAtMs].
 */
class SessionHint {
  @Volatile var unlocked: Boolean = false
  @Volatile var expiresAtMs: Long = 0L

  private fun unlockedAt(now: Long) = unlocked && now < expiresAtMs

  fun label(now: Long): String = if (unlockedAt(now)) "MyKey" else "MyKey (locked)"

  fun subtitle(now: Long): String = if (unlockedAt(now)) "Tap to fill" else "Unlock MyKey to fill"
}
