// Stands in for the embedded browser that the app hands in: a PortalApi over Debian's headless Chromium,
// driven through Selenium's ChromeDriver (/usr/bin/chromium, /usr/bin/chromedriver), nothing downloaded.
package net.zalvitro.stubs

import java.io.File
import java.nio.file.Files
import kotlin.time.Duration
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.zalvitro.integrations.portal.PortalApi
import net.zalvitro.integrations.portal.UntrustedCertificate
import org.openqa.selenium.chrome.ChromeDriver
import org.openqa.selenium.chrome.ChromeDriverService
import org.openqa.selenium.chrome.ChromeOptions

/**
 * A headless Chromium as the portal's browser. A watcher marks every document of the page and its frames,
 * so each new one, loads that scripts cause included, is emitted on [states]; a Chromium error page is a
 * failed load. Call [close] when done.
 */
class ChromePortalApi : PortalApi, AutoCloseable {
    private val driver = ChromeDriver(
        ChromeDriverService.Builder().usingDriverExecutable(File("/usr/bin/chromedriver")).build(),
        ChromeOptions().setBinary("/usr/bin/chromium").addArguments(
            "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run", "--disable-background-networking",
            "--disable-component-update", "--disable-sync",
            "--user-data-dir=" + Files.createTempDirectory("chromium").toAbsolutePath(),
        ),
    )
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val failures = MutableSharedFlow<String>(extraBufferCapacity = 64)

    override val states = MutableSharedFlow<String>(extraBufferCapacity = 64)
    override val unreachable = MutableSharedFlow<String>(extraBufferCapacity = 64)
    override val certificates = MutableSharedFlow<UntrustedCertificate>(extraBufferCapacity = 64)

    init {
        scope.launch {
            while (isActive) {
                watch()
                delay(100)
            }
        }
    }

    override suspend fun fetch(script: String, timeout: Duration): String = onDriver {
        driver.manage().timeouts().scriptTimeout(timeout.toJavaDuration())
        driver.executeScript("return $script")?.toString().orEmpty()
    }

    override suspend fun open(url: String) = onDriver {
        driver.get(url)
        watch()
    }

    override suspend fun awaitRecovery() {
        failures.first()
    }

    override fun close() {
        scope.cancel()
        synchronized(driver) { driver.quit() }
    }

    private suspend fun <T> onDriver(work: () -> T): T = withContext(Dispatchers.IO) { synchronized(driver) { work() } }

    /** Emits the URL of each document not seen before, and a failed load for a Chromium error page. */
    private fun watch() = synchronized(driver) {
        @Suppress("UNCHECKED_CAST")
        val loads = try {
            driver.executeScript(WATCH_SCRIPT) as List<List<String>>
        } catch (e: Exception) {
            // A page that is being replaced answers nothing; the next round sees the new one.
            return@synchronized
        }
        for ((url, error) in loads) {
            if (!url.startsWith("chrome-error:")) {
                states.tryEmit(url)
                continue
            }
            val host = driver.currentUrl.orEmpty().substringAfter("://").substringBefore("/")
            if ("ERR_CERT" in error) certificates.tryEmit(UntrustedCertificate(host, error))
            else unreachable.tryEmit("$host: $error")
            failures.tryEmit(error)
        }
    }

    private companion object {
        val WATCH_SCRIPT = """
            const out = [];
            const walk = (w) => {
              try {
                const d = w.document;
                if (!d.portalSeen) {
                  d.portalSeen = true;
                  const error = (d.body ? d.body.innerText : '').match(/(?:NET::)?ERR_[A-Z_]+/i);
                  out.push([d.location.href, error ? error[0] : '']);
                }
                for (let i = 0; i < w.frames.length; i++) walk(w.frames[i]);
              } catch (e) {}
            };
            walk(window);
            return out;
        """.trimIndent()
    }
}
