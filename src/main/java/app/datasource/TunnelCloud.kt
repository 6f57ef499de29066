package app.datasource

import com.altatix.datasource.tunnel.TunnelHost

// The cloud account behind a tunnel: the hosts it can tunnel through and the environment with
// its credentials to open a tunnel with.
interface TunnelCloud {
    /**
     * Hosts in the account's region that a tunnel can go through. Returns an empty list while
     * disconnected.
     */
    suspend fun listTunnelHosts(account: String, region: String): List<TunnelHost>

    /**
     * The result is merged into the tunnel process's environment.
     */
    suspend fun loadCredentials(account: String, region: String): Map<String, String>

    companion object {
        // Used while no cloud account is connected.
        val disconnected: TunnelCloud = object : TunnelCloud {
            override suspend fun listTunnelHosts(
                account: String,
                region: String,
            ): List<TunnelHost> = emptyList()

            // This throws instead of returning an empty map, so the tunnel fails with a message
            // saying how to connect.
            override suspend fun loadCredentials(
                account: String,
                region: String,
            ): Map<String, String> = throw TunnelException(
                "No cloud account is connected to open a Session Manager tunnel with: " +
                    "connect one in Tools → Cloud.",
            )
        }
    }
}
