/*
 * Checks that summarizeJson renders the structure of a JSON text with types in place of values and
 * that collectIdValues gathers the values of identifier keys. It also checks their limits, and
 * that bad input gives null from the first and an empty map from the second.
 */
package app.scan

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class JsonShapesTest {
    private val users = """{"users":[{"id":7,"name":"Ann","tags":["a"]},{"id":9}],"total":2}"""

    @Test
    fun `summarizeJson gives the structure without the values`() {
        // [2] is the array length, and the element shape lists name and tags even though only the
        // first element has them.
        assertEquals("{users: [2] {id: number, name: string, tags: [1] string}, total: number}", JsonShapes.summarizeJson(users))
    }

    @Test
    fun `summarizeJson falls back to shallower depths, marks long objects and refuses non-JSON`() {
        val wide = (1..12).joinToString(",", "{", "}") { "\"nested_field_$it\": {\"inner\": {\"deep_value\": 1}}" }
        // Twelve nested fields fit only when cut to two levels, shown as {…}. Forty flat fields
        // are cut after twelve with a trailing …, and twelve long names fit at no depth, so the
        // whole object is {…}.
        assertEquals((1..12).joinToString(", ", "{", "}") { "nested_field_$it: {inner: {…}}" }, JsonShapes.summarizeJson(wide))
        val wider = (1..40).joinToString(",", "{", "}") { "\"f$it\": 1" }
        assertEquals((1..12).joinToString(", ", "{", ", …}") { "f$it: number" }, JsonShapes.summarizeJson(wider))
        val tooWide = (1..12).joinToString(",", "{", "}") { "\"a_rather_long_property_name_$it\": {\"x\": 1}" }
        assertEquals("{…}", JsonShapes.summarizeJson(tooWide))
        assertNull(JsonShapes.summarizeJson("not json"))
        assertNull(JsonShapes.summarizeJson(""))
    }

    @Test
    fun `collectIdValues groups identifier values by key`() {
        assertEquals(mapOf("id" to listOf("7", "9")), JsonShapes.collectIdValues(users))
    }

    @Test
    fun `collectIdValues keeps to its limits of count, depth and array length`() {
        val many = (1..30).joinToString(",", "[", "]") { """{"id": ${it % 7}, "user_id": "u$it"}""" }
        // id cycles through 0 to 6 while user_id is unique, so a limit of 3 keeps the first three
        // values of each key. At 10 all seven ids appear, and at 50 user_id stops at 20 of 30
        // values.
        assertEquals(mapOf("id" to listOf("1", "2", "3"), "user_id" to listOf("u1", "u2", "u3")), JsonShapes.collectIdValues(many, 3))
        assertEquals(setOf("0", "1", "2", "3", "4", "5", "6"), JsonShapes.collectIdValues(many, 10).getValue("id").toSet())
        assertEquals(20, JsonShapes.collectIdValues(many, 50).getValue("user_id").size)
        val deep = """{"a": {"b": {"c": {"slug": "kept"}, "d": {"e": {"slug": "too deep"}}}}}"""
        // The slug under a.b.c is kept; the one under a.b.d.e is one level deeper and is dropped.
        assertEquals(mapOf("slug" to listOf("kept")), JsonShapes.collectIdValues(deep))
        assertEquals(emptyMap<String, List<String>>(), JsonShapes.collectIdValues("not json"))
    }
}
