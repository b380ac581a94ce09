// Stand-in for the maker's testpilot module, which is not served: a problem in a spec, and a
// step of it.
package com.c0x12c.testpilot.spec

data class SpecProblem(val rule: String, val line: Int, val message: String)

data class SpecStep(val index: Int, val title: String, val startLine: Int, val endLine: Int)
