/*
 * Maps a tool name to Homebrew arguments, finds brew, and runs it under a Work progress span with
 * a ten-minute limit. When the install succeeds, it returns a fresh check of the tools. The span
 * begins only after both lookups pass, and one of complete, cancel or fail ends it.
 */
package app.datasource

import com.altatix.datasource.tunnel.TunnelToolStatus
import com.altatix.notification.Work
import com.altatix.process.ProcessSpec
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes

// Installs the programs a tunnel needs (the AWS CLI and its Session Manager plugin) with
// Homebrew, shown as a Work item while it runs.
class ToolInstaller(
    private val tools: TunnelToolFinder = TunnelToolFinder(),
    private val executor: ProcessExecutor = DefaultProcessExecutor(),
    private val tasks: ProgressTracker = ProgressTracker.default,
) {
    // Installs the given tool with Homebrew and returns the tools' status afterwards.
    suspend fun installTool(tool: String): TunnelToolStatus {
        val packages = installPackages[tool]
            ?: throw TunnelException("Not a program a tunnel installs: $tool.")
        // installDocs has the same keys as installPackages, so getValue cannot miss once the
        // lookup above has succeeded.
        val brew = tools.findExecutable("brew") ?: throw TunnelException(
            "Installing $tool needs Homebrew, which this machine does not have. " +
                "AWS's own installer: ${installDocs.getValue(tool)}",
            tool = tool,
        )
        val span = tasks.begin(
            Work(id = "database-tunnel-install", title = "Installing $tool"),
        )
        try {
            // A ProcessException from run becomes a TunnelException naming the tool, and the outer
            // catch then fails the span with it.
            val result = try {
                // HOMEBREW_NO_AUTO_UPDATE skips Homebrew's update step before installing. PATH is the
                // finder's, so Homebrew runs with the folders the installed tool is looked for in.
                executor.run(
                    spec = ProcessSpec(
                        command = listOf(brew.toString()) + packages,
                        environment = mapOf("HOMEBREW_NO_AUTO_UPDATE" to "1", "PATH" to tools.searchPathString()),
                        stopOnCancel = true,
                    ),
                    timeout = 10.minutes,
                )
            } catch (e: ProcessException) {
                throw TunnelException("Homebrew did not finish installing $tool: ${e.message}", tool = tool)
            }
            if (result.exitCode != 0) {
                // For a failed run, output such as "Error: no cask found\n\n" gives " It said:
                // Error: no cask found".
                val said = result.output.lines().lastOrNull { it.isNotBlank() }?.trim()
                throw TunnelException(
                    "Homebrew could not install $tool." + (if (said != null) " It said: $said" else ""),
                    tool = tool,
                )
            }
            span.complete("")
        } catch (e: CancellationException) {
            // kotlinx.coroutines' CancellationException is an alias of this class, so a cancelled
            // coroutine lands here and the span is cancelled rather than failed.
            span.cancel()
            throw e
        } catch (e: InterruptedException) {
            span.cancel()
            throw e
        } catch (t: Throwable) {
            // This also catches the TunnelExceptions thrown above. The span gets ErrorMapper's
            // form of the error, and the original is rethrown.
            span.fail(ErrorMapper.map(t))
            throw t
        }
        // This sits outside the try, so checkTools runs only after a completed install, and its
        // errors leave the span alone.
        return tools.checkTools()
    }

    companion object {
        private val installPackages: Map<String, List<String>> = mapOf(
            "session-manager-plugin" to listOf("install", "--cask", "session-manager-plugin"),
            "aws" to listOf("install", "awscli"),
        )

        private val installDocs: Map<String, String> = mapOf(
            "session-manager-plugin" to
                "https://docs.aws.amazon.com/systems-manager/latest/userguide/session-manager-working-with-install-plugin.html",
            "aws" to "https://docs.aws.amazon.com/cli/latest/userguide/getting-started-install.html",
        )
    }
}
