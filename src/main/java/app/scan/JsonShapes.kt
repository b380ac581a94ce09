package app.scan

import com.c0x12c.client.Json
import tools.jackson.databind.JsonNode

/**
 * The shape of a JSON document and the identifier-like values in it.
 */
object JsonShapes {

    /** Identifier-like keys whose string or number values are collected. */
    private val keyPattern = Regex("(?i)^(id|uuid|slug|key|\\w+Id|\\w+_id)$")

    /**
     * The structure of [text] — types and counts, never the values. The depth is the deepest one
     * (from 3 down to 1) whose rendering fits in 400 characters; otherwise depth 0.
     */
    fun summarizeJson(text: String): String? {
        // Text that does not parse as JSON gives null rather than an exception.
        val node = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return null
        if (node.isMissingNode) return null

        // Depths are tried deepest first, so the most detailed shape under 400 characters wins.
        for (depth in 3 downTo 1) {
            val shape = shapeAtDepth(node, depth)
            if (shape.length <= 400) return shape
        }
        // At depth 0 a top-level object renders as {…}. An array still shows its count and first
        // element.
        return shapeOf(node, 0, 0)
    }

    /** Every identifier-like value in [text], grouped by its key, at most [limit] distinct per key. */
    fun collectIdValues(text: String, limit: Int = 5): Map<String, List<String>> {
        val node = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return emptyMap()
        // A LinkedHashMap keeps keys in the order they are first met.
        val out = LinkedHashMap<String, MutableList<String>>()
        collectIdValuesInto(out, limit, node, 0)
        return out
    }

    private fun shapeAtDepth(node: JsonNode, depth: Int): String = shapeOf(node, 0, depth)

    /** The shape of [node], expanded to [maxDepth]; deeper objects collapse to `{…}`. */
    private fun shapeOf(node: JsonNode, depth: Int, maxDepth: Int): String = when {
        node.isArray -> {
            val count = node.size()
            // Only the first element stands for the whole array, and an empty array renders as
            // "[0]".
            val head = node.firstOrNull()
            "[$count]" + if (head != null) " " + shapeOf(head, depth + 1, maxDepth) else ""
        }

        node.isObject -> if (depth >= maxDepth) "{…}" else {
            // Only the first 12 properties are shown. A ", …" marks any more.
            val entries = node.properties().take(12)
                .joinToString(", ") { (name, value) -> "$name: ${shapeOf(value, depth + 1, maxDepth)}" }
            "{$entries${if (node.size() > 12) ", …" else ""}}"
        }

        node.isString -> "string"
        node.isNumber -> "number"
        node.isBoolean -> "boolean"
        node.isNull -> "null"
        else -> node.nodeType.name.lowercase()
    }

    private fun collectIdValuesInto(out: MutableMap<String, MutableList<String>>, limit: Int, node: JsonNode, depth: Int) {
        // Nesting deeper than 3 levels is not searched.
        if (depth > 3) return

        if (node.isObject) {
            for ((name, value) in node.properties()) {
                // A matching key whose value is an object or array is searched into instead of
                // collected.
                if (name.matches(keyPattern) && (value.isString || value.isNumber)) {
                    val values = out.getOrPut(name) { mutableListOf() }
                    if (values.size < limit && values.none { it == value.asString() }) values.add(value.asString())
                } else {
                    collectIdValuesInto(out, limit, value, depth + 1)
                }
            }
        }

        if (node.isArray) {
            // Only the first 20 elements of each array are searched.
            for (element in node.take(20)) collectIdValuesInto(out, limit, element, depth + 1)
        }
    }
}
