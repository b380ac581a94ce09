/*
 * Builds a ScreenOutline for one TSX, TypeScript or JavaScript file by parsing it into a syntax
 * tree and walking every node once. JSX elements become OutlineNodes with a role, a name, a
 * navigation target, an overlay kind and the guard conditions above them. Braced `if` blocks that
 * return JSX or null become OutlineStates, and fetch, client and query calls become CodeCalls.
 * Import sources are also collected. Oversized, unsupported, unparsable or failing input gives an
 * outline that holds only the file name.
 */
package app.scan

import com.c0x12c.sourceparser.Language
import com.c0x12c.testpilot.facts.CodeCall
import com.c0x12c.testpilot.facts.OutlineNode
import com.c0x12c.testpilot.facts.OutlineState
import com.c0x12c.testpilot.facts.ScreenOutline

/**
 * Extracts a [ScreenOutline] from one TSX/TypeScript/JavaScript source file:
 *
 *  - interactive JSX elements, with the `if`, ternary and `&&` conditions that guard them;
 *  - state   — `if (x) return <X/>;` early returns inside a function, parsed into [OutlineState]s;
 *  - HTTP and query calls, and import sources.
 */
internal object OutlineExtractor {

    /** Interactive JSX anchor rows: (element pattern, role). */
    private val ROLE_RULES: List<Pair<Regex, String>> = listOf(
        Regex("^(a|Link|NavLink|Anchor)$") to "link",
        Regex("^(Tab|TabsTrigger|TabTrigger)$") to "tab",
        Regex("^(TabPanel|TabsContent|TabContent)$") to "tabpanel",
        Regex("^(dialog|Dialog|DialogContent|AlertDialog|AlertDialogContent|Modal|ModalContent|Sheet|SheetContent|Drawer|DrawerContent)$") to "dialog",
        Regex("^(Menu|DropdownMenu|DropdownMenuContent|MenuList|ContextMenuContent)$") to "menu",
        Regex("^(MenuItem|DropdownMenuItem|ContextMenuItem|MenubarItem)$") to "menuitem",
        Regex("^(option|SelectItem|Option|ComboboxOption)$") to "option",
        Regex("^(select|Select|SelectTrigger|Combobox|Autocomplete)$") to "combobox",
        Regex("^(h[1-6]|Heading|Title|\\w*Title|PageHeader)$") to "heading",
        Regex("^(textarea|Textarea|TextArea|Input|TextField)$") to "textbox",
        Regex("^(Checkbox)$") to "checkbox",
        Regex("^(Switch)$") to "switch",
        Regex("^(summary)$") to "button",
        Regex("^(button|Button|IconButton|\\w*Trigger|\\w*Button)$") to "button",
    )

    /** Overlay trigger tags; group 1 names the kind of overlay that is opened. */
    private val TRIGGER_PATTERN =
        Regex("^(Dialog|AlertDialog|Sheet|Drawer|Popover|DropdownMenu|Menu|ContextMenu|Select|Collapsible|Accordion|Tooltip|HoverCard)Trigger$")
    /**
     * Panel-like tags whose `value` attribute becomes a "tab <value>" condition on the node.
     */
    private val TABPANEL_PATTERN = Regex("^(TabPanel|TabsContent|TabContent|AccordionContent|CollapsibleContent)$")
    /**
     * Attribute names whose handler bodies are searched for navigation and setter calls; other
     * attributes are skipped.
     */
    private val EVENT_HANDLER_NAMES = setOf("onClick", "onSelect", "onPress", "onValueChange", "onOpenChange", "onChange")
    /**
     * Matched against the callee text with all whitespace removed, so `router . push` matches as
     * `router.push`.
     */
    private val NAVIGATION_CALL_PATTERN =
        Regex("^(navigate|router\\.(push|replace|navigate)|history\\.push|redirect|goto|navigateTo|location\\.assign)$")
    private val SETTER_PATTERN = Regex("^set[A-Z]\\w*$")
    private val HTTP_METHODS = setOf("get", "post", "put", "patch", "delete", "head")
    /**
     * Matched against only the last dotted segment of the receiver, so `this.api.get(...)` is
     * tested as `api`.
     */
    private val HTTP_CLIENT_PATTERN =
        Regex("(?i)^(axios|ky|http|https|api|\\\$api|client|request|fetcher|instance|\\w*api|\\w*client|\\w*http)$")
    private val QUERY_FUNCTIONS = setOf("useQuery", "useSuspenseQuery", "useInfiniteQuery", "queryOptions", "useSWR")
    /**
     * Node kinds treated as function boundaries: the guard walk stops at them, and state detection
     * requires one around the `if`.
     */
    private val FUNCTION_NODE_TYPES =
        setOf("arrow_function", "function_declaration", "function_expression", "method_definition", "function")

    /**
     * These four patterns are tried in a fixed order in ifState, so a condition matching several
     * takes the earliest class.
     */
    private val LOADING_PATTERN = Regex("(?i)loading|pending|isFetching|!data\\b|!\\w+Data\\b")
    private val ERROR_PATTERN = Regex("(?i)error|isError|failed|notFound")
    private val EMPTY_PATTERN = Regex("(?i)\\.length\\s*===?\\s*0|!\\w+(\\?)?\\.length|empty|\\bnone\\b")
    private val ROLE_CONDITION_PATTERN = Regex(
        "(?i)role|admin|permission|can[A-Z]\\w*|isOwner|hasRole|allowed|isStaff|isManager|plan|feature|flag",
    )

    fun parseOutline(fileName: String, source: String): ScreenOutline {
        // Sources longer than 400000 characters are not parsed at all.
        if (source.length > 400000) return ScreenOutline(sourceFiles = listOf(fileName))
        // The language lookup is given a lambda that yields at most the first 4000 characters of
        // the source.
        val language = Language.fromFileName(fileName) { clip(source) } ?: return ScreenOutline(sourceFiles = listOf(fileName))
        if (language != Language.TSX && language != Language.TYPESCRIPT && language != Language.JAVASCRIPT) {
            return ScreenOutline(sourceFiles = listOf(fileName))
        }
        // TypeScript uses the "typescript" grammar, while TSX and JavaScript both use "tsx".
        val tree = runCatching { TreeParser.parse(if (language == Language.TYPESCRIPT) "typescript" else "tsx", source) }
            .getOrNull()
            ?: return ScreenOutline(sourceFiles = listOf(fileName))
        // Any exception thrown during the walk discards partial results and returns the bare
        // outline.
        return runCatching { collectOutline(fileName, tree) }
            .getOrElse { ScreenOutline(sourceFiles = listOf(fileName)) }
    }

    private fun collectOutline(fileName: String, tree: SyntaxTree): ScreenOutline {
        val nodes = mutableListOf<OutlineNode>()
        val states = mutableListOf<OutlineState>()
        val calls = mutableListOf<CodeCall>()
        val importSources = mutableListOf<String>()
        // Every node of the tree is examined here.
        for (child in tree.root().descendants()) {
            when (child.kind()) {
                "if_statement" -> ifState(fileName, tree, child)?.let(states::add)
                "call_expression" -> callOf(fileName, tree, child)?.let(calls::add)
                "jsx_element", "jsx_self_closing_element" -> if (nodes.size < 240) {
                    buildNode(fileName, tree, child)?.let(nodes::add)
                }
                "import_statement" -> child.field("source")
                    ?.let { StringLiterals.stringValue(tree, it) }
                    ?.let(importSources::add)
            }
        }
        return ScreenOutline(
            sourceFiles = listOf(fileName),
            nodes = nodes.distinct(),
            states = states.distinct(),
            calls = calls.distinct(),
            imports = importSources.distinct(),
        )
    }

    private fun buildNode(fileName: String, tree: SyntaxTree, node: SyntaxNode): OutlineNode? {
        val element = JsxFactExtractor.getElementName(tree, node) ?: return null
        val attributes = JsxFactExtractor.getAttributes(tree, node)
        val testId = attributes.entries.firstOrNull { it.key in JsxFactExtractor.getTestIdAttributes() }?.value
        // An explicit `role` attribute wins, then the first matching ROLE_RULES entry in list
        // order, then `input` by its `type`. For example, `SelectTrigger` hits the combobox rule
        // before the generic `\w*Trigger` button rule.
        val explicitRole = attributes["role"]
        val inferredRole = explicitRole
            ?: ROLE_RULES.firstOrNull { (pattern, _) -> pattern.matches(element) }?.second
            ?: if (element == "input") inputRole(attributes["type"]) else null
        if (inferredRole == null && testId == null) return null // generic container without identity
        val directText = JsxFactExtractor.getElementText(tree, node)?.takeIf { StringLiterals.isMeaningful(it) }
        // Name priority: aria-label, the element's own text, subtree text for the CTA roles, then
        // title, label and placeholder.
        val name = attributes["aria-label"]
            ?: directText
            ?: (if (inferredRole in ctaRoles()) visibleText(tree, node) else null)
            ?: attributes["title"] ?: attributes["label"] ?: attributes["placeholder"]
        // Dialog, tabpanel and menu containers are kept even without a name or test id, because
        // they mark structure.
        if (name == null && testId == null && inferredRole !in setOf("dialog", "tabpanel", "menu")) return null
        val handlers = handlerTargets(tree, node)
        // `href` counts only on links or `a` elements; otherwise the first navigation call in an
        // event handler supplies the target.
        val target = attributes["to"]
            ?: attributes["href"]?.takeIf { inferredRole == "link" || element == "a" }
            ?: handlers.first // onClick={() => navigate('/settings/2fa')}
        // The setter call text from a handler takes precedence. Otherwise `AlertDialogTrigger`
        // gives "AlertDialog", which becomes "alertdialog" and then "dialog"; failing both, any
        // aria-haspopup value other than "false" is used.
        val overlayType = handlers.second
            ?: TRIGGER_PATTERN.matchEntire(element)?.groupValues?.get(1)
                ?.lowercase()
                ?.replace("alertdialog", "dialog")
                ?.replace("dropdownmenu", "menu")
            ?: attributes["aria-haspopup"]?.takeIf { it != "false" }
        // For example, `<TabsContent value="billing">` under `isAdmin && ...` yields "tab billing
        // and isAdmin", which is later cut to 120 characters.
        val conditions = listOfNotNull(
            if (TABPANEL_PATTERN.matches(element)) attributes["value"]?.let { "tab $it" } else null,
            guardCondition(tree, node),
        ).joinToString(" and ").takeIf { it.isNotEmpty() }
        return OutlineNode(
            inferredRole ?: "element",
            name,
            fileName,
            node.startLine(),
            testId,
            conditions?.take(120),
            target,
            overlayType,
        )
    }

    /** CTA roles whose visible subtree text is the element's name (if no explicit label). */
    private fun ctaRoles() = setOf("dialog", "tabpanel", "menu", "button", "link", "tab", "menuitem", "heading")

    /**
     * A missing type means a text box. `hidden` returns null, so a hidden input survives only if
     * it has a test id.
     */
    private fun inputRole(type: String?) = when (type) {
        null -> "textbox"
        "number" -> "spinbutton"
        "search" -> "searchbox"
        "radio" -> "radio"
        "checkbox" -> "checkbox"
        "button", "submit", "reset", "image", "hidden" -> if (type == "hidden") null else "button"
        else -> "textbox"
    }

    /**
     * Skips the first named child and scans up to 80 of the rest, returning the first direct
     * jsx_text that is non-empty after whitespace is collapsed and passes isMeaningful. Text
     * nested in child elements is not reached.
     */
    private fun visibleText(tree: SyntaxTree, node: SyntaxNode): String? {
        val children = node.namedChildren()
        return children.drop(1).take(80).asSequence()
            .filter { it.kind() == "jsx_text" }
            .map { tree.textOf(it).orEmpty().replace(Regex("\\s+"), " ").trim() }
            .firstOrNull { it.isNotEmpty() && StringLiterals.isMeaningful(it) }
    }

    /** onClick/onPress/onValueChange handlers: first navigation target, first setter call. */
    private fun handlerTargets(tree: SyntaxTree, node: SyntaxNode): Pair<String?, String?> {
        var target: String? = null
        var setter: String? = null
        // A full element keeps its attributes on the opening tag, while a self-closing element
        // holds them itself.
        val openingElement = if (node.kind() == "jsx_element") node.field("open_tag") else node
        for (attribute in openingElement?.items().orEmpty()) {
            if (attribute.kind() != "jsx_attribute") continue
            // The attribute's first item is its name; only event handler names continue.
            if (attribute.items().firstOrNull()?.let { tree.textOf(it) } !in EVENT_HANDLER_NAMES) continue
            for (call in attribute.descendants().filter { it.kind() == "call_expression" }) {
                val fn = call.field("function")?.let { tree.textOf(it) }?.replace(Regex("\\s+"), "").orEmpty()
                when {
                    // The target stays null if navigationTarget finds no string, so a later
                    // navigation call in the same or another handler can still fill it.
                    target == null && NAVIGATION_CALL_PATTERN.matches(fn) -> target = navigationTarget(tree, call)
                    // Stores the whole setter call, whitespace-collapsed and cut to 60 characters,
                    // e.g. `setOpen(true)`.
                    setter == null && SETTER_PATTERN.matches(fn) ->
                        setter = tree.textOf(call).orEmpty().replace(Regex("\\s+"), " ").take(60)
                }
            }
        }
        return target to setter
    }

    /** First string argument of a navigation call, or the `to`/`pathname`/`href` value of an object argument. */
    private fun navigationTarget(tree: SyntaxTree, node: SyntaxNode): String? {
        val args = node.field("arguments")?.items().orEmpty()
        // Takes the first argument at any position that yields a string value, so `navigate(-1,
        // "/x")` still returns "/x".
        args.firstNotNullOfOrNull { StringLiterals.stringValue(tree, it) }?.let { return it }
        val obj = args.firstOrNull { it.kind() == "object" }
        if (obj != null) {
            // Checks only the first object argument, and returns the first pair whose key text is
            // to, pathname or href.
            val pair = obj.items().firstOrNull { child ->
                child.kind() == "pair" && child.field("key")?.let(tree::textOf) in setOf("to", "pathname", "href")
            }
            pair?.field("value")?.let { return StringLiterals.stringValue(tree, it) }
        }
        return null
    }

    /**
     * Joins the enclosing `if` (consequence only), ternary and `a && b` chain conditions
     * between [node] and the enclosing function, outermost → innermost.
     */
    private fun guardCondition(tree: SyntaxTree, node: SyntaxNode): String? {
        val parts = mutableListOf<String>()
        // `child` is always the node one step below the current ancestor, which lets the code tell
        // which branch of an if, ternary or `&&` the element sits in.
        var child = node
        for (ancestor in node.ancestors()) {
            when (ancestor.kind()) {
                in FUNCTION_NODE_TYPES -> break // stop at the enclosing function
                "if_statement" -> if (child == ancestor.field("consequence")) {
                    ancestor.field("condition")?.let { parts.add(tree.textOf(it).orEmpty().replace(Regex("\\s+"), " ").trim().removeSurrounding("(", ")")) }
                }
                "ternary_expression" -> {
                    val condition = ancestor.field("condition")?.let { tree.textOf(it).orEmpty().replace(Regex("\\s+"), " ").trim() }
                    if (condition != null) when (child) {
                        ancestor.field("consequence") -> parts.add(condition)
                        // The else-side of a ternary is recorded negated, e.g. `not (isLoading)`.
                        ancestor.field("alternative") -> parts.add("not ($condition)")
                    }
                }
                "binary_expression" -> {
                    val left = ancestor.field("left")
                    val right = ancestor.field("right")
                    // The operator is read from the raw text between the operands, so only `&&`
                    // with the element on the right counts; `||` and `??` add nothing.
                    if (left != null && right != null && child == right && textBetween(tree, left, right).trim() == "&&") {
                        parts.add(tree.textOf(left).orEmpty().replace(Regex("\\s+"), " ").trim())
                    }
                }
            }
            child = ancestor
        }
        // Parts are gathered innermost first. For `{isAdmin && (open ? <Button/> : null)}` they
        // are ["open", "isAdmin"], and reversing gives "isAdmin and open".
        return parts.asReversed().joinToString(" and ").takeIf { it.isNotEmpty() }
    }

    /** An `if (...) { return <JSX/>; }` or `return null` early return inside a function, classified by its condition. */
    private fun ifState(fileName: String, tree: SyntaxTree, node: SyntaxNode): OutlineState? {
        val consequence = node.field("consequence") ?: return null
        // Looks for a return_statement among the consequence's direct named children, as in a
        // braced block.
        val returnStatement = consequence.namedChildren().firstOrNull { it.kind() == "return_statement" } ?: return null
        // A return inside a function nested within the `if` belongs to that function, not to this
        // early return.
        if (returnStatement.ancestors().takeWhile { it != node }.any { it.kind() in FUNCTION_NODE_TYPES }) return null
        val returnedJsx = returnStatement.namedChildren().firstOrNull {
            it.kind() == "jsx_element" || it.kind() == "jsx_self_closing_element"
        }
        val returnsNull = returnStatement.namedChildren().any { it.kind() == "null" }
        if (returnedJsx == null && !returnsNull) return null
        if (node.ancestors().none { it.kind() in FUNCTION_NODE_TYPES }) return null // not inside a function
        val condition = node.field("condition") ?: return null
        val conditionText = tree.textOf(condition).orEmpty().replace(Regex("\\s+"), " ").trim().removeSurrounding("(", ")").take(120)
        // Order decides overlaps. `isError || !data` matches both error and loading and becomes
        // "error", and `!user.isAdmin` becomes "role".
        val state = when {
            ROLE_CONDITION_PATTERN.containsMatchIn(conditionText) -> "role"
            ERROR_PATTERN.containsMatchIn(conditionText) -> "error"
            LOADING_PATTERN.containsMatchIn(conditionText) -> "loading"
            EMPTY_PATTERN.containsMatchIn(conditionText) -> "empty"
            else -> "condition"
        }
        // Prefers subtree text, then the element's own text, then its tag as `<Tag>`; a `return
        // null` shows "nothing".
        val shows = when {
            returnedJsx != null -> visibleText(tree, returnedJsx)
                ?: JsxFactExtractor.getElementText(tree, returnedJsx)
                ?: JsxFactExtractor.getElementName(tree, returnedJsx)?.let { "<$it>" }
            else -> null
        } ?: "nothing"
        return OutlineState(state, conditionText, shows, fileName, node.startLine())
    }

    /** fetch("/api/...", {method}) / ofetch / axios-style client calls / react-query keys. */
    private fun callOf(fileName: String, tree: SyntaxTree, node: SyntaxNode): CodeCall? {
        val function = node.field("function") ?: return null
        val args = node.field("arguments")?.items().orEmpty()
        val firstString = args.firstOrNull()?.let { StringLiterals.stringValue(tree, it) }
        val calleeText = tree.textOf(function).orEmpty().replace(Regex("\\s+"), "")
        // fetch / ofetch / $fetch: the first argument must look like a URL.
        if (calleeText == "ofetch" || calleeText == "fetch" || calleeText == "\$fetch") {
            if (firstString == null || !looksLikeUrl(firstString)) return null
            // Only an object literal in second position is read for the method.
            val options = args.getOrNull(1)?.takeIf { it.kind() == "object" }
            val method = options?.items()
                ?.firstOrNull { it.kind() == "pair" && it.field("key")?.let(tree::textOf) == "method" }
                ?.field("value")?.let { StringLiterals.stringValue(tree, it) }?.uppercase()
                ?: "GET"
            return CodeCall(method, firstString, fileName, node.startLine())
        }
        // axios.post("/x") / ky.get('/x') / api.patch("/x")
        if (function.kind() == "member_expression") {
            val method = function.field("property")?.let { tree.textOf(it) }?.lowercase()
            val receiver = function.field("object")?.let { tree.textOf(it) }?.substringAfterLast('.')
            // Once the method and receiver match, the call ends here: it is a CodeCall when the
            // first argument looks like a URL and null otherwise, with no query check.
            if (method in HTTP_METHODS && receiver != null && HTTP_CLIENT_PATTERN.matches(receiver)) {
                if (firstString != null && looksLikeUrl(firstString)) {
                    return CodeCall(method!!.uppercase(), firstString, fileName, node.startLine())
                }
                return null
            }
        }
        // React Query / SWR: the query key, or else the first array or string argument.
        if (calleeText in QUERY_FUNCTIONS) {
            // The `queryKey` pair of the first object argument wins; otherwise the first array or
            // string argument is used.
            val options = args.firstOrNull { it.kind() == "object" }
            val queryKey = options?.items()
                ?.firstOrNull { it.kind() == "pair" && it.field("key")?.let(tree::textOf) == "queryKey" }
                ?.field("value")
                ?: args.firstOrNull { it.kind() == "array" || it.kind() == "string" }
            // Stores the key's source text, e.g. `['user', id]`, collapsed and cut to 80
            // characters.
            return queryKey?.let { CodeCall("QUERY", tree.textOf(it).orEmpty().replace(Regex("\\s+"), " ").trim().take(80), fileName, node.startLine()) }
        }
        return null
    }

    private fun looksLikeUrl(text: String): Boolean = text.startsWith("/") || text.startsWith("http")
        || text.startsWith("…/") || text.contains("/api")

    /**
     * Decodes the bytes between the end of `from` and the start of `to`; it returns an empty
     * string when they touch or overlap.
     */
    private fun textBetween(tree: SyntaxTree, from: SyntaxNode, to: SyntaxNode): String =
        if (to.startIndex() > from.endIndex()) {
            tree.bytes().copyOfRange(from.endIndex(), to.startIndex()).toString(Charsets.UTF_8)
        } else ""

    /**
     * Caps the text handed to language detection at 4000 characters.
     */
    private fun clip(source: String) = source.take(4000)
}
