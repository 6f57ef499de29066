/*
 * Tests the program's tunnels, both through its HTTP API and by building its tunnel classes
 * directly. The API tests start a TestApp with a PATH made of symlinks to chosen programs under
 * stubs/bin, often with a StandInCloud holding one account. They then count the processes the
 * program spawns by a word of their command line. The direct tests check the commands,
 * environments and failure messages that TunnelToolFinder, TunnelSpecBuilder, SessionManagerTunnel
 * and TunnelManager produce. After every test, the temporary folder and the t9_items table on the
 * local PostgreSQL are removed.
 */
package app

import app.datasource.SessionManagerTunnel
import app.datasource.SshConfigReader
import app.datasource.TunnelException
import app.datasource.TunnelManager
import app.datasource.TunnelSpecBuilder
import app.datasource.TunnelToolFinder
import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.Tls
import com.altatix.datasource.tunnel.TunnelHost
import com.altatix.datasource.tunnel.Via
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assumptions.assumeTrue
import stubs.StandInCloud

class TunnelTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own folder.
     */
    private val dir: Path = Files.createTempDirectory("t9")
    /**
     * This path is absolute because a relative symlink target would be resolved from the link's
     * own folder.
     */
    private val stubs: Path = Path.of("stubs/bin").toAbsolutePath()
    /**
     * One account with one online host in eu-west-1, which is the only account and region where
     * the tests below find hosts and credentials.
     */
    private val cloud = StandInCloud(
        mapOf("t9-account" to StandInCloud.Account("AKIAT9", "t9-secret", mapOf("eu-west-1" to listOf(TunnelHost("i-0123456789abcdef0", "t9 bastion", "vpc-1", "Linux", true))))),
    )

    @AfterTest
    fun cleanUp() {
        dir.toFile().deleteRecursively()
        pg("DROP TABLE IF EXISTS t9_items")
    }

    private fun pg(sql: String) =
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test?user=postgres").use { it.createStatement().execute(sql) }

    /** A folder holding only [names] of the stand-ins, to put on a test's PATH. */
    private fun only(vararg names: String): Path = dir.resolve(names.joinToString("-")).createDirectories().also { bin ->
        names.forEach { Files.createSymbolicLink(bin.resolve(it), stubs.resolve(it)) }
    }

    /** The tunnel processes the program runs now, found by a word of their command line. */
    private fun running(word: String) =
        ProcessHandle.current().descendants().filter { it.info().commandLine().orElse("").contains(word) }.count()

    /** Saves a PostgreSQL connection through [via], then browses and queries t9_items through it. */
    private fun browse(app: TestApp, via: Map<String, String>): String {
        // Dropped first so that a table left by an interrupted run cannot make CREATE fail.
        pg("DROP TABLE IF EXISTS t9_items")
        pg("CREATE TABLE t9_items (id INT PRIMARY KEY); INSERT INTO t9_items VALUES (1), (2)")
        val saved = app.call("POST", "/connections", mapOf("name" to "t9 ${via["kind"]}", "engine" to "postgresql",
            "host" to "127.0.0.1", "port" to 5432, "database" to "test", "user" to "postgres", "via" to via))
        assertEquals(200, saved.status, saved.text)
        val id = saved.json["id"].asText()
        val tree = app.call("GET", "/connections/$id/tree")
        assertEquals(200, tree.status, tree.text)
        // The table may sit under any schema, so every schema's tables are searched.
        assertTrue(tree.json["schemas"].values().any { s -> s["tables"].values().any { it["name"].asText() == "t9_items" } }, tree.text)
        val page = app.call("POST", "/queries", mapOf("connection" to id, "sql" to "SELECT count(*) FROM t9_items"))
        assertEquals("2", page.json["rows"][0][0].asText(), page.text)
        return id
    }

    private fun assertStopped(word: String) {
        // The tunnel process ends some time after DELETE answers, so this polls up to 50 times at
        // 100 ms, about five seconds, before the final assertion.
        repeat(50) { if (running(word) == 0L) return else Thread.sleep(100) }
        assertEquals(0, running(word), "$word still runs")
    }

    @Test
    fun `tools, ssh hosts and cloud hosts answer`() {
        // Of the programs under stubs/bin only aws is on PATH, so ssh must come from /usr/bin or
        // /bin and the plugin is missing: (true, true, false).
        TestApp(env = mapOf("PATH" to "${only("aws")}:/usr/bin:/bin"), cloud = cloud, mysql = false).use { app ->
            val tools = app.call("GET", "/tunnels/tools").json
            assertEquals(Triple(true, true, false), tools["programs"].let { Triple(it["ssh"].asBoolean(), it["aws"].asBoolean(), it["plugin"].asBoolean()) })
            System.getenv("TUNNEL_TEST_SSH_HOST")?.let { assertTrue(it in tools["sshHosts"].values().map { h -> h.asText() }) }
            val hosts = app.call("GET", "/tunnels/hosts?account=t9-account&region=eu-west-1").json
            assertEquals(listOf("i-0123456789abcdef0" to true), hosts.values().map { it["id"].asText() to it["online"].asBoolean() })
        }
        // The program's own cloud is disconnected: it lists nothing.
        TestApp(env = mapOf("PATH" to "/usr/bin:/bin"), mysql = false).use { app ->
            assertEquals(0, app.call("GET", "/tunnels/hosts?account=a&region=eu-west-1").json.size())
        }
    }

    @Test
    fun `installing a tool through Homebrew makes it found`() {
        // This empty folder comes ahead of brew on PATH, and the test expects the installed aws to
        // land in it.
        val empty = dir.resolve("bin").createDirectories()
        TestApp(env = mapOf("PATH" to "$empty:${only("brew")}:/usr/bin:/bin"), mysql = false).use { app ->
            val aws = app.call("POST", "/tunnels/tools/aws")
            assertEquals(200 to listOf(true, false), aws.status to listOf(aws.json["aws"].asBoolean(), aws.json["plugin"].asBoolean()), aws.text)
            assertTrue(Files.isExecutable(empty.resolve("aws")))
            val plugin = app.call("POST", "/tunnels/tools/session-manager-plugin")
            assertTrue(plugin.json["plugin"].asBoolean(), plugin.text)
            assertTrue(app.call("GET", "/tunnels/tools").json["programs"]["plugin"].asBoolean())
            val other = app.call("POST", "/tunnels/tools/git")
            // A tool other than aws and session-manager-plugin is refused with 502 and code
            // DATABASE_TUNNEL.
            assertEquals(502 to "DATABASE_TUNNEL", other.status to other.json["code"].asText())
        }
        // The folder now holds aws but not brew, and the install answer is expected to name
        // Homebrew as what is needed.
        TestApp(env = mapOf("PATH" to "$empty"), mysql = false).use { app ->
            val noBrew = app.call("POST", "/tunnels/tools/aws").json
            assertEquals("aws", noBrew["tool"].asText())
            assertTrue(noBrew["message"].asText().startsWith("Installing aws needs Homebrew"), noBrew.toString())
        }
    }

    @Test
    fun `PostgreSQL answers through an ssh tunnel`() {
        val host = System.getenv("TUNNEL_TEST_SSH_HOST")
        // When no sshd is configured, assumeTrue skips the test rather than failing it.
        assumeTrue(System.getenv("TUNNEL_TEST_SSH_PORT") != null && host != null, "no sshd for the tunnel test (.ci/sshd)")
        TestApp(mysql = false).use { app ->
            val id = browse(app, mapOf("kind" to "ssh", "host" to host))
            // One ssh for the connection, reused by the query, ended when the connection is deleted.
            assertEquals(1, running(host))
            // Resolving twice must give the same local port, which shows the single tunnel being
            // reused.
            val (first, again) = List(2) { runBlocking { app.backend.connections.resolveConnection(id).profile } }
            assertEquals(Triple("127.0.0.1", "127.0.0.1", first.port), Triple(first.host, first.tunnelledFrom, again.port))
            assertTrue(first.port != 5432)
            assertEquals(204, app.call("DELETE", "/connections/$id").status)
            assertStopped(host)
        }
    }

    @Test
    fun `PostgreSQL answers through a Session Manager tunnel`() {
        val path = "${only("aws", "session-manager-plugin")}:/usr/bin:/bin"
        TestApp(env = mapOf("PATH" to path), cloud = cloud, mysql = false).use { app ->
            val id = browse(app, mapOf("kind" to "ssm", "account" to "t9-account", "region" to "eu-west-1", "instance" to "i-0123456789abcdef0"))
            // Tunnel processes are counted by the word StartSession in their command line.
            assertEquals(1, running("StartSession"))
            assertEquals(204, app.call("DELETE", "/connections/$id").status)
            assertStopped("StartSession")
        }
        // Without a cloud account the tunnel says how to connect one.
        TestApp(env = mapOf("PATH" to path), mysql = false).use { app ->
            val saved = app.call("POST", "/connections", mapOf("name" to "t9 no cloud", "engine" to "postgresql", "host" to "127.0.0.1",
                "port" to 5432, "database" to "test", "user" to "postgres",
                "via" to mapOf("kind" to "ssm", "account" to "a", "region" to "eu-west-1", "instance" to "i-0123456789abcdef0")))
            // Saving works without a cloud, but browsing opens the tunnel, which answers 502 with
            // advice to connect an account.
            val tree = app.call("GET", "/connections/${saved.json["id"].asText()}/tree")
            assertEquals(502, tree.status, tree.text)
            assertTrue("connect one in Tools → Cloud" in tree.json["message"].asText(), tree.text)
        }
    }

    @Test
    fun `a jump host and an instance id are checked before anything runs`() = runBlocking {
        val finder = TunnelToolFinder(env = mapOf("PATH" to "${only("aws", "session-manager-plugin")}:/usr/bin"))
        val ssh = TunnelSpecBuilder(finder)
        // A blank host and a host starting with a dash are both refused, since ssh would read
        // "-oProxyCommand=x" as an option.
        for ((host, message) in listOf(" " to "Name the jump host", "-oProxyCommand=x" to "not an option")) {
            assertTrue(assertFailsWith<TunnelException> { ssh.createProcessSpec(Via("ssh", host = host), "db", 5432, 15432) }.message.contains(message))
        }
        val spec = ssh.createProcessSpec(Via("ssh", host = " bastion "), "db", 5432, 15432)
        assertEquals(listOf("-L", "127.0.0.1:15432:db:5432", "--", "bastion"), spec.command.takeLast(4))

        val ssm = SessionManagerTunnel(cloud, finder)
        suspend fun refusal(via: Via) = assertFailsWith<TunnelException> { ssm.createProcessSpec(via, "db", 5432, 15432) }
        // An upper-case id is refused even with account and region given, while a trimmed,
        // well-formed id with no account fails on the account instead.
        assertTrue(refusal(Via("ssm", instance = "I-0123ABCD", account = "t9-account", region = "eu-west-1")).message.startsWith("Choose the instance"))
        assertTrue(refusal(Via("ssm", instance = " i-0123abcd ")).message.startsWith("Choose the AWS account"))
        val command = ssm.createProcessSpec(Via("ssm", instance = " i-0123abcd ", account = "t9-account", region = "eu-west-1"), "db", 5432, 15432)
        // Positions 3 and 4 of the command hold --target and the trimmed id, and the account's
        // credentials travel in the environment rather than the command.
        assertEquals(listOf("--target", "i-0123abcd"), command.command.subList(3, 5))
        assertEquals("AKIAT9", command.environment["AWS_ACCESS_KEY_ID"])
        // With aws on PATH but not the plugin, the exception names the plugin in tool.
        val noPlugin = SessionManagerTunnel(cloud, TunnelToolFinder(env = mapOf("PATH" to only("aws").toString())))
        assertEquals("session-manager-plugin", assertFailsWith<TunnelException> {
            noPlugin.createProcessSpec(Via("ssm", instance = "i-0123abcd", account = "t9-account", region = "eu-west-1"), "db", 5432, 15432)
        }.tool)
    }

    @Test
    fun `ssh and AWS failures read as what to do`() = runBlocking {
        val ssh = TunnelSpecBuilder()
        val via = Via("ssh", host = "bastion")
        // As the next lines show, true as the third argument reports a timeout. With false, known
        // ssh errors are turned into advice.
        assertTrue("refused your SSH key" in ssh.describeFailure(via, listOf("root@bastion: Permission denied (publickey)."), false).message)
        assertTrue("not in your known hosts" in ssh.describeFailure(via, listOf("Host key verification failed."), false).message)
        // With a timeout, blank output lines are dropped and the rest are quoted: ["", "waiting",
        // " "] gives "ssh said: waiting".
        assertEquals("The tunnel through bastion did not open in time. ssh said: waiting", ssh.describeFailure(via, listOf("", "waiting", " "), true).message)
        assertEquals("The tunnel through bastion closed.", ssh.describeFailure(via, emptyList(), false).message)
        // A real ssh that cannot reach its jump host, through the manager.
        val manager = TunnelManager(mapOf("ssh" to ssh))
        val profile = ConnectionProfile(id = "t9", name = "t9", engine = DatabaseEngine.POSTGRESQL, host = "db", port = 5432,
            database = "test", user = "postgres", tls = Tls.DISABLE, writes = false, createdAt = 0, updatedAt = 0,
            via = Via("ssh", host = "t9-no-such-host.invalid"))
        assertTrue(assertFailsWith<TunnelException> { manager.openTunnel(profile) }.message.startsWith("No host is called t9-no-such-host.invalid"))

        val ssm = SessionManagerTunnel(cloud, TunnelToolFinder())
        val on = Via("ssm", instance = "i-0123abcd")
        // The missing-plugin line wins over the TargetNotConnected line before it.
        val missing = ssm.describeFailure(on, listOf("An error occurred (TargetNotConnected)", "SessionManagerPlugin is not found."), false)
        assertEquals("session-manager-plugin", missing.tool)
        assertTrue(ssm.describeFailure(on, listOf("An error occurred (TargetNotConnected) when calling StartSession"), false).message.startsWith("i-0123abcd is not connected"))
        assertTrue("has expired" in ssm.describeFailure(on, listOf("The security token included in the request is EXPIRED"), false).message)
        // Output with no known error is quoted after the closed message.
        assertEquals("The Session Manager tunnel through i-0123abcd closed. AWS said: bye", ssm.describeFailure(on, listOf("bye"), false).message)
    }

    @Test
    fun `tools are searched on PATH first, then where installers put them`() {
        val first = only("aws")
        val second = only("aws", "session-manager-plugin")
        Files.createFile(dir.resolve("bin-ssh").createDirectories().resolve("ssh"))
        // PATH holds an empty entry and first twice; ProgramFiles and homeDir add installer
        // folders.
        val finder = TunnelToolFinder(env = mapOf("PATH" to "${dir.resolve("bin-ssh")}:$first::$second:$first", "ProgramFiles" to "C:/P"), homeDir = Path.of("/h"))
        // PATH folders come first, in order, with the empty entry and the repeated first dropped.
        // Then come the fixed installer folders, the home one and the ProgramFiles one.
        assertEquals(listOf(dir.resolve("bin-ssh"), first, second, Path.of("/usr/local/sessionmanagerplugin/bin"), Path.of("/usr/local/bin"),
            Path.of("/h/sessionmanagerplugin/bin"), Path.of("C:/P", "Amazon", "SessionManagerPlugin", "bin")), finder.pathDirs())
        // aws is in both first and second, and the earlier folder wins.
        assertEquals(first.resolve("aws"), finder.findExecutable("aws"))
        assertEquals(second.resolve("session-manager-plugin"), finder.findExecutable("session-manager-plugin"))
        // A file that is not executable is passed over.
        assertEquals(null, finder.findExecutable("ssh"))

        val home = dir.resolve("home")
        // The config has a comment, a Host line with two names, a pattern line with * and !, an
        // Include of a file beside it, and the lower-case key=value form.
        home.resolve(".ssh").createDirectories().resolve("config").writeText("# hosts\nHost web db\n  HostName 10.0.0.1\nHost *.corp !x\nInclude more\nhost=cache\n")
        home.resolve(".ssh/more").writeText("Host bastion web\n")
        // Patterns are dropped and the repeated web is listed once. The included file's names come
        // after the main file's.
        assertEquals(listOf("web", "db", "cache", "bastion"), SshConfigReader.readHostNames(home))
        // A home without .ssh/config gives an empty list rather than an error.
        assertEquals(emptyList(), SshConfigReader.readHostNames(dir.resolve("nobody")))
    }
}
