package com.altatix.datasource.tunnel

/** How a tunnel is reached: [SSH] or [SSM]. */
data class Via(
    val kind: String, // ssh | ssm
    val host: String? = null,
    val account: String? = null,
    val region: String? = null,
    val instance: String? = null,
) {
    /**
     * Expected values of kind; this class does not limit kind to them.
     */
    companion object {
        const val SSH = "ssh"
        const val SSM = "ssm"
    }
}
