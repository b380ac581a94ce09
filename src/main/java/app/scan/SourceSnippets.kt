package app.scan

import com.c0x12c.automator.scan.CodeProof
import com.c0x12c.sourceparser.Language

/**
 * Carving source out of a file — by the named declaration that holds a line, or by an explicit
 * line range. Every returned line carries its real line number.
 */
object SourceSnippets {

    /** What counts as "the name of a declaration" when the node has no `name` field. */
    private val nameNodeTypes = setOf(
        "identifier", "type_identifier", "simple_identifier", "property_identifier",
    )

    /** A node type that (in the supported grammars) is a named declaration. */
    private val declarationPattern = Regex(
        "^(function_declaration|function_definition|method_definition|method_declaration|constructor_declaration" +
            "|class_declaration|class_definition|object_declaration|interface_declaration|lexical_declaration|variable_declaration" +
            "|export_statement|decorated_definition|function_item|property_declaration)$",
    )

    /**
     * The innermost declaration holding [line], numbered; without one, a window of [maxLines] lines
     * around the line.
     *
     * A declaration is returned whole when it fits in [maxLines]; a larger one is cut to its first
     * [maxLines] lines, with the offset at which to read on.
     */
    fun declarationSnippet(path: String, text: String, line: Int, maxLines: Int = 120): String {
        val lines = text.lines()
        findDeclarationLines(path, text, line)?.let { (start, end) ->
            val size = end - start + 1
            if (size <= maxLines) {
                return formatLines(
                    path,
                    lines,
                    start,
                    end,
                    "the declaration holding line $line",
                )
            }

            // A declaration longer than maxLines is cut at start + maxLines − 1. The offset given
            // is the first line not shown.
            return formatLines(
                path,
                lines,
                start,
                start + maxLines - 1,
                "the first $maxLines lines of the declaration holding line $line (lines $start–$end)",
            ) + "\nRead on with read_code offset=${start + maxLines} to see the rest of it."
        }
        val from = (line - maxLines / 3).coerceAtLeast(1)
        val to = (from + maxLines - 1).coerceAtMost(lines.size)
        return formatLines(path, lines, from, to, "lines around $line")
    }

    /**
     * A contiguous line range starting at [line], at most [count] lines (clamped to 1..360), numbered,
     * with the offset at which to read on when the file goes further.
     */
    fun linesSnippet(path: String, text: String, line: Int, count: Int): String {
        val lines = text.lines()
        // coerceIn needs an upper bound of at least 1, so the upper bound is raised to 1 before
        // clamping the start.
        val start = line.coerceIn(1, lines.size.coerceAtLeast(1))
        val end = (start + count.coerceIn(1, 360) - 1).coerceAtMost(lines.size)
        // The read-on hint appears only when lines remain after end, and it points at the first of
        // them.
        val more = if (end < lines.size) "\nRead on with read_code offset=${end + 1}." else ""
        return formatLines(path, lines, start, end, "lines $start–$end") + more
    }

    /**
     * The line span of the innermost declaration containing [line], or `null` when the file has no
     * known language, does not parse, or the line is in no declaration.
     */
    fun findDeclarationLines(path: String, text: String, line: Int): Pair<Int, Int>? {
        val tree = parseTree(path, text) ?: return null
        return innermostDeclaration(tree, line)?.let { node -> node.startLine to node.endLine }
    }

    /**
     * The [CodeProof] for this line of this file: the innermost named declaration containing it,
     * its exact span, and its code — a small declaration whole, a large one unfolded around
     * [line] (the part holding the line whole, the other parts folded to one line each).
     *
     * `null` when the file does not hold that line. Without a syntax tree, or with the line in no
     * declaration, the proof is the numbered lines around it.
     */
    fun buildProof(path: String, text: String, line: Int, limit: Int): CodeProof? {
        val lines = text.lines()
        // This rejects line numbers outside 1..size, so every later lines[line - 1] stays in
        // range.
        if (line < 1 || line > lines.size) return null
        val tree = parseTree(path, text)
        val node = tree?.let { innermostDeclaration(it, line) }
        if (tree != null && node != null) {
            return CodeProof(
                path,
                line,
                nameOf(tree, node),
                node.startLine,
                node.endLine,
                bodyExcerpt(tree = tree, node = node, lines = lines, focus = line),
                limit,
            )
        }

        // No tree or no enclosing declaration: the numbered lines around the line.
        val from = (line - 12).coerceAtLeast(1)
        val to = (line + 12).coerceAtMost(lines.size)
        val heading = if (tree == null) {
            "(no syntax tree for this file: lines $from–$to around line $line)"
        } else {
            "(line $line is in no declaration: lines $from–$to around it)"
        }
        return CodeProof(
            path,
            line,
            null,
            from,
            to,
            heading + "\n" + numberedLines(lines, from, to),
            limit,
        )
    }

    private fun parseTree(path: String, text: String): SyntaxTree? {
        // The language is detected from the path and, if needed, from the first 4000 characters.
        val language = Language.detect(path) { text.take(4000) } ?: return null
        val grammar = when (language) {
            Language.TSX, Language.JAVASCRIPT -> "tsx" // JavaScript is parsed with the TSX grammar
            Language.TYPESCRIPT -> "typescript"
            else -> language.id
        }
        // A parser failure is treated like an unknown language: no tree, and the callers fall back
        // to plain line windows.
        return runCatching { TreeParser.parse(grammar, text) }.getOrNull()
    }

    private fun innermostDeclaration(tree: SyntaxTree, line: Int): SyntaxNode? =
        tree.root().descendants().asSequence()
            .filter {
                // Single-line declarations are skipped. Of the ones that span the line, the
                // smallest span is the innermost. On a tie, the first in descendant order wins.
                it.startLine <= line && it.endLine >= line && it.endLine > it.startLine &&
                    declarationPattern.matches(it.type)
            }
            .minByOrNull { it.endLine - it.startLine }

    private fun nameOf(tree: SyntaxTree, node: SyntaxNode): String? {
        val named = node.child("name")
        if (named != null) return tree.textOf(named)
        // drop(1) skips the node itself, and only 40 descendants are searched. A candidate over
        // 120 characters or holding a newline yields no name.
        return node.descendants().asSequence().drop(1).take(40)
            .firstOrNull { it.fieldName == "name" || it.type in nameNodeTypes }
            ?.let { tree.textOf(it) }
            ?.takeIf { it.length <= 120 && '\n' !in it }
    }

    private const val MAX_OBJECT_LINES = 150

    /**
     * A small declaration whole, line by line, each on its real number. A large one gets its
     * structure: the heading down to the first part, the part holding [focus] whole, every other
     * part folded to its first line with its span, and the lines after the last part.
     */
    private fun bodyExcerpt(tree: SyntaxTree, node: SyntaxNode, lines: List<String>, focus: Int): String {
        // Up to 150 lines are shown whole. Only longer declarations are folded.
        if (node.endLine - node.startLine + 1 <= MAX_OBJECT_LINES) {
            return numberedLines(lines, node.startLine, node.endLine)
        }

        // The body, or else the last child spanning more than one line.
        val body = node.child("body") ?: run {
            // This return leaves bodyExcerpt, not just run. With no multi-line child, the
            // declaration is shown whole.
            node.children().lastOrNull { it.endLine - it.startLine >= 1 }
                ?: return numberedLines(lines, node.startLine, node.endLine)
        }

        // Descend through wrappers that have a single multi-line non-extra child.
        var spine = body
        while (true) {
            // singleOrNull gives null for zero or several children, which ends the descent at the
            // first node that really branches.
            val only = spine.children().filter { !it.isExtra }.singleOrNull() ?: break
            // A single-line only-child is not descended into, so its parent's children stay the
            // parts.
            if (only.endLine <= only.startLine) break
            spine = only
        }

        val parts = spine.children().filter { !it.isExtra }
        return buildString {
            // heading — down to the first part
            append(numberedLines(lines, node.startLine, (parts.firstOrNull()?.startLine ?: spine.startLine + 1) - 1))
            append('\n')

            for (part in parts) {
                if (part.startLine <= focus && part.endLine >= focus) {
                    // the part holding the line is shown whole
                    append(numberedLines(lines, part.startLine, part.endLine)); append('\n')
                } else {
                    // any other part folds to its first line and states its span
                    append(numberedLines(lines, part.startLine, part.startLine))
                    if (part.endLine > part.startLine) {
                        append("   … (lines ${part.startLine}–${part.endLine}: read_code at line ${part.startLine} for the whole of it)")
                    }
                    append('\n')
                }
            }

            // footer — the end of the declaration after the last part
            append(numberedLines(lines, (parts.lastOrNull()?.endLine ?: (node.endLine - 1)) + 1, node.endLine))
        }.trimEnd()
    }

    /**
     * An empty or inverted range yields an empty string rather than an exception.
     */
    private fun numberedLines(lines: List<String>, from: Int, to: Int): String =
        if (to < from) "" else (from..to).joinToString("\n") { number -> formatNumberedLine(lines, number) }

    private fun formatNumberedLine(lines: List<String>, line: Int): String = "${line.toString().padStart(5)}  ${lines[line - 1]}"

    private fun formatLines(
        path: String,
        lines: List<String>,
        from: Int,
        to: Int,
        description: String,
    ): String {
        val body = buildString {
            for (i in from..to) append(formatNumberedLine(lines, i)).append('\n')
        }
        // trimEnd drops the trailing newline left by the loop.
        return "$path, $description: returned lines $from–$to of ${lines.size}.\n$body".trimEnd()
    }
}
