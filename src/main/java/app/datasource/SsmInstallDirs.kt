/*
 * Returns the fixed candidate directories in order, then one under the given home folder, then one
 * beneath ProgramFiles only when the environment defines it. It only builds paths and never checks
 * that they exist.
 */
package app.datasource

import java.nio.file.Path

/** Where the standalone Session Manager plugin installs, for when it is not on the `PATH`. */
object SsmInstallDirs {
    fun installDirs(home: Path, env: Map<String, String>): List<Path> = buildList {
        // AWS's bundled installer and the Linux packages put it here, and link it from /usr/local/bin.
        add(Path.of("/usr/local/sessionmanagerplugin/bin"))
        add(Path.of("/usr/local/bin"))
        // The bundled installer run without sudo, installing under the home folder.
        add(home.resolve("sessionmanagerplugin").resolve("bin"))
        // The Windows installer.
        env["ProgramFiles"]?.let { add(Path.of(it, "Amazon", "SessionManagerPlugin", "bin")) }
    }
}
