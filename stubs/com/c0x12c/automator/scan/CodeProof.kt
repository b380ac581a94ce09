// Stand-in for the maker's automator module, which is not served: the code that proves what a
// line of a file holds, kept to at most `limit` characters.
package com.c0x12c.automator.scan

class CodeProof(
    val path: String,
    val line: Int,
    val name: String?,
    val startLine: Int,
    val endLine: Int,
    code: String,
    val limit: Int,
) {
    val code: String = code.take(limit)
}
