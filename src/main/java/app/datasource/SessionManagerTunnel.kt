/*
 * Checks a tunnel's Via settings and the local tools, then builds the process spec that runs aws
 * ssm start-session with the remote-host port-forwarding document, using TunnelCloud's credentials
 * and the finder's search path. When that process fails, describeFailure picks a message by the
 * error names found in its output. Both methods report problems as TunnelException, and set tool
 * when a missing program is the cause.
 */
package app.datasource

import com.altatix.datasource.tunnel.Via
import com.altatix.process.ProcessSpec

// Builds the AWS CLI command that opens a Session Manager port-forwarding tunnel through an EC2
// instance to a remote host, and turns the output of a failed tunnel into a readable error.
class SessionManagerTunnel(
    private val cloud: TunnelCloud,
    private val tools: TunnelToolFinder,
) : TunnelProcessFactory {

    override suspend fun createProcessSpec(
        via: Via,
        host: String,
        port: Int,
        localPort: Int,
    ): ProcessSpec {
        // The value is trimmed and then matched against instanceIdPattern, so " i-0abc1234 "
        // passes. An id with capital hex digits fails with the same message as a missing id.
        val instance = via.instance?.trim()?.takeIf { it.matches(instanceIdPattern) }
            ?: throw TunnelException("Choose the instance to go through (i-…).")
        val account = via.account
            ?: throw TunnelException("Choose the AWS account the instance is in.")
        val region = via.region?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw TunnelException("Choose the instance's region.")
        // Settings are checked before tools, so a missing instance, account or region is reported
        // even on a machine without the CLI.
        val aws = tools.findExecutable("aws") ?: throw TunnelException(
            "This machine has no AWS CLI, which opens Session Manager tunnels.",
            tool = "aws",
        )
        if (tools.findExecutable("session-manager-plugin") == null) {
            throw TunnelException(
                "Session Manager's plugin for the AWS CLI is not installed.",
                tool = "session-manager-plugin",
            )
        }
        // Each value sits in a one-element string array. For example, host db.internal, port 5432
        // and localPort 15432 give
        // {"host":["db.internal"],"portNumber":["5432"],"localPortNumber":["15432"]}.
        val parameters = "{\"host\":[\"$host\"],\"portNumber\":[\"$port\"],\"localPortNumber\":[\"$localPort\"]}"
        // loadCredentials runs while the spec is built, after both tools are found, and with
        // TunnelCloud.disconnected it throws here. PATH is added last, so it replaces any PATH the
        // credentials map holds.
        return ProcessSpec(
            command = listOf(
                aws.toString(),
                "ssm",
                "start-session",
                "--target",
                instance,
                "--document-name",
                "AWS-StartPortForwardingSessionToRemoteHost",
                "--parameters",
                parameters,
                "--region",
                region,
            ),
            environment = cloud.loadCredentials(account = account, region = region) +
                ("PATH" to tools.searchPathString()),
            removeEnvironmentNames = setOf("AWS_PROFILE", "AWS_DEFAULT_PROFILE"),
            stopOnCancel = true,
        )
    }

    override fun describeFailure(
        via: Via,
        output: List<String>,
        opening: Boolean,
    ): TunnelException {
        val text = output.joinToString("\n")
        // This takes the last non-blank line, trimmed: output ["Starting session", "Connection
        // lost  ", ""] gives " AWS said: Connection lost". Only the two fallback messages use it.
        val said = output.lastOrNull { it.isNotBlank() }?.trim()
        val detail = if (said != null) " AWS said: $said" else ""
        val instance = via.instance
        // This is checked before the when, and unlike the other cases it keeps tool set.
        return if (text.contains("SessionManagerPlugin is not found")) {
            TunnelException(
                "Session Manager's plugin for the AWS CLI is not installed.",
                tool = "session-manager-plugin",
            )
        } else {
            // Branches are tried in order, so output naming both TargetNotConnected and
            // AccessDeniedException reports the agent as offline.
            val message = when {
                "TargetNotConnected" in text ->
                    "$instance is not connected to Session Manager now: its SSM agent is offline, or it is stopped."
                "AccessDeniedException" in text || "is not authorized" in text ->
                    "Your AWS sign-in may not start Session Manager sessions on $instance (ssm:StartSession)."
                "ExpiredToken" in text || "expired" in text.lowercase() ->
                    "Your AWS sign-in has expired: sign in again in Tools → Cloud."
                "InvalidDocument" in text ->
                    "This account does not have Session Manager's port forwarding to remote hosts (AWS-StartPortForwardingSessionToRemoteHost)."
                // opening tells a tunnel that never came up apart from one that dropped later.
                opening -> "The Session Manager tunnel through $instance did not open in time.$detail"
                else -> "The Session Manager tunnel through $instance closed.$detail"
            }
            TunnelException(message)
        }
    }

    companion object {
        // An EC2 instance id: "i-" and 8 to 17 hex digits.
        val instanceIdPattern = Regex("^i-[0-9a-f]{8,17}$")
    }
}
