package app.scan

/** A parsed source file: its UTF-8 bytes and the root of its node tree. */
class SyntaxTree internal constructor(
    private val source: ByteArray,
    private val root: SyntaxNode,
    private val error: Boolean,
) {
    fun root(): SyntaxNode = root

    fun rootNode(): SyntaxNode = root()

    /** The source text that [node] spans. */
    fun textOf(node: SyntaxNode): String =
        String(source, node.startByte(), node.endByte() - node.startByte(), Charsets.UTF_8)

    fun text(node: SyntaxNode): String = textOf(node)

    fun bytes(): ByteArray = source

    fun sourceBytes(): ByteArray = bytes()

    /** Whether the parser met an error or had to insert a missing token anywhere. */
    fun hasError(): Boolean = error
}

/**
 * One node of a parsed file. The whole tree is built once when the file is parsed, so a node is
 * always the same object and compares by identity.
 */
class SyntaxNode internal constructor(
    val type: String,
    private val named: Boolean,
    val isExtra: Boolean,
    /** The field under which the parent holds this node, if any. */
    val fieldName: String?,
    private val start: Int,
    private val end: Int,
    /** 1-based. */
    val startLine: Int,
    val endLine: Int,
    private val parent: SyntaxNode?,
) {
    /** Every child, anonymous ones included, in source order. */
    private val all = mutableListOf<SyntaxNode>()
    private val namedOnly by lazy { all.filter { it.named } }

    init {
        parent?.all?.add(this)
    }

    fun type(): String = type

    fun kind(): String = type()

    fun isAnonymous(): Boolean = !named

    fun parent(): SyntaxNode? = parent

    /** The named children. */
    fun children(): List<SyntaxNode> = namedOnly

    fun namedChildren(): List<SyntaxNode> = children()

    fun items(): List<SyntaxNode> = children()

    fun firstNamedChild(): SyntaxNode? = children().firstOrNull()

    /** The first child that the parent holds under [field]. */
    fun child(field: String): SyntaxNode? = all.firstOrNull { it.fieldName == field }

    fun field(field: String): SyntaxNode? = child(field)

    fun childByFieldName(field: String): SyntaxNode? = child(field)

    /** This node, then every node under it, anonymous ones included, in source order. */
    fun descendants(): List<SyntaxNode> {
        val out = mutableListOf<SyntaxNode>()
        val pending = ArrayDeque(listOf(this))
        while (pending.isNotEmpty()) {
            val node = pending.removeLast()
            out += node
            pending.addAll(node.all.asReversed())
        }
        return out
    }

    fun subtree(): List<SyntaxNode> = descendants()

    fun walk(): List<SyntaxNode> = descendants()

    /** The parent, then its parent, nearest first. */
    fun ancestors(): List<SyntaxNode> = generateSequence(parent) { it.parent }.toList()

    fun startLine(): Int = startLine

    fun line(): Int = startLine()

    fun endLine(): Int = endLine

    fun startByte(): Int = start

    fun startIndex(): Int = startByte()

    fun endByte(): Int = end

    fun endIndex(): Int = endByte()
}
