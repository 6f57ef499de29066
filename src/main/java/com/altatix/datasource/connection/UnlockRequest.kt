package com.altatix.datasource.connection

/**
 * Carries a [password] to unlock a connection; [remember] tells whether the password
 * should be kept.
 */
data class UnlockRequest(
  val password: String = "",
  val remember: Boolean = true,
)
