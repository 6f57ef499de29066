/*
 * Describes one tunnel host; name, vpc and platform may be null, while online is always set.
 */
package com.altatix.datasource.tunnel

data class TunnelHost(val id: String, val name: String?, val vpc: String?, val platform: String?, val online: Boolean)
