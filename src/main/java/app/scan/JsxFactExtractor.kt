/*
 * Turns one parsed JSX or TSX syntax tree into a list of TestFact records plus the import source
 * strings. collectFacts first scans the tree once to map each label's htmlFor to its text. A
 * second walk sends each node by type to a collector that appends to one shared facts list.
 * Validation-rule pairs are tried before redirect guards, elements yield text, test-id and field
 * facts, and import statements yield their source literal.
 */
package app.scan

import com.c0x12c.client.request.TestFact

/**
 * Extract stable, deterministic facts from a single parsed source file.
 */
object JsxFactExtractor {

    private val labelAttributes = setOf("aria-label", "title", "placeholder", "alt", "label")
    private val testIdAttributes = setOf("data-testid", "data-test-id", "data-test", "data-cy", "testID")
    private val formTags = setOf("input", "textarea", "select")
    private val fieldComponentPattern = Regex("(Input|TextField|Field|Select|Textarea|TextArea|Checkbox|Switch|Combobox)$")
    private val validationAttributes = listOf("required", "minLength", "maxLength", "min", "max", "pattern", "step")
    private val validationLibraries = setOf("z", "yup")
    private val redirectPattern = Regex("to\\s*:\\s*['\"`]([^'\"`]+)['\"`]")

    fun getTestIdAttributes(): Set<String> = testIdAttributes

    /**
     * Returns the facts paired with the import sources. The label map must be complete before the
     * second walk, because a label may appear after the input it names. If two labels share an
     * htmlFor, toMap keeps the last one.
     */
    fun collectFacts(path: String, tree: SyntaxTree): Pair<List<TestFact>, List<String>> {
        val facts = mutableListOf<TestFact>()
        val imports = mutableListOf<String>()

        val labelsByFor = tree.rootNode().walk()
            .filter { isJsxElement(it) }
            .mapNotNull { node ->
                if (getElementName(tree, node) != "label") return@mapNotNull null
                val htmlFor = getAttributes(tree, node)["htmlFor"] ?: return@mapNotNull null
                val text = getElementText(tree, node) ?: return@mapNotNull null
                htmlFor to text
            }
            .toMap()

        for (node in tree.rootNode().walk()) {
            when (node.type()) {
                "pair" -> if (collectRuleFacts(path, tree, node, facts) == null) {
                    collectRedirectGuardFacts(path, tree, node, facts)
                }
                "method_definition" -> collectRedirectGuardFacts(path, tree, node, facts)
                "jsx_element", "jsx_self_closing_element" ->
                    collectElementFacts(path, tree, node, labelsByFor, facts)
                "import_statement" -> node.child("source")?.let { src ->
                    StringLiterals.literal(tree, src)?.let { imports.add(it) }
                }
            }
        }
        return facts to imports
    }

    private fun collectElementFacts(
        path: String, tree: SyntaxTree, node: SyntaxNode,
        labelsByFor: Map<String, String>, facts: MutableList<TestFact>
    ) {
        val name = getElementName(tree, node) ?: return
        val attrs = getAttributes(tree, node)
        val line = node.startLine()
        val text = getElementText(tree, node)

        // Adds a "text" fact when the element has meaningful direct text, and marks it ", with
        // values" when any child is a {…} expression.
        if (text != null && StringLiterals.isMeaningful(text)) {
            val suffix = if (hasExpressionValue(node)) ", with values" else ""
            facts.add(TestFact("text", path, line, text, "$name$suffix"))
        }

        // A bare attribute such as <img alt /> comes back from getAttributes as "true" and is
        // skipped here.
        attrs.filterKeys { it in labelAttributes }
            .filterValues { it != "true" && StringLiterals.isMeaningful(it) }
            .forEach { (key, value) ->
                facts.add(TestFact("text", path, line, value, "$name $key"))
            }

        // Only the first matching test-id attribute is used; for example <button
        // data-testid="save">Save</button> yields value "save" with description button "Save".
        val testIdEntry = attrs.entries.find { it.key in testIdAttributes }
        if (testIdEntry != null) {
            val ariaLabel = attrs["aria-label"] ?: text
            val desc = listOfNotNull(name, ariaLabel?.let { "\"$it\"" }).joinToString(" ")
            facts.add(TestFact("testid", path, line, testIdEntry.value, desc))
        }

        // The pattern matches component names ending in a field word, so EmailInput or
        // PasswordTextField count as fields just like input.
        if (name in formTags || fieldComponentPattern.containsMatchIn(name)) {
            collectFieldFacts(path, tree, node, name, attrs, labelsByFor, facts)
        }
    }

    private fun collectFieldFacts(
        path: String, tree: SyntaxTree, node: SyntaxNode, tag: String,
        attrs: Map<String, String>, labelsByFor: Map<String, String>, facts: MutableList<TestFact>
    ) {
        val inputType = attrs["type"]
        // Hidden and button-like inputs are not fields to fill, so they produce no fact.
        if (inputType != null && inputType in setOf("hidden", "submit", "button", "reset")) return

        val labelNode = node.descendants()
            .find { it.type() == "jsx_element" && getElementName(tree, it) == "label" }
        val labelText = labelNode?.let { getElementText(tree, it) }

        // Picks the field name in this order: a label whose htmlFor equals the id, a nested
        // label's text, then the label, aria-label, placeholder and name attributes. With none of
        // these the field is dropped.
        val fieldName = attrs["id"]?.let { labelsByFor[it] }
            ?: labelText
            ?: attrs["label"]
            ?: attrs["aria-label"]
            ?: attrs["placeholder"]
            ?: attrs["name"]
            ?: return

        val type = attrs["type"] ?: when {
            tag.lowercase() == "textarea" -> "text"
            tag.lowercase() == "select" -> "select"
            // This check is case-sensitive on the original tag, while the textarea and select
            // checks lowercase it first.
            tag.contains("Checkbox") -> "checkbox"
            else -> "text"
        }

        // For <input name="email" required maxLength={20}> labelled "Email" the details read "text
        // · name email · required · maxLength 20". The name is omitted when it already equals the
        // field name.
        val details = mutableListOf(type)
        attrs["name"]?.takeIf { it != fieldName }?.let { details.add("name $it") }
        for (attr in validationAttributes) {
            val value = attrs[attr] ?: continue
            details.add(if (value == "true") attr else "$attr $value")
        }
        HintBuilder.build(type, attrs)?.let { details.add("try \"$it\"") }

        facts.add(TestFact("field", path, node.startLine(), fieldName, details.joinToString(" · ")))
    }

    /**
     * Returns Unit when the pair held a z or yup chain and null otherwise, which is how
     * collectFacts decides whether to try the guard check. For email: z.string().min(1,
     * "Required").email() this adds a rule "Required" with prefix "email: min 1", then a rule
     * "email" with detail "string · min 1 · email".
     */
    private fun collectRuleFacts(
        path: String, tree: SyntaxTree, node: SyntaxNode, facts: MutableList<TestFact>
    ): Unit? {
        val keyNode = node.child("key") ?: return null
        val key = tree.text(keyNode)?.trim('"', '\'') ?: return null
        val valueNode = node.child("value") ?: return null
        if (valueNode.type() != "call_expression") return null

        val (root, chain) = parseCallChain(tree, valueNode) ?: return null
        if (root !in validationLibraries) return null
        // An empty chain means the value was a direct call such as z(...), which carries no
        // methods to report.
        if (chain.isEmpty()) return null

        for ((m, argText, msg) in chain) {
            if (msg != null) {
                val prefix = "$key: $m" + if (argText.isEmpty()) "" else " $argText"
                facts.add(TestFact("rule", path, node.startLine(), msg, prefix))
            }
        }
        facts.add(TestFact("rule", path, node.startLine(), key,
            chain.joinToString(" · ") { (m, a, _) -> joinNonEmpty(m, a) }))
        return Unit
    }

    /** Walks a chained call back to its root identifier, collecting (method, args, message) per call. */
    private fun parseCallChain(tree: SyntaxTree, start: SyntaxNode): Pair<String, List<Triple<String, String, String?>>>? {
        // The walk starts at the outermost call and moves inward, so addFirst leaves the chain in
        // source order.
        val chain = ArrayDeque<Triple<String, String, String?>>()
        var current: SyntaxNode? = start
        while (current != null && current.type() == "call_expression") {
            val callee = current.child("function") ?: return null
            val args = current.child("arguments")
            if (callee.type() != "member_expression") {
                // This branch is reached when the callee is not a member access. In
                // string().min(3) the root is "string"; a callee of any other shape gives null.
                val rootName = if (callee.type() == "identifier") tree.text(callee) else null
                return rootName?.let { it to chain.toList() }
            }
            val property = callee.child("property") ?: return null
            val method = tree.text(property) ?: return null
            val argNodes = args?.children() ?: emptyList()
            // The message is the first argument that is a string literal or an object with a
            // message key. All other arguments are kept as text, each cut to 40 characters.
            val message = argNodes.firstNotNullOfOrNull { StringLiterals.literal(tree, it) ?: extractMessage(tree, it) }
            val nonMessageArgs = argNodes.filter { StringLiterals.literal(tree, it) == null && extractMessage(tree, it) == null }
            val argText = nonMessageArgs.joinToString(", ") { getTruncatedText(tree, it) }
            chain.addFirst(Triple(method, argText, message))
            val next = callee.child("object")
            current = next
            // An identifier as the object ends the chain with that identifier as the root. Any
            // other non-call object ends the loop and returns null.
            if (next?.type() == "identifier") return tree.text(next).orEmpty() to chain.toList()
        }
        return null
    }

    private fun extractMessage(tree: SyntaxTree, node: SyntaxNode): String? {
        if (node.type() != "object") return null
        // The key text must equal message exactly, so a quoted 'message' key does not match.
        val messagePair = node.children().find { child ->
            child.type() == "pair" && child.child("key")?.let { tree.text(it) } == "message"
        } ?: return null
        val valueNode = messagePair.child("value") ?: return null
        return StringLiterals.literal(tree, valueNode)
    }

    private fun collectRedirectGuardFacts(
        path: String, tree: SyntaxTree, node: SyntaxNode, facts: MutableList<TestFact>
    ): Unit? {
        val keyNode = node.child("key") ?: node.child("name") ?: return null
        val keyName = tree.text(keyNode) ?: return null
        // Only properties or methods named beforeLoad or loader are examined, and only when their
        // source text contains a redirect( call.
        if (keyName != "beforeLoad" && keyName != "loader") return null
        val body = tree.text(node) ?: return null
        if (!body.contains("redirect(")) return null

        // Only the text after the first redirect( is searched. For beforeLoad: () => { if (!auth)
        // throw redirect({ to: '/login' }) } the detail is "Redirects to /login before the page
        // loads".
        val m = redirectPattern.find(body.substringAfter("redirect("))
        val target = m?.groupValues?.get(1)
        val detail = target?.let { "Redirects to $it before the page loads" }
            ?: "Redirects before the page loads"
        // The condition is the first line whose text contains "if", trimmed and cut to 120
        // characters, or null if there is none.
        val condition = body.lineSequence().find { it.contains("if") }?.trim()?.take(120)
        facts.add(TestFact("guard", path, node.startLine(), detail, condition))
        return Unit
    }

    fun getElementName(tree: SyntaxTree, node: SyntaxNode): String? {
        // A paired element keeps its name on the open tag, while a self-closing element holds it
        // directly. A member name such as Form.Input is returned as written.
        val openTag = if (node.type() == "jsx_element") node.child("open_tag") ?: return null else node
        val nameNode = openTag.child("name")
            ?: openTag.children().firstOrNull { it.type() == "identifier" || it.type() == "member_expression" }
            ?: return null
        return tree.text(nameNode)
    }

    fun getAttributes(tree: SyntaxTree, node: SyntaxNode): Map<String, String> {
        val openTag = if (node.type() == "jsx_element") node.child("open_tag") ?: return emptyMap() else node
        val result = mutableMapOf<String, String>()
        for (attr in openTag.children().filter { it.type() == "jsx_attribute" }) {
            val parts = attr.children()
            val name = parts.firstOrNull()?.let { tree.text(it) } ?: continue
            val valueNode = parts.getOrNull(1)
            // A valueless attribute becomes "true". A {…} value is kept only when it is a string
            // literal, number, true or false, so any other expression drops the attribute. A
            // repeated name keeps the last value.
            val value: String? = when {
                valueNode == null -> "true"
                valueNode.type() == "jsx_expression" -> {
                    val inner = valueNode.children().singleOrNull()
                    when {
                        inner == null -> null
                        StringLiterals.literal(tree, inner) != null -> StringLiterals.literal(tree, inner)
                        inner.type() in listOf("number", "true", "false") -> tree.text(inner)
                        else -> null
                    }
                }
                else -> StringLiterals.literal(tree, valueNode)
            }
            if (value != null) result[name] = value
        }
        return result
    }

    fun getElementText(tree: SyntaxTree, node: SyntaxNode): String? {
        // Only direct jsx_text children are read, so text inside nested elements or expressions is
        // not included. Whitespace is collapsed, and an empty result becomes null.
        val parts = node.children()
            .filter { it.type() == "jsx_text" }
            .joinToString(" ") { getTrimmedText(tree, it) }
        val text = parts.replace(Regex("\\s+"), " ").trim()
        return text.takeIf { it.isNotEmpty() }
    }

    private fun hasExpressionValue(node: SyntaxNode): Boolean =
        node.children().any { it.type() == "jsx_expression" }

    private fun isJsxElement(node: SyntaxNode): Boolean =
        node.type() == "jsx_element" || node.type() == "jsx_self_closing_element"

    private fun joinNonEmpty(m: String, a: String): String =
        listOf(m, a).filter { it.isNotEmpty() }.joinToString(" ")

    private fun getTruncatedText(tree: SyntaxTree, node: SyntaxNode): CharSequence {
        val t = tree.text(node).orEmpty()
        return if (t.length > 40) t.take(40) else t
    }

    private fun getTrimmedText(tree: SyntaxTree, node: SyntaxNode): CharSequence {
        return tree.text(node).orEmpty().trim()
    }
}
