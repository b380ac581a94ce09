// Stand-in for the maker's testpilot module, which is not served: the outline of a screen.
package com.c0x12c.testpilot.facts

data class CodeCall(val method: String, val target: String, val file: String, val line: Int)

data class OutlineNode(
    val role: String,
    val name: String?,
    val file: String,
    val line: Int,
    val testId: String?,
    val condition: String?,
    val target: String?,
    val overlay: String?,
)

data class OutlineState(val kind: String, val condition: String, val shows: String, val file: String, val line: Int)

data class ScreenOutline(
    val sourceFiles: List<String>,
    val nodes: List<OutlineNode> = emptyList(),
    val states: List<OutlineState> = emptyList(),
    val calls: List<CodeCall> = emptyList(),
    val imports: List<String> = emptyList(),
)
