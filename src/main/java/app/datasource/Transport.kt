package app.datasource

// A key-value store, obtained from `Transport.defaults`.
interface Transport {
    // One stored value, or null when nothing is stored under the key.
    suspend fun fetch(key: String): String?

    // Store the given value at the given key, replacing anything already stored there.
    suspend fun store(key: String, value: String)

    // Remove whatever is stored at the given key.
    suspend fun forget(key: String)

    /**
     * The default store keeps nothing, so its fetch always returns null and store and forget
     * return without effect.
     */
    companion object {
        // The default implementation, which stores nothing: every fetch finds nothing and every write is dropped.
        val defaults: Transport =
            object : Transport {
                // Every key reads as absent, so callers of defaults must treat null as the normal
                // case.
                override suspend fun fetch(key: String): String? = null

                override suspend fun store(
                    key: String,
                    value: String,
                ) {
                }

                override suspend fun forget(key: String) {
                }
            }
    }
}
