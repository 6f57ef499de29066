package app

import com.altatix.datasource.driver.DatabaseDriver
import com.altatix.datasource.driver.DriverCatalog
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DriverTest {
    private val mariaDb = mapOf("engine" to "mysql", "host" to "127.0.0.1", "port" to 3306, "database" to "test", "user" to "root")

    @Test
    fun `installs a driver from the repository and connects through it`() = TestApp(mysql = false).use { app ->
        val drivers = app.call("GET", "/drivers").json
        assertEquals(10, drivers.size())
        assertEquals(listOf("bigquery"), drivers.filter { it["version"].isNull }.map { it["id"].asString() })
        val mysql = drivers.first { it["id"].asString() == "mysql" }
        assertEquals("missing", mysql["state"].asString())
        assertEquals(2591877, mysql["bytes"].asLong())

        val installed = app.call("POST", "/drivers/mysql")
        assertEquals("installed", installed.json["state"].asString(), installed.text)
        val check = app.call("POST", "/connections/check", mapOf("connection" to mariaDb)).json
        assertTrue(check["ok"].asBoolean(), check.toString())
    }

    @Test
    fun `refuses a jar whose checksum or size differs and keeps nothing`() {
        val repo = Files.createTempDirectory("bad-repo")
        val jar = repo.resolve("com/mysql/mysql-connector-j/9.4.0/mysql-connector-j-9.4.0.jar")
        Files.createDirectories(jar.parent)
        Files.write(jar, ByteArray(1000))
        TestApp(repository = repo, mysql = false).use { app ->
            val answer = app.call("POST", "/drivers/mysql")
            assertEquals(503, answer.status)
            assertEquals("DATABASE_DRIVER", answer.json["code"].asString())
            val kept = app.data.resolve("drivers").toFile().walk().filter { it.isFile }.toList()
            assertEquals(emptyList(), kept)
            assertEquals("missing", app.call("GET", "/drivers").json.first { it["id"].asString() == "mysql" }["state"].asString())
        }
        repo.toFile().deleteRecursively()
    }

    @Test
    fun `catalog pins per platform and refuses incomplete pins`() {
        val pins = mapOf(
            "duckdb" to "1.4.4.0", "duckdb.linux.arm64.sha256" to "AB", "duckdb.linux.arm64.bytes" to "12",
            "postgresql" to "42.7.8", "postgresql.sha256" to "cd",
        )
        val release = DriverCatalog(pins, "linux_arm64").resolve(DatabaseDriver.DUCKDB)!!
        assertEquals("org/duckdb/duckdb_jdbc/1.4.4.0/duckdb_jdbc-1.4.4.0-linux_arm64.jar", release.jars.single().path)
        assertEquals("ab", release.jars.single().sha256)
        assertEquals(12, release.bytes)
        assertNull(DriverCatalog(pins, "linux_amd64").resolve(DatabaseDriver.DUCKDB))
        assertNull(DriverCatalog(pins, null).resolve(DatabaseDriver.DUCKDB))
        assertNull(DriverCatalog(pins, "linux_arm64").resolve(DatabaseDriver.POSTGRESQL))
        assertNull(DriverCatalog(pins, "linux_arm64").resolve(DatabaseDriver.ORACLE))
        assertFalse(DriverCatalog().resolve(DatabaseDriver.CLICKHOUSE) == null)
    }
}
