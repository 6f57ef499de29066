/*
 * Builds an ssh command that forwards a loopback port through a jump host to a target host and
 * port, and turns ssh's output into a readable error when the tunnel fails. createProcessSpec
 * checks the host and finds ssh before building arguments, while describeFailure matches known ssh
 * messages.
 */
package app.datasource

import com.altatix.datasource.tunnel.Via
import com.altatix.process.ProcessSpec

/**
 * Builds the plain [ProcessSpec] for an SSH local-forward tunnel.
 */
class TunnelSpecBuilder(
  private val tools: TunnelToolFinder = TunnelToolFinder(),
) : TunnelProcessFactory {
  override suspend fun createProcessSpec(
    via: Via,
    targetHost: String,
    targetPort: Int,
    localPort: Int,
  ): ProcessSpec {
    // A blank host names no jump host, so ask for one.
    val jumpHost =
      via.host?.trim()?.takeIf { it.isNotEmpty() }
        ?: throw TunnelException("Name the jump host to go through: an alias from ~/.ssh/config, or user@host.")
    // The host lands on ssh's command line, so an option-looking host
    // would reach ssh as an option.
    if (jumpHost.startsWith("-")) {
      throw TunnelException("A jump host is a name, not an option: $jumpHost.")
    }
    val ssh =
      tools.findExecutable("ssh")
        ?: throw TunnelException("This machine has no ssh.", "ssh")
    // BatchMode stops ssh from prompting, so a missing key fails instead of hanging, and
    // ExitOnForwardFailure makes ssh exit if the local port cannot be bound. The "--" ends options
    // before the host.
    val args =
      listOf(
        ssh.toString(),
        "-N",
        "-o", "BatchMode=yes",
        "-o", "ExitOnForwardFailure=yes",
        "-o", "ServerAliveInterval=30",
        "-o", "ConnectTimeout=15",
        "-L", "127.0.0.1:$localPort:$targetHost:$targetPort",
        "--",
        jumpHost,
      )
    // Merging stderr into stdout puts ssh's error messages in the same output lines as everything
    // else.
    return ProcessSpec(args, redirectErrorStream = true)
  }

  override fun describeFailure(
    via: Via,
    output: List<String>,
    opening: Boolean,
  ): TunnelException {
    val reason = output.joinToString("\n")
    // The last non-blank line is added only to the fallback messages. For example, output ["", "
    // kex error ", ""] gives " ssh said: kex error".
    val lastLine = output.lastOrNull { it.isNotBlank() }?.trim()
    val detail = lastLine?.let { " ssh said: $it" } ?: ""
    val message =
      when {
        // Known causes are checked before the opening flag, so a refused key reads the same
        // whether the tunnel was opening or already up.
        reason.contains("Permission denied") ->
          "${via.host} refused your SSH key. Add the key it expects to your ssh agent (ssh-add), or name it in ~/.ssh/config for this host."
        reason.contains("Host key verification failed") ->
          "${via.host} is not in your known hosts yet. Connect to it once in a terminal (ssh ${via.host}) to accept its key, then try again."
        reason.contains("Could not resolve hostname") ->
          "No host is called ${via.host}: check the name, or add it to ~/.ssh/config."
        reason.contains("Connection timed out") || reason.contains("Operation timed out") ->
          "${via.host} did not answer: it may need a VPN, or only let some addresses in."
        reason.contains("Connection refused") ->
          "${via.host} answered but no SSH server listens there."
        opening -> "The tunnel through ${via.host} did not open in time.$detail"
        else -> "The tunnel through ${via.host} closed.$detail"
      }
    return TunnelException(message)
  }
}
