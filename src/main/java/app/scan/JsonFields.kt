package app.scan

import tools.jackson.databind.JsonNode

object JsonFields {
    /** The text of [field] in [node], or null when the field is absent or JSON null. */
    fun text(node: JsonNode, field: String): String? =
        node.get(field)?.takeUnless { it.isNull }?.asString()
}
