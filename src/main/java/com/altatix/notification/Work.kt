package com.altatix.notification

/** A piece of long-running work as it is shown while it runs: its kind of job and a title. */
data class Work(val id: String, val title: String)
