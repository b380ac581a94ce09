/*
 * Checks SourceSnippets on a fixed 21-line Kotlin file and on generated text. It covers
 * declarationSnippet and linesSnippet headers and windows, findDeclarationLines in Python, TSX and
 * Rust, and the way buildProof folds a large declaration. The expected strings pin the header
 * wording, the read_code hints and the right-aligned line numbers.
 */
package app.scan

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SourceSnippetsTest {
    /** A 10-line function on lines 11–20 of a 21-line Kotlin file. */
    private val kotlin = (
        listOf("package demo", "", "import kotlin.math.max", "", "/** A store. */", "class Store {", "    val items = mutableListOf<Int>()", "", "    fun add(x: Int) = items.add(x)", "") +
            listOf("    fun total(): Int {", "        var sum = 0", "        for (i in items) {", "            sum += i", "        }") +
            listOf("        val m = max(sum, 0)", "        println(m)", "        println(sum)", "        return m", "    }", "}")
        ).joinToString("\n")

    @Test
    fun `declarationSnippet gives the declaration holding a line, whole or cut`() {
        val whole = SourceSnippets.declarationSnippet("Store.kt", kotlin, 12)
        assertEquals("Store.kt, the declaration holding line 12: returned lines 11–20 of 21.", whole.lines().first())
        assertEquals("   20      }", whole.lines().last())
        val cut = SourceSnippets.declarationSnippet("Store.kt", kotlin, 12, maxLines = 5)
        assertEquals(7, cut.lines().size)
        assertTrue(cut.startsWith("Store.kt, the first 5 lines of the declaration holding line 12 (lines 11–20): returned lines 11–15 of 21."))
        assertTrue(cut.endsWith("Read on with read_code offset=16 to see the rest of it."))
    }

    @Test
    fun `findDeclarationLines finds Python, TSX and Rust declarations`() {
        val python = "import os\n\n\ndef hello(name):\n    x = 1\n    return name + str(x)\n\n\nprint(hello('a'))\n"
        assertEquals(4 to 6, SourceSnippets.findDeclarationLines("hello.py", python, 5))
        val tsx = "import React from 'react';\n\nfunction Card() {\n  const x = 1;\n  return <div>{x}</div>;\n}\n"
        assertEquals(3 to 6, SourceSnippets.findDeclarationLines("Card.tsx", tsx, 4))
        assertEquals(2 to 4, SourceSnippets.findDeclarationLines("main.rs", "use std::io;\nfn main() {\n    let x = 1;\n}\n", 3))
    }

    @Test
    fun `without a language or a declaration the snippet is a window of lines`() {
        val notes = (1..200).joinToString("\n") { "note $it" }
        assertEquals("notes.txt, lines around 50: returned lines 10–129 of 200.", SourceSnippets.declarationSnippet("notes.txt", notes, 50).lines().first())
        assertNull(SourceSnippets.findDeclarationLines("Store.kt", kotlin, 3))
        assertEquals("Store.kt, lines around 3: returned lines 1–21 of 21.", SourceSnippets.declarationSnippet("Store.kt", kotlin, 3).lines().first())
    }

    @Test
    fun `linesSnippet clamps its range and says where to read on only when lines remain`() {
        val notes = (1..500).joinToString("\n") { "note $it" }
        val first = SourceSnippets.linesSnippet("notes.txt", notes, 1, 1000)
        assertTrue(first.startsWith("notes.txt, lines 1–360: returned lines 1–360 of 500."))
        assertTrue(first.endsWith("Read on with read_code offset=361."))
        val past = SourceSnippets.linesSnippet("notes.txt", notes, 900, 3)
        assertEquals("notes.txt, lines 500–500: returned lines 500–500 of 500.\n  500  note 500", past)
    }

    @Test
    fun `buildProof unfolds a large declaration around the line and folds its other parts`() {
        val big = (listOf("class Big {") + (0 until 60).map { "    val p$it = $it" } + "    fun f() {" + (0 until 60).map { "        println($it)" } + "    }" +
            (0 until 76).map { "    val q$it = $it" } + "}").joinToString("\n")
        val proof = SourceSnippets.buildProof("Big.kt", big, 30, 100_000)!!
        assertEquals(listOf("Big", "1", "200"), listOf(proof.name, "${proof.startLine}", "${proof.endLine}"))
        assertTrue(proof.code.contains("   30      val p28 = 28\n"))
        assertTrue(proof.code.contains("   62      fun f() {   … (lines 62–123: read_code at line 62 for the whole of it)\n  124      val q0 = 0"))
        assertFalse(proof.code.contains("println(5)"))
        assertTrue(proof.code.endsWith("  200  }"))

        val small = SourceSnippets.buildProof("Store.kt", kotlin, 12, 100_000)!!
        assertEquals(listOf("total", "11", "20"), listOf(small.name, "${small.startLine}", "${small.endLine}"))
        assertNull(SourceSnippets.buildProof("Big.kt", big, 0, 100))
        assertNull(SourceSnippets.buildProof("Big.kt", big, 201, 100))
    }
}
