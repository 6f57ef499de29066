package com.altatix.secrets

/**
 * Names the password vault's key that holds a connection's password. It is carried and stored
 * with the profile instead of the password, so several connections can share one password.
 */
data class SecretRef(val key: String)
