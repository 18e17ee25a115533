package com.cydeno.mykey.autofill

/**
 * A credential typed into a form and captured by a save request, parked until the app handles
 * it. Package and cert follow the same web/app rule as [FillContext].
 */
data class SaveContext(
  val token: String,
  val packageName: String?,
  val appLabel: String?,
  val webDomain: String?,
  val certSha256: String?,
  val username: String,
  val password: String,
)
