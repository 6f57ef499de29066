package com.altatix.process

/**
 * A program to run: its [command] line, the variables added to the inherited [environment] and
 * those removed from it ([removeEnvironmentNames]), whether its error output is merged into its
 * output, and whether cancelling the run stops the program.
 */
data class ProcessSpec(
    val command: List<String>,
    val environment: Map<String, String> = emptyMap(),
    val removeEnvironmentNames: Set<String> = emptySet(),
    val redirectErrorStream: Boolean = false,
    val stopOnCancel: Boolean = true,
)

// A builder for the program the spec names: the removed variables go first, then the added ones.
internal fun ProcessSpec.builder(): ProcessBuilder {
    val builder = ProcessBuilder(command).redirectErrorStream(redirectErrorStream)
    val env = builder.environment()
    removeEnvironmentNames.forEach(env::remove)
    env.putAll(environment)
    return builder
}

internal fun ProcessSpec.start(): Process = builder().start()

// Stops the program and any programs it started (as the AWS CLI starts the Session Manager plugin).
internal fun Process.stop() {
    descendants().forEach { it.destroy() }
    destroy()
}
