package app.scan

import com.c0x12c.automator.web.ExploreMove
import tools.jackson.databind.JsonNode

/** Lambda that performs a scroll move on the element described by a JSON node. */
internal class ScrollMoveLambda(private val actions: ExploreActions) {

    suspend fun invokeOnNode(node: JsonNode): String {
        // Only role and name are read from the node; the kind is always scroll.
        val move = ExploreMove(
            kind = "scroll",
            role = JsonFields.text(node, "role"),
            name = JsonFields.text(node, "name"),
        )
        return actions.performMove(move, target = null)
    }
}
