// Stand-in for the maker's automator module, which is not served: one move to make in a web
// page, on the element that its role and name find.
package com.c0x12c.automator.web

data class ExploreMove(val kind: String, val role: String?, val name: String?)
