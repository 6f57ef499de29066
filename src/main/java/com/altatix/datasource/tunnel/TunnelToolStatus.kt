/*
 * Holds one Boolean flag each for ssh, aws and plugin.
 */
package com.altatix.datasource.tunnel

data class TunnelToolStatus(val ssh: Boolean, val aws: Boolean, val plugin: Boolean)
