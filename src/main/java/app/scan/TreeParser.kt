package app.scan

import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TSReader
import org.treesitter.TSTreeCursor
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript

/** The tree-sitter grammars by name, each loaded once. */
object LanguageLoader {
    private val grammars: Map<String, () -> TSLanguage> = mapOf(
        "typescript" to ::TreeSitterTypescript,
        "tsx" to ::TreeSitterTsx,
        "kotlin" to ::TreeSitterKotlin,
        "java" to ::TreeSitterJava,
        "python" to ::TreeSitterPython,
        "rust" to ::TreeSitterRust,
    )
    private val loaded = mutableMapOf<String, TSLanguage>()

    fun load(names: List<String>) {
        names.forEach(::language)
    }

    /** The grammar called [name]; an unknown name throws. */
    @Synchronized
    fun language(name: String): TSLanguage = loaded.getOrPut(name) {
        (grammars[name] ?: throw IllegalArgumentException("No grammar called $name"))()
    }
}

object TreeParser {
    /**
     * Parses [text] with the grammar called [grammar] into a [SyntaxTree] whose nodes are all
     * built here, once; the native tree is let go before this returns.
     */
    fun parse(grammar: String, text: String): SyntaxTree {
        val language = LanguageLoader.language(grammar)
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The parser reads the UTF-8 bytes themselves, so that its offsets are theirs.
        val reader = TSReader { buffer, offset, _ ->
            val count = minOf(buffer.size, bytes.size - offset).coerceAtLeast(0)
            System.arraycopy(bytes, offset, buffer, 0, count)
            count
        }
        TSParser().use { parser ->
            parser.setLanguage(language)
            parser.parse(ByteArray(64 * 1024), null, reader, TSInputEncoding.TSInputEncodingUTF8).use { tree ->
                val root = tree.rootNode
                TSTreeCursor(root).use { cursor ->
                    return SyntaxTree(bytes, build(cursor), root.hasError())
                }
            }
        }
    }

    /** Walks the cursor over the whole tree, depth first, making one [SyntaxNode] a node. */
    private fun build(cursor: TSTreeCursor): SyntaxNode {
        val root = node(cursor, null)
        var current = root
        while (true) {
            if (cursor.gotoFirstChild()) {
                current = node(cursor, current)
                continue
            }
            while (!cursor.gotoNextSibling()) {
                if (!cursor.gotoParent()) return root
                current = current.parent()!!
            }
            current = node(cursor, current.parent())
        }
    }

    private fun node(cursor: TSTreeCursor, parent: SyntaxNode?): SyntaxNode {
        val node = cursor.currentNode()
        return SyntaxNode(
            node.type,
            node.isNamed,
            node.isExtra,
            cursor.currentFieldName(),
            node.startByte,
            node.endByte,
            node.startPoint.row + 1,
            node.endPoint.row + 1,
            parent,
        )
    }
}
