/*
 * Drives ExploreActions.performMove through ScrollMoveLambda in headless Chromium, with one move
 * that has no role and one that names a region, and checks both replies.
 */
package app.scan

import com.c0x12c.client.Json
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ScrollMoveTest {
    @Test
    fun `a scroll move brings the named region into view, or scrolls the page by one screen`() {
        val replies = ExploreActions.inChromium { page ->
            page.setViewportSize(800, 600)
            // With a 600 px viewport and no margin, one screen scrolls to 600. The page is 2100 px
            // tall, so 1500 is as far as it can scroll.
            page.setContent("<body style='margin: 0'><div style='height: 1800px'>Intro</div><section aria-label='Pricing' style='height: 300px'>Plans</section></body>")
            val lambda = ScrollMoveLambda(ExploreActions(page))
            runBlocking {
                // The empty node has no role, so the first move scrolls the page by one screen;
                // the second finds the section by its aria-label.
                listOf(lambda.invokeOnNode(Json.mapper.readTree("{}")), lambda.invokeOnNode(Json.mapper.readTree("""{"role": "region", "name": "Pricing"}""")))
            }
        }
        assertEquals(
            listOf(
                "Scrolled the page down by one screen; the page now stands at 600 px from the top.",
                "Scrolled the region \"Pricing\" into view; the page now stands at 1500 px from the top.",
            ),
            replies,
        )
    }
}
