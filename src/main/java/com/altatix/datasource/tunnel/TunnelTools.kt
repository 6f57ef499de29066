package com.altatix.datasource.tunnel

/** Which tunnel prerequisites are present. */
data class TunnelTools(val programs: TunnelToolStatus, val sshHosts: List<String>)
