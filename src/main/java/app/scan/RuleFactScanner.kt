/*
 * Walks every node of a parsed syntax tree and turns validation and security annotations,
 * require/check and authenticate calls, and client-error throws into TestFact records tagged
 * "rule" or "guard". collectFacts picks a handler by node type, and each handler appends to one
 * shared list, so facts come out in the order subtree() yields nodes. declaredName ties an
 * annotation to its nearest enclosing declaration, and StringLiterals.messageOf supplies the
 * human-readable statement.
 */
package app.scan

import com.c0x12c.client.request.TestFact

object RuleFactScanner {

    private val validationAnnotations = setOf(
        "NotBlank", "NotEmpty", "NotNull", "Email", "Size", "Min", "Max", "Pattern",
        "Positive", "PositiveOrZero", "Negative", "NegativeOrZero", "Past", "PastOrPresent",
        "Future", "FutureOrPresent", "DecimalMin", "DecimalMax", "Length", "Range", "URL",
        "Digits", "AssertTrue", "AssertFalse",
    )
    private val securityAnnotations = setOf(
        "PreAuthorize", "Secured", "RolesAllowed", "Authenticated", "PermitAll", "DenyAll",
    )
    private val annotationPattern = Regex("^@(?:\\w+:)?([\\w.]+)\\s*(?:\\((.*)\\))?$", RegexOption.DOT_MATCHES_ALL)
    /**
     * Captures only a plain string literal; an escaped quote ends the capture early.
     */
    private val messagePattern = Regex("message\\s*=\\s*\"([^\"]*)\"")
    private val preconditionFunctions = setOf("require", "check", "requireNotNull", "checkNotNull")

    fun collectFacts(relativePath: String, tree: SyntaxTree): List<TestFact> {
        val facts = mutableListOf<TestFact>()
        for (child in tree.rootNode().subtree()) {
            when (child.type()) {
                "annotation", "marker_annotation" -> annotation(relativePath, tree, child, facts)
                "call_expression" -> precondition(relativePath, tree, child, facts)
                "jump_expression", "throw_statement" -> throwing(relativePath, tree, child, facts)
            }
        }
        return facts
    }

    private fun annotation(path: String, tree: SyntaxTree, node: SyntaxNode, out: MutableList<TestFact>) {
        val text = tree.textOf(node).trim()
        // the whole node text must be a single annotation
        val m = annotationPattern.find(text) ?: return
        val name = m.groupValues[1].substringAfterLast('.')
        // With no parentheses, group 2 is the empty string, so args is empty rather than null.
        val args = m.groupValues[2].trim()
        val target = declaredName(tree, node)
        when {
            name in validationAnnotations -> {
                val snippet = "@" + name + (if (args.isEmpty()) "" else "($args)")
                val message = messagePattern.find(args)?.groupValues?.get(1)
                // The statement falls back from the message to the declared name to the annotation
                // name; @Size(min = 3) on a property "name" gives statement "name" and detail
                // "name: @Size(min = 3)".
                out += TestFact("rule", path, node.line(), message ?: target ?: name, listOfNotNull(target, snippet).joinToString(": "))
            }
            name in securityAnnotations -> {
                // @PreAuthorize("hasRole('ADMIN')") yields "Needs PreAuthorize hasRole('ADMIN')"
                // because the outer quotes are trimmed; the target may be null.
                val statement = if (args.isEmpty()) "Needs a sign-in ($name)" else "Needs $name ${args.trim('"')}"
                out += TestFact("guard", path, node.line(), statement, target)
            }
        }
    }

    // require/check calls with a lambda message become rules; authenticate calls become guards
    private fun precondition(path: String, tree: SyntaxTree, node: SyntaxNode, out: MutableList<TestFact>) {
        val callee = node.children().firstOrNull() ?: return
        // A callee that is not a bare identifier leaves the call without a fact.
        if (callee.type() != "simple_identifier") return
        val fn = tree.textOf(callee)
        val suffix = node.children().firstOrNull { it.type() == "call_suffix" } ?: return
        val args = suffix.children().firstOrNull { it.type() == "value_arguments" }
        if (fn in preconditionFunctions) {
            // A require or check without a trailing lambda message yields no fact. The grammar parses
            // `require(x) { "message" }` as `require(x)` called with the lambda, so the lambda
            // stands in the suffix of the enclosing call.
            val outer = node.parent()?.takeIf { it.type() == "call_expression" }?.children()?.lastOrNull()
            // The call's own suffix is searched first, then the children of the enclosing call's
            // last child.
            val lambda = (suffix.children() + outer?.children().orEmpty()).firstOrNull { it.type() == "annotated_lambda" } ?: return
            val statement = StringLiterals.messageOf(tree, lambda) ?: return
            // "(x > 0)" becomes the detail "x > 0", capped at 120 characters.
            out += TestFact("rule", path, node.line(), statement, args?.let { tree.textOf(it).removeSurrounding("(", ")").trim().take(120) })
        } else if (fn == "authenticate") {
            // Here the detail keeps its parentheses and is capped at 80 characters.
            out += TestFact("guard", path, node.line(), "Needs a sign-in", args?.let { tree.textOf(it).take(80) })
        }
    }

    // a throw becomes a rule only when it carries a client-error status or a client-error exception type
    private fun throwing(path: String, tree: SyntaxTree, node: SyntaxNode, out: MutableList<TestFact>) {
        val raw = tree.textOf(node)
        // Jump expressions also cover return, break and continue, and this prefix check drops
        // them.
        if (!raw.startsWith("throw")) return
        val call = node.subtree().firstOrNull { it.type() == "call_expression" || it.type() == "object_creation_expression" } ?: return
        // "new com.x.BadRequestException(...)" reduces to "BadRequestException"; for
        // ResponseStatusException(HttpStatus.NOT_FOUND) it is "ResponseStatusException".
        val exceptionType = tree.textOf(call).substringBefore('(').substringAfter("new ").trim().substringAfterLast('.')
        // A status constant named anywhere in the throw text wins over a number, and map order
        // decides between several names.
        val named = statusCodes.entries.firstOrNull { Regex("\\b${it.key}\\b").containsMatchIn(raw) }?.value
        // Searching after the first parenthesis skips digits in the type name; without a
        // parenthesis the whole text is searched. "throw ApiError(409, ...)" gives 409.
        val numeric = clientErrorPattern.find(raw.substringAfter('('))?.value?.toInt()
        val status = named ?: numeric
        val signaled = status != null || exceptionPattern.containsMatchIn(exceptionType)
        if (!signaled) return
        val statement = StringLiterals.messageOf(tree, call) ?: return
        // For example, "answers 404 · ResponseStatusException".
        val detail = listOfNotNull(status?.let { "answers $it" }, exceptionType).joinToString(" · ")
        out += TestFact("rule", path, node.line(), statement, detail)
    }

    /**
     * Tries a "name" field, then the name or identifier of a variable declarator child, then a
     * direct identifier child.
     */
    private fun declaredName(tree: SyntaxTree, node: SyntaxNode): String? {
        val declaration = node.ancestors().firstOrNull { it.type() in declarationKinds } ?: return null
        val named = declaration.child("name")
            ?: declaration.children().firstOrNull { it.type() == "variable_declaration" || it.type() == "variable_declarator" }
                ?.let { it.child("name") ?: it.children().firstOrNull { c -> c.type() == "simple_identifier" || c.type() == "identifier" } }
            ?: declaration.children().firstOrNull { it.type() == "simple_identifier" || it.type() == "type_identifier" }
        return named?.let { tree.textOf(it) }
    }

    private val declarationKinds = setOf(
        "class_parameter", "parameter", "property_declaration", "formal_parameter",
        "field_declaration", "function_declaration", "method_declaration", "class_declaration",
    )

    private val statusCodes = mapOf(
        "BAD_REQUEST" to 400, "UNAUTHORIZED" to 401, "FORBIDDEN" to 403, "NOT_FOUND" to 404,
        "CONFLICT" to 409, "GONE" to 410, "UNPROCESSABLE_ENTITY" to 422,
        "UNPROCESSABLE_CONTENT" to 422, "TOO_MANY_REQUESTS" to 429,
    )
    private val exceptionPattern = Regex("BadRequest|Validation|Conflict|Forbidden|NotFound|Unauthori[sz]ed|IllegalArgument|Refus|Invalid|Unprocessable")
    private val clientErrorPattern = Regex("\\b4\\d\\d\\b")
}
