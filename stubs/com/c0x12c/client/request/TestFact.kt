// Stand-in for the maker's client module, which is not served: one fact about a source file
// that a test can check.
package com.c0x12c.client.request

data class TestFact(
    val kind: String,
    val path: String,
    val line: Int,
    val statement: String,
    val detail: String?,
)
