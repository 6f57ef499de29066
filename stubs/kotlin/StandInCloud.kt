// Stand-in for a signed-in cloud account (signing in to AWS is a service of the rest of the app),
// compiled with the tests. It lists the hosts a test gives it for an account and region, and hands
// a Session Manager tunnel that account's credentials as the environment the AWS CLI reads.
package stubs

import app.datasource.TunnelCloud
import app.datasource.TunnelException
import com.altatix.datasource.tunnel.TunnelHost

class StandInCloud(
    private val accounts: Map<String, Account>,
) : TunnelCloud {
    class Account(val accessKey: String, val secretKey: String, val hosts: Map<String, List<TunnelHost>> = emptyMap())

    override suspend fun listTunnelHosts(account: String, region: String): List<TunnelHost> =
        accounts[account]?.hosts?.get(region).orEmpty()

    override suspend fun loadCredentials(account: String, region: String): Map<String, String> {
        val signedIn = accounts[account] ?: throw TunnelException("No cloud account $account is signed in.")
        return mapOf(
            "AWS_ACCESS_KEY_ID" to signedIn.accessKey,
            "AWS_SECRET_ACCESS_KEY" to signedIn.secretKey,
            "AWS_REGION" to region,
        )
    }
}
