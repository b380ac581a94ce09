package app.scan

/** The values of string literals in TypeScript, TSX, Kotlin and Java trees. */
object StringLiterals {
    private val literalTypes = setOf("string", "string_literal")

    /** The value between the quotes when [node] is a string literal, else null. */
    fun literal(tree: SyntaxTree, node: SyntaxNode): String? {
        if (node.type() !in literalTypes) return null
        val text = tree.textOf(node)
        if (text.length >= 6 && text.startsWith("\"\"\"")) return text.removeSurrounding("\"\"\"")
        return if (text.length < 2) null else text.substring(1, text.length - 1)
    }

    fun stringValue(tree: SyntaxTree, node: SyntaxNode): String? = literal(tree, node)

    /** The value of the first string literal in [node]'s subtree, else null. */
    fun messageOf(tree: SyntaxTree, node: SyntaxNode): String? =
        node.descendants().firstNotNullOfOrNull { literal(tree, it) }

    /** Whether [text] holds a letter or a digit. */
    fun isMeaningful(text: String): Boolean = text.any { it.isLetterOrDigit() }
}
