package runner

/** Holds what a command prints, up to [maxBytes]; [runProcess] runs commands through it. */
interface CommandCache {
    val maxBytes: Int
}

/** Keeps at most [maxBytes] of each command's output; the rest is counted and dropped. */
class BoundedCommandCache(override val maxBytes: Int) : CommandCache
