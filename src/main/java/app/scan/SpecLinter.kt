/*
 * Checks the source of one Playwright TypeScript spec against a set of authoring rules and reports
 * each breach as a SpecProblem carrying a rule name, a line and a message. lint parses the source
 * once and gathers its call expressions. It then runs the checks in a fixed order: imports, a
 * single test, the test's top-level steps, step titles, expectations, fixed waits, selector-style
 * locators, DOM-acting evaluate calls and absolute goto URLs. When the text of an earlier spec is
 * passed in, checkExpectChanges also compares the expect statements of both versions, and it
 * reuses extractSteps to place a vanished check on a current step. A source that does not parse
 * produces only a syntax problem.
 */
package app.scan

import com.c0x12c.testpilot.spec.SpecProblem
import com.c0x12c.testpilot.spec.SpecStep

/**
 * Keeps no mutable state of its own; each call works on a freshly parsed tree.
 */
object SpecLinter {
    /**
     * Node types treated as functions. findActionOutsideStep does not descend into them,
     * lastCallback picks a test's callback from them, statementOf stops climbing at them, and a
     * step's second argument must be one of them.
     */
    private val functionNodeTypes = setOf(
        "arrow_function",
        "function_expression",
        "function",
        "generator_function",
        "function_declaration",
        "method_definition",
    )

    /**
     * Literal types read as strings. Because unquote only strips the first and last character, a
     * template string keeps any ${…} text inside its value.
     */
    private val stringNodeTypes = setOf("string", "template_string")

    /**
     * Whole callee texts, as built by calleeText, that declare a test once the call also carries a
     * function argument.
     */
    private val testCallNames = setOf("test", "test.only", "test.skip", "test.fixme", "test.fail")

    /**
     * Any of these segments in a dotted callee that starts with "test" gets the call refused, so
     * test.describe.only is caught as well as test.only.
     */
    private val testModifiers = setOf("only", "skip", "fixme", "fail")

    /**
     * Matched by calleeName, that is the final method name on any receiver, when the call sits in
     * the test body outside a step.
     */
    private val pageActionNames = setOf(
        "goto",
        "reload",
        "goBack",
        "goForward",
        "click",
        "dblclick",
        "fill",
        "type",
        "press",
        "pressSequentially",
        "check",
        "uncheck",
        "setChecked",
        "hover",
        "tap",
        "focus",
        "blur",
        "clear",
        "selectOption",
        "setInputFiles",
        "dragTo",
        "dragAndDrop",
        "dispatchEvent",
        "evaluate",
        "waitForURL",
        "waitForLoadState",
        "waitForResponse",
        "waitForRequest",
        "scrollIntoViewIfNeeded",
    )

    /**
     * Flagged only when called directly on a bare page or frame identifier with a string first
     * argument, the selector-string form such as page.click('#save').
     */
    private val locatorActionNames = setOf(
        "click",
        "dblclick",
        "fill",
        "type",
        "press",
        "check",
        "uncheck",
        "setChecked",
        "hover",
        "tap",
        "focus",
        "selectOption",
        "setInputFiles",
        "textContent",
        "innerText",
        "innerHTML",
        "inputValue",
        "getAttribute",
        "isVisible",
        "isHidden",
        "isChecked",
        "isEnabled",
        "isDisabled",
        "isEditable",
        "dispatchEvent",
        "dragAndDrop",
    )

    private val pageObjectNames = setOf("page", "frame")

    /**
     * The backslashes escape Kotlin templates, so these are the literal names $, $$, $eval and
     * $$eval; a member call ending in any of them is reported whatever its receiver.
     */
    private val cssQueryNames = setOf("\$", "\$\$", "\$eval", "\$\$eval")

    /**
     * Shares $eval and $$eval with cssQueryNames, so one such call can draw both a locators
     * problem and a no-evaluate-actions problem.
     */
    private val evaluateNames = setOf("evaluate", "evaluateHandle", "evaluateAll", "\$eval", "\$\$eval")

    /**
     * Flagged on any member call with these names, whatever the receiver or arguments.
     */
    private val ambiguousLocatorNames = setOf("nth", "first", "last")

    // DOM events and property writes that skip actionability checks when run via page.evaluate.
    private val domEventNames = setOf(
        "click",
        "dblclick",
        "dispatchEvent",
        "submit",
        "requestSubmit",
        "focus",
        "blur",
        "select",
    )

    /**
     * A plain or compound assignment to a member with one of these names, such as input.value =
     * 'x' or el.textContent += 'y', counts as a DOM effect.
     */
    private val domValueProperties = setOf(
        "value",
        "checked",
        "selected",
        "selectedIndex",
        "innerHTML",
        "innerText",
        "textContent",
    )

    /**
     * Returns an empty list for a spec that passes. previous is the spec text from an earlier run;
     * its checks are compared only when it is given and skipExpectChanges is false.
     */
    fun lint(
        source: String,
        previous: String? = null,
        skipExpectChanges: Boolean = false,
    ): List<SpecProblem> {
        val file = parse(source)
        // No other rule is reported for a spec that does not parse.
        if (file.hasError()) return listOf(syntaxError(file))
        val calls = file.root().callExpressions()
        val problems = mutableListOf<SpecProblem>()
        problems += checkImports(file, calls)
        // findSingleTest adds its own problems to the list and returns the test's callback, or
        // null when there is no test or more than one; steps then stays null and the last-step
        // check in checkExpectations is skipped.
        val test = findSingleTest(file, calls, problems)
        val steps = test?.let { collectSteps(file, it, problems) }
        // Receives the callback rather than the test call; every step must have it as an ancestor.
        problems += checkStepTitles(file, calls, test)
        problems += checkExpectations(file, calls, test, steps)
        problems += checkTimeouts(file, calls)
        problems += checkLocators(file, calls)
        problems += checkEvaluate(file, calls)
        problems += checkAbsoluteUrls(file, calls)
        if (previous != null && !skipExpectChanges) problems += checkExpectChanges(file, calls, previous)
        // Problems equal to an earlier one are dropped, and the stable sort orders them by line
        // with the rule name breaking ties.
        return problems
            .distinct()
            .sortedWith(compareBy({ problem -> problem.line }, { problem -> problem.rule }))
    }

    /**
     * Covers every test.step call in the source, including nested steps and steps outside the
     * test, numbered from 0. The title is the unquoted literal or the raw argument text, and empty
     * when there is no argument. No parse-error check is made, so a broken source still yields
     * whatever steps its tree holds.
     */
    fun extractSteps(source: String): List<SpecStep> {
        val file = parse(source)
        val steps = file.root().callExpressions().filter { call -> call.isTestStep(file) }
        return steps.mapIndexed { index, call ->
            SpecStep(
                index,
                call.argument(0)?.stringOrText(file).orEmpty(),
                call.startLine(),
                call.endLine(),
            )
        }
    }

    /**
     * Loads the grammar before every parse; this runs for the spec, for the previous spec and for
     * each string passed to an evaluate call.
     */
    private fun parse(source: String): SyntaxTree {
        LanguageLoader.load(listOf("typescript"))
        return TreeParser.parse("typescript", source)
    }

    private fun SyntaxNode.callExpressions(): List<SyntaxNode> =
        descendants().filter { node -> node.isCallExpression() }.toList()

    /**
     * The line appears in the message text and is also kept as its own field, which lint sorts on.
     */
    private fun problem(rule: String, line: Int, message: String) =
        SpecProblem(rule, line, "Line $line: $message")

    private fun syntaxError(file: SyntaxTree): SpecProblem {
        val node = file.root().descendants().firstOrNull { node -> node !== file.root() && node.type() == "ERROR" }
            ?: file.root().descendants().firstOrNull { node ->
                node !== file.root() && node.startByte() == node.endByte()
            }
        val line = node?.startLine() ?: 1
        // The quoted excerpt is that source line trimmed, or empty when the line index falls past
        // the end.
        val text = file.sourceBytes().toString(Charsets.UTF_8).lines().getOrNull(line - 1)?.trim().orEmpty()
        return problem(
            "syntax",
            line,
            "the spec does not parse as TypeScript here (`$text`). " +
                "Fix the syntax: close every bracket, parenthesis and string, and write no JSX.",
        )
    }

    private fun checkImports(file: SyntaxTree, calls: List<SyntaxNode>): List<SpecProblem> {
        val problems = mutableListOf<SpecProblem>()
        val imported = mutableSetOf<String>()
        var importLine: Int? = null
        for (statement in file.root().descendants().filter { node -> node.isImportStatement() }) {
            val source = statement.source(file) ?: continue
            if (source == "@playwright/test") {
                importLine = importLine ?: statement.startLine()
                for (specifier in statement.descendants().filter { node -> node.isImportSpecifier() }) {
                    val name = specifier.childByFieldName("name")?.let(file::text)
                    val alias = specifier.childByFieldName("alias")?.let(file::text)
                    // An alias such as { test as base } does not count, while { test as test }
                    // does. Default and namespace imports add no names here.
                    if (name != null && (alias == null || alias == name)) imported += name
                }
            } else if (!source.startsWith("node:")) {
                problems += standaloneImportProblem(statement.startLine(), source)
            }
        }
        for (call in calls) {
            val callee = call.childByFieldName("function") ?: continue
            // A dynamic import() has a callee of type "import"; require is recognised only as the
            // bare identifier.
            val isRequire = callee.type() == "import" ||
                (callee.type() == "identifier" && file.text(callee) == "require")
            // Only plain string literals are checked; template strings and computed module names
            // pass unreported.
            val source = call.argument(0)
                ?.takeIf { node -> node.type() == "string" }
                ?.stringLiteralValue(file)
            if (!isRequire || source == null) continue
            if (source != "@playwright/test" && !source.startsWith("node:")) {
                problems += standaloneImportProblem(call.startLine(), source)
            }
        }
        // If only test is imported, the message asks for `expect`; if neither is imported, it asks
        // for `test` and `expect`.
        val required = listOf("test", "expect").filter { name -> name !in imported }
        if (required.isNotEmpty()) {
            val names = required.joinToString(" and ") { name -> "`$name`" }
            problems += problem(
                "imports",
                importLine ?: 1,
                "import $names by name from '@playwright/test': " +
                    "import { test, expect } from '@playwright/test'.",
            )
        }
        return problems
    }

    private fun standaloneImportProblem(line: Int, source: String): SpecProblem =
        problem(
            "imports",
            line,
            "'$source' is imported, but a spec runs on its own. Import only from '@playwright/test' " +
                "and Node's built-ins (such as 'node:path'), and write what else you need inside the spec.",
        )

    /**
     * The first pass refuses modifier forms. The second pass keeps only the test calls that have a
     * function argument. Exactly one such call yields its callback node, not the call itself.
     */
    private fun findSingleTest(
        file: SyntaxTree,
        calls: List<SyntaxNode>,
        problems: MutableList<SpecProblem>,
    ): SyntaxNode? {
        for (call in calls) {
            val name = call.calleeText(file)
            // For "test.describe.skip" the parts are test, describe and skip, so the call is
            // refused with the skipped-test reason. "test.step" contains no modifier part and
            // passes.
            val modifier = name.split('.').firstOrNull { part -> part in testModifiers }
            if (name.split('.').first() == "test" && modifier != null) {
                val reason = when (modifier) {
                    "only" -> "it would make the runner skip every other test"
                    "fail" -> "it turns a failing check into a pass"
                    else -> "a skipped test proves nothing"
                }
                problems += problem("one-test", call.startLine(), "`$name` is refused: $reason. " +
                    "Write a plain test('title', async ({ page }) => { … }).")
            }
        }
        // A refused test.only that has a callback is still counted here, so alone it also serves
        // as the one test.
        val tests = calls.filter { call -> call.calleeText(file) in testCallNames && call.lastCallback() != null }
        if (tests.isEmpty()) {
            problems += problem(
                "one-test",
                1,
                "there is no test. Write exactly one: " +
                    "test('what it proves', async ({ page }) => { … }).",
            )
            return null
        }
        if (tests.size > 1) {
            // Each test after the first gets its own problem numbered by position; with three
            // tests, the second and third are reported as "test 2 of 3" and "test 3 of 3".
            for (test in tests.drop(1)) {
                problems += problem(
                    "one-test",
                    test.startLine(),
                    "this is test ${tests.indexOf(test) + 1} of ${tests.size}; a spec holds " +
                        "exactly one test(…). Keep one test and make each part of it a test.step.",
                )
            }
            // With several tests nothing is returned, so no step or last-step checks run on any of
            // them.
            return null
        }
        // lastCallback takes the last function argument, so test('t', { tag }, async () => {…})
        // yields the arrow function.
        return tests.single().lastCallback()
    }

    /**
     * Walks only the direct statements of the callback's block. An expression statement holding a
     * test.step call, awaited or not, is recorded as a step. Any other statement is searched for
     * an action outside a step, with at most one problem per statement. The steps come back in
     * body order, and checkExpectations treats the final one as the last step.
     */
    private fun collectSteps(file: SyntaxTree, test: SyntaxNode, problems: MutableList<SpecProblem>): List<SyntaxNode> {
        val body = test.childByFieldName("body")
        // A concise arrow such as async ({ page }) => page.goto('/') has a body that is not a
        // block, so it is reported and no steps are recorded.
        if (body == null || body.type() != "statement_block") {
            problems += problem(
                "steps",
                test.startLine(),
                "the test's body is not a block. Write it as " +
                    "async ({ page }) => { await test.step('title', async () => { … }) }.",
            )
            return emptyList()
        }
        val steps = mutableListOf<SyntaxNode>()
        for (statement in body.children().filter { child -> !child.isAnonymous() }) {
            val expression = statement.takeIf { node -> node.type() == "expression_statement" }
                ?.firstNamedChild()
                ?.unwrapAwait(file)
            if (expression != null && expression.isTestStep(file)) {
                steps += expression
                continue
            }
            // const r = await test.step(…) is not an expression statement, so it is searched. The
            // search finds the awaited step and reports nothing, but the step is not recorded.
            val action = findActionOutsideStep(file, statement) ?: continue
            problems += problem(
                "steps",
                action.startLine(),
                "`${action.firstLineText(file)}` runs outside a test.step. Put every action and check " +
                    "in a step named as the plan names it: " +
                    "await test.step('Open Clients', async () => { … }).",
            )
        }
        // The second condition accepts any test.step call deeper in the body, such as inside a
        // declaration or loop, so this problem appears only when the body holds no step call at
        // all.
        if (steps.none { step -> step.isTestStep(file) } && body.descendants().none { child ->
                child.isTestStep(file) && child.type() == "call_expression"
            }
        ) {
            problems += problem(
                "steps",
                test.startLine(),
                "the test has no test.step. Write one step per plan step: " +
                    "await test.step('Open Clients', async () => { … }).",
            )
        }
        return steps
    }

    /**
     * Depth-first search for the first node that acts outside a step: an await on anything but a
     * test.step, an expect call, or a call whose method name is in pageActionNames. It does not
     * enter test.step calls or nested functions, so const helper = async () => { await
     * page.click('x') } is not flagged.
     */
    private fun findActionOutsideStep(file: SyntaxTree, node: SyntaxNode): SyntaxNode? {
        if (node.type() in functionNodeTypes) return null
        if (node.type() == "call_expression") {
            if (node.isTestStep(file)) return null
            // For expect(x).toBe(1) the outer call's callee text is "expect().toBe", so the search
            // descends and returns the inner expect(x) call.
            if (node.isExpectCall(file) || node.calleeName(file) in pageActionNames) return node
        }
        if (node.type() == "await_expression") {
            val awaited = node.firstNamedChild()?.unwrapAwait(file)
            // Any other await is flagged, such as await helper(). A statement like await
            // expect(loc).toBeVisible() is caught here at the await node, before its call is
            // reached.
            if (awaited == null || !awaited.isTestStep(file)) return node
        }
        for (child in node.children()) {
            findActionOutsideStep(file, child)?.let { action -> return action }
        }
        return null
    }

    /**
     * Checks every test.step call in the file, not only the recorded steps. A title that is not a
     * literal, a title that is blank, and a repeated title are reported in that order of
     * precedence. Repeats are compared after trimming, so ' Login' and 'Login' collide, and the
     * later step names the line of the first.
     */
    private fun checkStepTitles(file: SyntaxTree, calls: List<SyntaxNode>, test: SyntaxNode?): List<SpecProblem> {
        val problems = mutableListOf<SpecProblem>()
        val seen = mutableMapOf<String, Int>()
        for (step in calls.filter { call -> call.isTestStep(file) }) {
            val title = step.argument(0)
                ?.takeIf { argument -> argument.type() in stringNodeTypes }
                ?.stringLiteralValue(file)
                ?.trim()
            when {
                title == null -> problems += problem(
                    "steps",
                    step.startLine(),
                    "give the step a written title, as the plan names it: " +
                        "test.step('Add a client', async () => { … }).",
                )
                title.isEmpty() -> problems += problem(
                    "steps",
                    step.startLine(),
                    "the step's title is empty. Name it as the plan names the step: " +
                        "test.step('Add a client', async () => { … }).",
                )
                seen.containsKey(title) -> problems += problem(
                    "steps",
                    step.startLine(),
                    "the step title '$title' is also used on line ${seen.getValue(title)}. " +
                        "Give every step its own title.",
                )
                else -> seen[title] = step.startLine()
            }
            // Runs whatever the title check found; a step with one argument has a null type here,
            // which is not in the set, so it is reported.
            if (step.argument(1)?.type() !in functionNodeTypes) {
                problems += problem(
                    "steps",
                    step.startLine(),
                    "the step has no function to run. Write test.step('${title.orEmpty()}', async () => { … }).",
                )
            }
            // Skipped when no single test was found; otherwise a step in a helper declared outside
            // the test is reported.
            if (test != null && step.ancestors().none { ancestor -> ancestor === test }) {
                problems += problem("steps", step.startLine(), "this test.step is outside the test. Move it into the test's body.")
            }
        }
        return problems
    }

    private fun checkExpectations(
        file: SyntaxTree,
        calls: List<SyntaxNode>,
        test: SyntaxNode?,
        steps: List<SyntaxNode>?,
    ): List<SpecProblem> {
        if (calls.none { call -> call.isExpectCall(file) }) {
            return listOf(
                problem(
                    "expect",
                    test?.startLine() ?: 1,
                    "the test checks nothing. End it with a step that checks the outcome: " +
                        "await expect(page.getByRole('row', { name })).toBeVisible().",
                ),
            )
        }
        val lastStep = steps?.lastOrNull() ?: return emptyList()
        // An expect anywhere inside the step call satisfies the rule, including inside nested
        // steps and callbacks.
        if (lastStep.descendants().any { child -> child.type() == "call_expression" && child.isExpectCall(file) }) {
            return emptyList()
        }
        val title = lastStep.argument(0)?.stringOrText(file).orEmpty()
        return listOf(
            problem(
                "expect",
                lastStep.startLine(),
                "the last step '$title' checks nothing. End the test with a step that checks the " +
                    "outcome with expect, such as await expect(page.getByRole('row', { name })).toBeVisible().",
            ),
        )
    }

    /**
     * waitForTimeout is matched by method name on any receiver. setTimeout is matched by the full
     * callee text, bare or ending in ".setTimeout". The when yields at most one problem per call.
     */
    private fun checkTimeouts(file: SyntaxTree, calls: List<SyntaxNode>): List<SpecProblem> {
        val problems = mutableListOf<SpecProblem>()
        for (call in calls) {
            val callee = call.calleeText(file)
            val violation = when {
                call.calleeName(file) == "waitForTimeout" -> problem(
                    "no-sleep",
                    call.startLine(),
                    "$callee waits a fixed time and makes the test flaky; wait for what you need " +
                        "instead: await expect(locator).toBeVisible().",
                )
                callee == "setTimeout" || callee.endsWith(".setTimeout") -> problem(
                    "no-sleep",
                    call.startLine(),
                    "setTimeout waits a fixed time and makes the test flaky; wait for what you need " +
                        "instead: await expect(locator).toBeVisible(), or " +
                        "await page.waitForURL('/path').",
                )
                else -> null
            }
            if (violation != null) problems += violation
        }
        return problems
    }

    /**
     * Looks only at member calls such as obj.method(…), and the first matching branch gives at
     * most one problem per call. matched records the string arguments already reported, so the
     * XPath sweep at the end does not report them again.
     */
    private fun checkLocators(file: SyntaxTree, calls: List<SyntaxNode>): List<SpecProblem> {
        val problems = mutableListOf<SpecProblem>()
        val matched = mutableSetOf<SyntaxNode>()
        val advice = "Find it by what a person sees: getByRole('button', { name: 'Save' }), " +
            "getByLabel, getByText, getByPlaceholder, or getByTestId."
        for (call in calls) {
            val callee = call.childByFieldName("function")
                ?.takeIf { node -> node.type() == "member_expression" } ?: continue
            val name = callee.childByFieldName("property")?.let(file::text) ?: continue
            val receiver = callee.childByFieldName("object")
            val argument = call.argument(0)
            when {
                name in cssQueryNames -> problems += problem(
                    "locators",
                    call.startLine(),
                    "${call.calleeText(file)} finds elements by a CSS selector. $advice",
                )
                // Any string or template passed to locator counts, so page.locator('#id') and
                // page.locator('xpath=//a') are both reported here.
                name == "locator" && argument?.type() in stringNodeTypes -> {
                    matched += argument!!
                    problems += problem(
                        "locators",
                        call.startLine(),
                        "locator(${file.text(argument)}) finds the element by a CSS or XPath selector. $advice",
                    )
                }
                name == "waitForSelector" -> problems += problem(
                    "locators",
                    call.startLine(),
                    "waitForSelector waits on a CSS selector. Wait on a locator instead: " +
                        "await expect(page.getByRole('dialog', { name: 'New client' })).toBeVisible().",
                )
                // page.click('#save') is reported as "page.click('#save', …) acts on a selector
                // string". Neither page.getByRole(…).click() nor this.page.click('#x') is, because
                // their receiver is not a bare identifier.
                name in locatorActionNames &&
                    receiver?.type() == "identifier" && file.text(receiver) in pageObjectNames &&
                    argument?.type() in stringNodeTypes -> {
                    matched += argument!!
                    problems += problem(
                        "locators",
                        call.startLine(),
                        "${call.calleeText(file)}(${file.text(argument)}, …) acts on a selector string. " +
                            "Act on a locator instead: await page.getByRole('button', " +
                            "{ name: 'Save' }).$name().",
                    )
                }
                name in ambiguousLocatorNames -> problems += problem(
                    "locators",
                    call.startLine(),
                    ".$name() picks one of several matches and hides that the locator is ambiguous. " +
                        "Make the locator match exactly one element: add { name } or { exact: true }, " +
                        "narrow it with .filter({ hasText }), or start from the row or region that holds it.",
                )
            }
        }
        // Covers every string in the file not already reported. One whose value starts with
        // "xpath=" after leading spaces is reported, such as a constant that is later passed by
        // name.
        for (string in file.root().descendants().filter { node -> isUnmatchedXpath(matched, file, node) }) {
            problems += problem("locators", string.startLine(), "${file.text(string)} is an XPath selector. $advice")
        }
        return problems
    }

    /**
     * Matches evaluate-style method names on any receiver. A function argument is scanned
     * directly, and a string argument is parsed as TypeScript and scanned. Other arguments, such
     * as a variable holding a function, are not inspected. Each call gets at most one problem.
     */
    private fun checkEvaluate(file: SyntaxTree, calls: List<SyntaxNode>): List<SpecProblem> {
        val problems = mutableListOf<SpecProblem>()
        for (call in calls) {
            if (call.calleeName(file) !in evaluateNames) continue
            val arguments = call.childByFieldName("arguments")?.children().orEmpty()
            val acts = arguments.any { argument ->
                when (argument.type()) {
                    in functionNodeTypes -> hasDomEffect(file, argument)
                    in stringNodeTypes -> {
                        // A string argument is page code of its own; parse it and look inside.
                        val expression = parse(argument.stringLiteralValue(file))
                        // No parse-error check is made on the string, so whatever part of it
                        // parses is still scanned.
                        hasDomEffect(expression, expression.root())
                    }
                    else -> false
                }
            }
            if (acts) {
                problems += problem(
                    "no-evaluate-actions",
                    call.startLine(),
                    "${call.calleeText(file)} clicks, sets a value or dispatches an event inside the " +
                        "page, which skips Playwright's checks that the element is visible, enabled and " +
                        "ready. Do it with a locator: await page.getByRole('button', { name: 'Save' })" +
                        ".click(), or await page.getByLabel('Name').fill(value).",
                )
            }
        }
        return problems
    }

    /**
     * Three signs count as a DOM effect: constructing anything whose constructor text ends in
     * "Event", calling a name in domEventNames, or assigning to a member named in
     * domValueProperties. The search covers all descendants, nested functions included. An
     * assignment to a bare name such as value = 1 is ignored.
     */
    private fun hasDomEffect(file: SyntaxTree, scope: SyntaxNode): Boolean {
        return scope.descendants().any { node ->
            when (node.type()) {
                "new_expression" -> {
                    val constructor = node.childByFieldName("constructor")?.let(file::text)
                    // new CustomEvent(…) and new window.Event(…) both match, because only the end
                    // of the constructor text is compared.
                    constructor?.endsWith("Event") == true
                }
                "call_expression" -> node.calleeName(file) in domEventNames
                "assignment_expression", "augmented_assignment_expression" -> {
                    val member = node.childByFieldName("left")
                        ?.takeIf { left -> left.type() == "member_expression" }
                        ?.childByFieldName("property")
                    val name = member?.let(file::text)
                    name != null && name in domValueProperties
                }
                else -> false
            }
        }
    }

    private fun checkAbsoluteUrls(file: SyntaxTree, calls: List<SyntaxNode>): List<SpecProblem> {
        val problems = mutableListOf<SpecProblem>()
        for (call in calls) {
            if (call.calleeName(file) != "goto") continue
            val argument = call.argument(0) ?: continue
            if (argument.type() !in stringNodeTypes) continue
            val url = argument.stringLiteralValue(file)
            if (!url.startsWith("http://", ignoreCase = true) &&
                !url.startsWith("https://", ignoreCase = true)
            ) {
                continue
            }
            // For a URL whose part after "://" is host:3000/clients, the first slash is at index 9
            // and the suggested path is /clients; with no slash after the host, the path is "/".
            val slash = url.substringAfter("://").indexOf('/')
            val path = if (slash < 0) "/" else url.substringAfter("://").substring(slash)
            val name = call.calleeText(file)
            problems += problem(
                "absolute-url",
                call.startLine(),
                "$name('$url') names the server, but the runner gives the base URL. " +
                    "Go to the path: $name('$path').",
            )
        }
        return problems
    }

    /**
     * Compares the expect statements of the previous and current specs by normalized text, and
     * skips the comparison when the previous spec does not parse.
     */
    private fun checkExpectChanges(
        file: SyntaxTree,
        calls: List<SyntaxNode>,
        previous: String,
    ): List<SpecProblem> {
        val before = parse(previous)
        if (before.hasError()) return emptyList()
        // Checks found unchanged in both specs cancel out; the rest pair up as changed, new or gone.
        val old = before.collectExpectations(before.root().callExpressions()).toMutableList()
        val current = mutableListOf<Pair<String, Int>>()
        for (pair in file.collectExpectations(calls)) {
            // Old [A, B, B] against current [B, C]: B cancels one old B, leaving current [C] and
            // removed [A, B]. C is then reported as replacing A, and the remaining B is reported
            // as gone.
            val unchanged = old.indexOfFirst { expected -> expected.first == pair.first }
            if (unchanged >= 0) {
                old.removeAt(unchanged)
            } else {
                current += pair
            }
        }
        val removed = old.toList()
        val advice = "A fix may change how a step finds its element or waits, never what a check " +
            "expects. Put it back as it was, or ask the developer to agree to the change."
        val problems = mutableListOf<SpecProblem>()
        for ((changed, replaced) in current.zip(removed)) {
            problems += problem(
                "expect-changed",
                changed.second,
                "the check `${replaced.first}` became `${changed.first}`. $advice",
            )
        }
        // New checks beyond the number of removed ones have nothing to pair with, so they are
        // reported as new at their own line.
        for (added in current.drop(removed.size)) {
            problems += problem("expect-changed", added.second, "the check `${added.first}` is new. $advice")
        }
        if (removed.size > current.size) {
            for ((text, line) in removed.drop(current.size)) {
                // Report at the current step that bears the title of the step that held the check.
                val steps = extractSteps(previous)
                val containing = steps.filter { step -> line in step.startLine..step.endLine }
                val step = containing.maxByOrNull { step -> step.startLine }
                val currentStep = extractSteps(file.sourceBytes().toString(Charsets.UTF_8))
                    .firstOrNull { it.title == step?.title }
                problems += problem(
                    "expect-changed",
                    currentStep?.startLine ?: 1,
                    "the check `$text` (line $line of the spec that ran) is gone. $advice",
                )
            }
        }
        return problems
    }

    /**
     * Maps each expect call to its enclosing statement, and distinct makes a statement holding
     * several expect calls count once. The statement's normalized text is the key, paired with its
     * starting line.
     */
    private fun SyntaxTree.collectExpectations(calls: List<SyntaxNode>): List<Pair<String, Int>> {
        val statements = calls.filter { call -> call.isExpectCall(this) }
            .map { call -> call.statementOf() }
            .distinct()
        return statements.map { statement ->
            text(statement).normalizeWhitespace() to statement.startLine()
        }
    }

    /**
     * Climbs until a parent whose type ends in "statement" or "declaration" and returns that
     * parent. At a function or block boundary it returns the node below instead. For () =>
     * expect(x).toBe(1) the climb reaches the arrow function and returns the toBe call.
     */
    private fun SyntaxNode.statementOf(): SyntaxNode {
        var node = this
        while (true) {
            val parent = node.parent() ?: return node
            if (parent.type().endsWith("statement") || parent.type().endsWith("declaration")) return parent
            if (parent.type() in functionNodeTypes || parent.type() == "statement_block") return node
            node = parent
        }
    }

    /**
     * Each run of whitespace is dropped unless it separates two identifier characters, which keep
     * one space. So "await  expect( a )\n  .toBe(1);" becomes "await expect(a).toBe(1)".
     * Whitespace inside string literals is treated the same way, so 'a  b' and 'a b' compare
     * equal.
     */
    private fun String.normalizeWhitespace(): String =
        replace(whitespaceRegex) { match ->
            val before = getOrNull(match.range.first - 1)
            val after = getOrNull(match.range.last + 1)
            if (before.isIdentifierChar() && after.isIdentifierChar()) " " else ""
        }
            .removeSuffix(";")

    private val whitespaceRegex = Regex("""\s+""")

    /**
     * $ counts as an identifier character, as it does in JavaScript.
     */
    private fun Char?.isIdentifierChar(): Boolean = this != null && (isLetterOrDigit() || this == '_' || this == '$')

    /**
     * Strips one await only, so await test.step(…) and a bare test.step(…) look the same to
     * callers.
     */
    private fun SyntaxNode.unwrapAwait(file: SyntaxTree): SyntaxNode =
        if (type() == "await_expression") firstNamedChild() ?: this else this

    private fun isUnmatchedXpath(
        matched: Set<SyntaxNode>,
        file: SyntaxTree,
        node: SyntaxNode,
    ): Boolean =
        node.type() in stringNodeTypes &&
            node !in matched &&
            node.stringLiteralValue(file).trimStart().startsWith("xpath=")

    /**
     * Counts only non-anonymous children of the arguments node; returns null when the index is
     * past the last argument or there is no arguments field.
     */
    private fun SyntaxNode.argument(index: Int): SyntaxNode? =
        childByFieldName("arguments")?.children()?.filter { child -> !child.isAnonymous() }?.getOrNull(index)

    /**
     * A call with no function argument, such as test('title'), gives null and so is not taken as a
     * test.
     */
    private fun SyntaxNode.lastCallback(): SyntaxNode? =
        childByFieldName("arguments")?.children()?.lastOrNull { arg -> arg.type() in functionNodeTypes }

    private fun SyntaxNode.calleeText(file: SyntaxTree): String =
        childByFieldName("function")?.expressionText(file) ?: "?"

    /**
     * Builds a dotted path from identifiers and member accesses. A call inside the chain is
     * written as its callee plus "()" with its arguments dropped, and await, non-null and
     * parentheses are looked through. Anything else becomes "?". page.getByRole('x').click gives
     * "page.getByRole().click", and (await page).goto gives "page.goto".
     */
    private fun SyntaxNode.expressionText(file: SyntaxTree): String = when (type()) {
        "identifier", "property_identifier", "this" -> file.text(this)
        "member_expression" -> {
            val object_ = childByFieldName("object")?.expressionText(file) ?: "?"
            val property = childByFieldName("property")?.let(file::text) ?: "?"
            "$object_.$property"
        }
        "call_expression" -> "${calleeText(file)}()"
        "await_expression", "non_null_expression", "parenthesized_expression" ->
            firstNamedChild()?.expressionText(file) ?: "?"
        else -> "?"
    }

    /**
     * Gives the last name of the callee, so a.b.click() yields "click"; subscripted or
     * parenthesized callees yield null.
     */
    private fun SyntaxNode.calleeName(file: SyntaxTree): String? {
        val function = childByFieldName("function") ?: return null
        return when (function.type()) {
            "member_expression" -> function.childByFieldName("property")?.let(file::text)
            "identifier" -> file.text(function)
            else -> null
        }
    }

    private fun SyntaxNode.isCallExpression() = type() == "call_expression"

    /**
     * The callee text must be exactly "test.step", so test.step.skip(…) is not taken as a step.
     */
    private fun SyntaxNode.isTestStep(file: SyntaxTree): Boolean =
        isCallExpression() && calleeText(file) == "test.step"

    /**
     * For expect(x).toBe(1), only the inner expect(x) call matches; the outer call's callee text
     * is "expect().toBe".
     */
    private fun SyntaxNode.isExpectCall(file: SyntaxTree): Boolean =
        isCallExpression() && (
            calleeText(file).let { callee ->
                callee == "expect" || callee == "expect.soft" || callee == "expect.poll"
            }
            )

    private fun SyntaxNode.isImportStatement() = type() == "import_statement"

    private fun SyntaxNode.isImportSpecifier() = type() == "import_specifier"

    private fun SyntaxNode.source(file: SyntaxTree): String? =
        childByFieldName("source")?.stringLiteralValue(file)

    /**
     * Escape sequences are left as written; only the surrounding quotes are removed.
     */
    private fun SyntaxNode.stringLiteralValue(file: SyntaxTree): String = file.text(this).unquote()

    private fun SyntaxNode.stringOrText(file: SyntaxTree): String =
        if (type() in stringNodeTypes) stringLiteralValue(file) else file.text(this)

    // Drops the first and last character, the quotes of a string literal.
    private fun String.unquote(): String {
        // A string shorter than two characters is returned unchanged.
        if (length < 2) return this
        return substring(1, length - 1)
    }

    /**
     * Uses the first line of a multi-line node, trimmed, to keep messages short.
     */
    private fun SyntaxNode.firstLineText(file: SyntaxTree): String =
        file.text(this).lineSequence().first().trim()
}
