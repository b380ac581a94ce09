// Stand-in for the maker's client module, which is not served: its one shared JSON mapper,
// handed on to the real Jackson 3 package.
package com.c0x12c.client

import tools.jackson.databind.json.JsonMapper

object Json {
    val mapper: JsonMapper = JsonMapper.builder().build()
}
