package app.scan

import kotlin.math.ceil

/** A value to try in a form field, from the field's type and its length and range attributes. */
object HintBuilder {
    /** The value, or null where none fits: a checkbox, a select, a field with a pattern. */
    fun build(type: String, attrs: Map<String, String>): String? {
        if (attrs["pattern"] != null) return null
        return when (type) {
            "email" -> "person@example.com"
            "number" -> attrs["min"]?.toDoubleOrNull()?.let { ceil(it).toInt().toString() } ?: "1"
            "text", "password", "search" -> {
                val text = (if (type == "password") "Secret-123" else "Sample text")
                    .padEnd(attrs["minLength"]?.toIntOrNull() ?: 0, 'x')
                attrs["maxLength"]?.toIntOrNull()?.let { text.take(it) } ?: text
            }
            else -> null
        }
    }
}
