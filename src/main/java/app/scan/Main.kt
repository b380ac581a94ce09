/*
 * Runs one scan job on a file and prints what it returns, choosing the job by the first argument
 * and reading the file named by the second. The scroll job is different: its second argument is a
 * URL that ExploreActions opens in headless Chromium, and a ScrollMoveLambda runs the JSON move
 * given third. Any missing or bad argument ends in usage().
 */
package app.scan

import com.c0x12c.client.Json
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

private const val USAGE = "usage: lint SPEC [PREVIOUS] | steps SPEC | outline FILE | facts FILE | snippet FILE LINE" +
    " | lines FILE LINE COUNT | proof FILE LINE | json FILE | scroll URL JSON"

/** The example: runs one job of the library on a file and prints what the job returns. */
fun main(args: Array<String>) {
    // The path is read before args[0], so an empty argument list reaches usage() rather than
    // throwing an index error.
    val path = args.getOrNull(1) ?: usage()
    // A missing or non-numeric argument at that index ends in usage(), so `snippet F x` exits with
    // status 2.
    val number = { index: Int -> args.getOrNull(index)?.toIntOrNull() ?: usage() }
    // Only an existing regular file is read; a missing path or a directory ends in usage().
    val read = { file: String -> File(file).takeIf { it.isFile }?.readText() ?: usage() }
    // Handled before read(path) because here the second argument is a URL, not a file.
    if (args[0] == "scroll") {
        val node = Json.mapper.readTree(args.getOrNull(2) ?: usage())
        println(ExploreActions.inChromium { page ->
            page.navigate(path)
            // runBlocking runs invokeOnNode to its end inside the page callback, and its reply
            // becomes the value that inChromium returns and println prints.
            runBlocking { ScrollMoveLambda(ExploreActions(page)).invokeOnNode(node) }
        })
        return
    }
    val text = read(path)
    // The extension picks the grammar: tsx and jsx both use tsx, kt uses kotlin and java uses
    // java. An unknown job or extension reaches usage() only after the file was read.
    when (args[0]) {
        "lint" -> SpecLinter.lint(text, args.getOrNull(2)?.let(read)).forEach(::println)
        "steps" -> SpecLinter.extractSteps(text).forEach(::println)
        "outline" -> with(OutlineExtractor.parseOutline(path, text)) { (nodes + states + calls + imports).forEach(::println) }
        "facts" -> when (path.substringAfterLast('.')) {
            "tsx", "jsx" -> JsxFactExtractor.collectFacts(path, TreeParser.parse("tsx", text))
                .let { (facts, imports) -> (facts + imports).forEach(::println) }
            "kt", "java" -> RuleFactScanner.collectFacts(path, TreeParser.parse(if (path.endsWith(".kt")) "kotlin" else "java", text))
                .forEach(::println)
            else -> usage()
        }
        "snippet" -> println(SourceSnippets.declarationSnippet(path, text, number(2)))
        "lines" -> println(SourceSnippets.linesSnippet(path, text, number(2), number(3)))
        "proof" -> println(SourceSnippets.buildProof(path, text, number(2), 8000)
            ?.run { "${name ?: "(no declaration)"}, lines $startLine–$endLine:\n$code" } ?: "line ${args[2]} is not in $path")
        "json" -> println("${JsonShapes.summarizeJson(text)}\n${JsonShapes.collectIdValues(text)}")
        else -> usage()
    }
}

/**
 * Returning Nothing lets usage() stand on the right of ?: in the lambdas above; it exits with
 * status 2.
 */
private fun usage(): Nothing {
    System.err.println(USAGE)
    exitProcess(2)
}
