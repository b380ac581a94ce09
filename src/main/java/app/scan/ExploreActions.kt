package app.scan

import com.c0x12c.automator.web.ExploreMove
import com.microsoft.playwright.BrowserType
import com.microsoft.playwright.Locator
import com.microsoft.playwright.Page
import com.microsoft.playwright.Playwright
import com.microsoft.playwright.options.AriaRole
import java.nio.file.Paths

/** Performs moves in a web page. */
class ExploreActions(private val page: Page) {

    /**
     * Performs [move] on [target] when one is given, else on the element that the move's role and
     * name find, or with no role on the page itself; says what it did and where the page stands.
     */
    fun performMove(move: ExploreMove, target: Locator?): String {
        check(move.kind == "scroll") { "Only scroll moves are performed, not ${move.kind}" }
        val element = target ?: move.role?.let { role ->
            page.getByRole(AriaRole.valueOf(role.uppercase()), Page.GetByRoleOptions().apply { move.name?.let(::setName) })
        }
        val what = when {
            element == null -> "the page down by one screen"
            target != null -> "the element into view"
            else -> "the ${move.role}${move.name?.let { " \"$it\"" }.orEmpty()} into view"
        }
        if (element != null) element.scrollIntoViewIfNeeded() else page.evaluate("window.scrollBy(0, window.innerHeight)")
        return "Scrolled $what; the page now stands at ${page.evaluate("Math.round(window.scrollY)")} px from the top."
    }

    companion object {
        /**
         * Runs [block] on a new page of Debian's chromium (or the browser that CHROMIUM_PATH
         * names) in headless mode; Playwright downloads no browser of its own.
         */
        fun <T> inChromium(block: (Page) -> T): T =
            Playwright.create(Playwright.CreateOptions().setEnv(mapOf("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD" to "1"))).use { playwright ->
                val executable = Paths.get(System.getenv("CHROMIUM_PATH") ?: "/usr/bin/chromium")
                playwright.chromium().launch(BrowserType.LaunchOptions().setExecutablePath(executable)).use { browser ->
                    block(browser.newPage())
                }
            }
    }
}
