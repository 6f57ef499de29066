package app

import app.datasource.ConnectionUrlParser
import app.datasource.PortProbe
import com.altatix.datasource.discover.DataSourceFinder
import com.altatix.datasource.discover.DatabaseImages
import com.altatix.datasource.discover.DockerDatabases
import com.altatix.datasource.discover.FoundSource
import com.altatix.datasource.engine.DatabaseEngine
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DiscoveryTest {
    private val temp = Files.createTempDirectory("t8")

    @AfterTest
    fun clean() {
        temp.toFile().deleteRecursively()
    }

    private fun folder(vararg files: Pair<String, Any>): Path {
        val dir = Files.createTempDirectory(temp, "folder")
        for ((name, content) in files) {
            val file = dir.resolve(name)
            Files.createDirectories(file.parent)
            if (content is ByteArray) Files.write(file, content) else Files.writeString(file, content.toString())
        }
        return dir
    }

    /** The environment that puts the docker stand-in first on the PATH, answering for [containers]. */
    private fun docker(vararg containers: String): Map<String, String> {
        val dir = Files.createTempDirectory(temp, "containers")
        containers.forEachIndexed { i, json -> Files.writeString(dir.resolve("$i.json"), json) }
        val bin = Path.of("stubs/bin").toAbsolutePath()
        return System.getenv() + mapOf("PATH" to "$bin:${System.getenv("PATH")}", "DOCKER_STAND_IN_DIR" to dir.toString())
    }

    private fun container(id: Char, name: String, image: String, port: String, hostPort: Int, env: List<String>, dir: Path? = null) = """
        {"Id": "${id.toString().repeat(64)}", "Name": "/$name", "State": {"Running": true},
         "Config": {"Image": "$image", "Env": [${env.joinToString { "\"$it\"" }}],
                    "Labels": {${dir?.let { "\"com.docker.compose.project.working_dir\": \"$it\"" } ?: ""}}},
         "NetworkSettings": {"Ports": {"$port": [{"HostIp": "0.0.0.0", "HostPort": "$hostPort"}]}}}
    """

    private fun find(dir: Path, open: Set<Int> = emptySet(), env: Map<String, String> = docker()) =
        DataSourceFinder({ dir }, DockerDatabases(env), PortProbe { it in open }).findAll().map { it.source }

    private fun List<FoundSource>.at(file: String) = filter { it.file == file }

    private val sqliteBytes = "SQLite format 3\u0000".toByteArray() + ByteArray(84)

    @Test
    fun `GET sources lists the folder, the containers and this machine, marking saved ones`() {
        val dir = folder(
            ".env" to "# local settings\nDATABASE_URL=postgresql://postgres:t8pw@localhost:5432/test\n",
            "docker-compose.yml" to "services:\n  t8shop:\n    image: mysql:8\n    ports:\n      - \"\${SHOP_PORT:-13306}:3306\"\n" +
                "    environment:\n      MYSQL_DATABASE: shop\n",
            "src/main/resources/application.properties" to "spring.datasource.url=jdbc:mariadb://localhost:3306/test\nspring.datasource.username=root\n",
            "data/t8.db" to sqliteBytes,
        )
        TestApp(dir, docker(container('a', "t8-cache", "redis:7", "6379/tcp", 16390, listOf("REDIS_PASSWORD=t8")))).use { app ->
            val answer = app.call("GET", "/sources")
            assertEquals(200, answer.status, answer.text)
            assertFalse("t8pw" in answer.text || "\"password\"" in answer.text, answer.text)
            val sources = answer.json.associateBy { it["file"].asString() }
            val env = sources.getValue(".env")
            assertEquals(listOf("postgresql", "localhost", "5432", "2", "true", "true"),
                listOf("engine", "host", "port", "line", "passwordFound", "running").map { env[it].asString() })
            val compose = sources.getValue("docker-compose.yml")
            assertEquals(listOf("mysql", "13306", "shop", "2", "false"),
                listOf("engine", "port", "database", "line", "running").map { compose[it].asString() })
            val spring = sources.getValue("src/main/resources/application.properties")
            assertEquals(listOf("mariadb", "1", "true"), listOf("engine", "line", "running").map { spring[it].asString() })
            assertEquals("sqlite", sources.getValue("data/t8.db")["engine"].asString())
            val cache = sources.getValue("docker: t8-cache")
            assertEquals(listOf("redis", "true", "true"), listOf("engine", "passwordFound", "running").map { cache[it].asString() })

            val saved = app.call("POST", "/connections", mapOf("name" to "t8 local", "engine" to "postgresql",
                "host" to "localhost", "port" to 5432, "database" to "test", "user" to "postgres", "found" to env["id"].asString()))
            assertEquals(200, saved.status, saved.text)
            val again = app.call("GET", "/sources").json.associateBy { it["file"].asString() }
            assertEquals("t8 local", again.getValue(".env")["saved"].asString())
            assertTrue(again.getValue("docker-compose.yml")["saved"].isNull)
        }
    }

    @Test
    fun `env files give URLs and variable groups with comments, quotes, export and later keys`() {
        val dir = folder(
            ".env" to """
                # DATABASE_URL=postgres://ignored@localhost/x
                export DATABASE_URL="postgres://app:s3cret@db.internal:5433/shop" # the main one
                DB_CONNECTION=pgsql
                DB_HOST=127.0.0.1
                DB_DATABASE=first
                DB_DATABASE='later'
                DB_USERNAME=laravel
                DB_PASSWORD=
            """.trimIndent(),
            "other/.env.local" to "DB_CONNECTION=sqlite\nDB_DATABASE=dropped\nMYSQL_DATABASE=inv\nMYSQL_ROOT_PASSWORD=r\n",
        )
        val found = find(dir)
        val url = found.single { it.host == "db.internal" }
        assertEquals(listOf(DatabaseEngine.POSTGRESQL, 5433, "shop", "app", true, 2, null),
            listOf(url.engine, url.port, url.database, url.user, url.passwordFound, url.line, url.running))
        val group = found.single { it.user == "laravel" }
        assertEquals(listOf(DatabaseEngine.POSTGRESQL, "127.0.0.1", 5432, "later", false, 6, false),
            listOf(group.engine, group.host, group.port, group.database, group.passwordFound, group.line, group.running))
        val mysql = found.at("other/.env.local").single()
        assertEquals(listOf(DatabaseEngine.MYSQL, "inv", "root", true), listOf(mysql.engine, mysql.database, mysql.user, mysql.passwordFound))
        assertEquals(3, found.size)
    }

    @Test
    fun `compose services give their published port in each form, with variable defaults`() {
        val dir = folder(
            ".env" to "PG_PORT=15434\n",
            "compose.yaml" to """
                services:
                  pg:
                    image: postgis/postgis:16
                    ports: ["127.0.0.1:${'$'}{PG_PORT:-15433}:5432/tcp"]
                    environment:
                      POSTGRES_USER: app
                  my:
                    image: mysql:8
                    ports:
                      - target: 3306
                        published: "13307"
                    environment: ["MYSQL_DATABASE=${'$'}{DB-shop}", "MYSQL_ROOT_PASSWORD=x", "PASSED_THROUGH"]
                  cache:
                    image: redis:7
                    ports: ["6379"]
                  web:
                    image: nginx
                    ports: ["8080:80"]
            """.trimIndent(),
        )
        val found = find(dir).at("compose.yaml").associateBy { it.engine }
        assertEquals(setOf(DatabaseEngine.POSTGRESQL, DatabaseEngine.MYSQL), found.keys)
        val pg = found.getValue(DatabaseEngine.POSTGRESQL)
        assertEquals(listOf(15434, "app", "app", false, 2), listOf(pg.port, pg.user, pg.database, pg.passwordFound, pg.line))
        val my = found.getValue(DatabaseEngine.MYSQL)
        assertEquals(listOf(13307, "root", "shop", true, 7), listOf(my.port, my.user, my.database, my.passwordFound, my.line))
    }

    @Test
    fun `spring datasource settings take placeholder defaults`() {
        val dir = folder(
            "application.properties" to "# db\nspring.datasource.url=\${JDBC_URL:jdbc:postgresql://localhost:15435/orders}\n" +
                "spring.datasource.username=\${DB_USER:orders_app}\nspring.datasource.password=\${DB_PASS:}\n",
            "cfg/application.yml" to "spring:\n  datasource:\n    url: jdbc:mysql://root:pw@localhost:13308/inv\n    username: inv\n",
            "application-prod.properties" to "spring.datasource.url=\${DB_URL}\n",
        )
        val found = find(dir)
        val props = found.at("application.properties").single()
        assertEquals(listOf(DatabaseEngine.POSTGRESQL, 15435, "orders", "orders_app", false, 2),
            listOf(props.engine, props.port, props.database, props.user, props.passwordFound, props.line))
        val yml = found.at("cfg/application.yml").single()
        assertEquals(listOf(DatabaseEngine.MYSQL, 13308, "inv", true, 3), listOf(yml.engine, yml.port, yml.user, yml.passwordFound, yml.line))
        assertEquals(2, found.size)
    }

    @Test
    fun `connection URLs of every form are read`() {
        fun parse(url: String) = ConnectionUrlParser.parseConnectionString(url)!!.let {
            listOf(it.engine, it.host, it.port, it.database, it.user, it.password, it.tls)
        }
        assertEquals(listOf("postgresql", "localhost", 5432, "app", "u", "p", "verify"),
            parse("jdbc:postgresql://localhost:5432/app?user=u&password=p&sslmode=verify-full"))
        assertEquals(listOf("mysql", "127.0.0.1", 3307, "shop", "root", "p@ss", "require"),
            parse("mysql+pymysql://root:p%40ss@127.0.0.1:3307/shop?ssl=true"))
        assertEquals(listOf("redis", "cache", 6380, "0", "", "pw", "require"), parse("rediss://:pw@cache:6380"))
        assertEquals(listOf("postgresql", "pg_main", 5433, "shop", "app", "a+b", "disable"), parse("postgres://app:a+b@pg_main:5433/shop"))
        assertEquals(listOf("sqlserver", "srv", 1433, "crm", "sa", null, "require"),
            parse("jdbc:sqlserver://srv\\INST:1433;databaseName=crm;user=sa;encrypt=true;trustServerCertificate=true"))
        assertEquals(listOf("clickhouse", "ch", 8443, "logs", "u", "p", "verify"), parse("clickhouse+https://u:p@ch:8443/logs"))
        assertEquals(listOf("sqlite", "", null, "data/app.db", "", null, "disable"), parse("sqlite:///data/app.db"))
        assertEquals("/tmp/x.sqlite", ConnectionUrlParser.parseConnectionString("jdbc:sqlite:/tmp/x.sqlite?mode=ro")!!.database)
        assertNull(ConnectionUrlParser.parseConnectionString("https://example.com/app"))
        assertNull(ConnectionUrlParser.parseConnectionString("  "))
    }

    @Test
    fun `container images map to engines and their variables to a request`() {
        fun request(image: String, vararg env: Pair<String, String>) = DatabaseImages.buildRequest(DatabaseImages.findImage(image)!!, env.toMap(), 15000)
            .let { listOf(it.engine, it.port, it.database, it.user, it.password) }
        assertEquals(listOf("mariadb", 15000, "shop", "app", "pw"),
            request("mariadb:11", "MARIADB_USER" to "app", "MARIADB_PASSWORD" to "pw", "MARIADB_ROOT_PASSWORD" to "r", "MYSQL_DATABASE" to "shop"))
        assertEquals(listOf("mysql", 15000, "", "root", "r"), request("percona/percona-server", "MYSQL_ROOT_PASSWORD" to "r", "MYSQL_PASSWORD" to "u"))
        assertEquals(listOf("postgresql", 15000, "app", "app", null), request("bitnami/postgresql:16", "POSTGRES_USER" to "app", "POSTGRES_PASSWORD" to ""))
        assertEquals(listOf("sqlserver", 15000, "", "sa", "S3cret!"), request("mcr.microsoft.com/mssql/server:2022", "SA_PASSWORD" to "S3cret!"))
        assertEquals(listOf("cockroachdb", 15000, "defaultdb", "root", null), request("cockroachdb/cockroach"))
        assertNull(DatabaseImages.findImage("nginx:1"))
        val postgres = DatabaseImages.findImage("postgres")!!
        assertTrue(DatabaseImages.matchesImage("registry:5000/postgres:16@sha256:ab", postgres))
        assertFalse(DatabaseImages.matchesImage("bitnami/postgresql", postgres))
    }

    @Test
    fun `only files with the SQLite header count as SQLite`() {
        val dir = folder("data/app.db" to sqliteBytes, "notes.db" to "SQLite format 3 but text", "short.sqlite3" to "SQLi",
            "node_modules/pkg/cache.db" to sqliteBytes)
        val found = find(dir, open = setOf(5432))
        val sqlite = found.single { it.engine == DatabaseEngine.SQLITE }
        assertEquals(listOf("data/app.db", "", null, "data/app.db", null), listOf(sqlite.file, sqlite.host, sqlite.port, sqlite.database, sqlite.running))
        assertEquals(2, found.size)
    }

    @Test
    fun `containers, folder entries and open ports are ordered by precedence and de-duplicated`() {
        val dir = folder(
            ".env" to "DATABASE_URL=postgres://postgres:other@localhost:15440/postgres\nMYSQL_URL=mysql://root@localhost:3306/x\n" +
                "CACHE_URL=redis://localhost:16379\nINV_URL=mysql://app@localhost:13310/inv\n",
            ".env.example" to "CACHE_URL=redis://localhost:16379\nMYSQL_URL=mysql://root:example@localhost:3306/x\n",
        )
        val inFolder = container('b', "t8-pg", "postgres:16", "5432/tcp", 15440, listOf("POSTGRES_PASSWORD=pw"), dir)
        val outside = container('c', "t8-my", "mysql:8", "3306/tcp", 13310, listOf("MYSQL_ROOT_PASSWORD=r"))
        val found = find(dir, open = setOf(3306, 5432), env = docker(inFolder, outside))
        assertEquals(
            listOf("docker: t8-pg" to 15440, ".env" to 3306, ".env" to 13310, "docker: t8-my" to 13310, "this machine" to 5432, ".env" to 16379),
            found.map { it.file to it.port },
        )
        assertEquals(listOf(true, true, true, true, true, false), found.map { it.running })
        assertTrue(found[0].why.endsWith("started from this folder"))
        assertFalse(found[1].passwordFound)
    }
}
