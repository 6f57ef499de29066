package app.datasource

import com.altatix.datasource.driver.DatabaseDriver
import com.altatix.datasource.driver.DriverCatalog
import com.altatix.datasource.driver.DriverRelease
import com.altatix.datasource.driver.DriverState
import com.altatix.datasource.driver.DriverStatus
import com.altatix.notification.Work
import java.net.URLClassLoader
import java.sql.Connection
import java.sql.Driver
import java.sql.SQLException
import java.util.Properties
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads JDBC drivers. A driver either is carried on the application's own
 * classpath, or is installed through a [DriverInstaller] and then loaded into
 * its own [URLClassLoader] on top of the platform classloader.
 */
class DriverProvider (
    private val installer: DriverInstaller? = null,
    private val catalog: DriverCatalog = DriverCatalog(),
    private val tracker: ProgressTracker = ProgressTracker.default,
) {
    private val loadedDrivers = ConcurrentHashMap<DatabaseDriver, Driver>()

    /** Every catalog driver, whether carried, installed, or installable. */
    fun listStatuses(): List<DriverStatus> = DatabaseDriver.entries.map(::statusOf)

    fun statusOf(driver: DatabaseDriver): DriverStatus {
        val release = catalog.resolve(driver)
        val state = when {
            // A driver on the classpath counts as CARRIED even when the catalog has no release for
            // it.
            hasDriverClass(driver) -> DriverState.CARRIED
            release == null -> DriverState.UNAVAILABLE
            installer?.isInstalled(release) == true -> DriverState.INSTALLED
            installer == null -> DriverState.UNAVAILABLE
            else -> DriverState.MISSING
        }
        return DriverStatus(driver, driver.title, release?.version, release?.bytes, state)
    }

    /**
     * Installs [driver] if it is missing, returning its resulting status.
     * Carried drivers and already-installed artifacts come back untouched.
     * A failed install is reported to the tracker and rethrown; cancellation
     * and interruption cancel the tracked work and are rethrown as they are.
     */
    suspend fun install(driver: DatabaseDriver): DriverStatus {
        val status = statusOf(driver)
        if (status.state == DriverState.CARRIED || status.state == DriverState.INSTALLED) {
            return status
        }
        val release = catalog.resolve(driver)
        val installer = this.installer
        if (installer == null || release == null) {
            throw EngineException(
                409,
                "DATABASE_DRIVER",
                "The ${driver.title} driver cannot be installed on this machine.",
            )
        }
        val work = tracker.begin(
            Work(
                "database-driver",
                "${driver.title} install",
            )
        )
        return try {
            installer.ensureInstalled(release)
            val result = statusOf(driver)
            work.complete("")
            result
        } catch (cancelled: CancellationException) {
            work.cancel()
            throw cancelled
        } catch (interrupted: InterruptedException) {
            work.cancel()
            throw interrupted
        } catch (failure: Throwable) {
            work.fail(ErrorMapper.map(failure))
            throw failure
        }
    }

    /**
     * A live [Connection] for [url] on [driver]. The driver instance is loaded
     * once and cached; the connect goes straight through that instance rather
     * than through `DriverManager`.
     */
    fun connect(
        driver: DatabaseDriver,
        url: String,
        properties: Properties,
    ): Connection {
        // Two threads may both load a driver here; putIfAbsent keeps the first instance, so every
        // caller connects through the same Driver and the other one is dropped.
        val loaded = loadedDrivers[driver] ?: loadDriver(driver).let { created ->
            loadedDrivers.putIfAbsent(driver, created) ?: created
        }
        // Under the JDBC contract, Driver.connect returns null for a URL it does not accept; that
        // case is raised as SQLState 08001.
        return loaded.connect(url, properties)
            ?: throw SQLException("The ${driver.title} driver does not read $url.", "08001")
    }

    /** True when the driver class is resolvable, without initializing it. */
    private fun hasDriverClass(driver: DatabaseDriver): Boolean =
        runCatching {
            // Initialize is false so the class's static initializer does not run just to report
            // status.
            Class.forName(driver.driverClass, false, DriverProvider::class.java.classLoader)
        }.isSuccess

    private fun loadDriver(driver: DatabaseDriver): Driver {
        if (hasDriverClass(driver)) {
            val type = Class.forName(
                driver.driverClass,
                true,
                DriverProvider::class.java.classLoader,
            )
            return newDriverInstance(type)
        }
        val release = catalog.resolve(driver)
        val installer = this.installer
        if (installer == null || release == null || !installer.isInstalled(release)) {
            throw notInstalledError(driver, release)
        }
        // The parent is the platform loader, not the app loader, so the driver's classes come only
        // from the installed artifact files.
        val loader = URLClassLoader(
            "driver-${driver.id}",
            installer.artifactPaths(release).map { it.toUri().toURL() }.toTypedArray(),
            ClassLoader.getPlatformClassLoader(),
        )
        val type = Class.forName(driver.driverClass, true, loader)
        return newDriverInstance(type)
    }

    /**
     * This needs a no-argument constructor.
     */
    private fun newDriverInstance(type: Class<*>): Driver =
        type.getDeclaredConstructor().newInstance() as Driver

    private fun notInstalledError(driver: DatabaseDriver, release: DriverRelease?): EngineException {
        // Integer division rounds down: 45_600_000 bytes gives " (45 MB)". With no release the
        // suffix is empty.
        val size = release?.let { " (${it.bytes / 1_000_000} MB)" }.orEmpty()
        return EngineException(
            409,
            "DATABASE_DRIVER",
            "The ${driver.title} driver is not installed yet. Install it$size, then connect.",
        )
    }

    companion object {
        /**
         * The default has no installer, so only carried drivers can load through it, and install
         * fails for any other driver.
         */
        val default: DriverProvider = DriverProvider()
    }
}
