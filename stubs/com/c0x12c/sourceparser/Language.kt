// Stand-in for the maker's source-parser module, which is not served: the languages a source
// file can be written in, told from the file's name or, failing that, from its #! line.
package com.c0x12c.sourceparser

enum class Language(val id: String, private val extensions: Set<String>) {
    TSX("tsx", setOf("tsx")),
    TYPESCRIPT("typescript", setOf("ts", "mts", "cts")),
    JAVASCRIPT("javascript", setOf("js", "jsx", "mjs", "cjs")),
    KOTLIN("kotlin", setOf("kt", "kts")),
    JAVA("java", setOf("java")),
    PYTHON("python", setOf("py", "pyi")),
    RUST("rust", setOf("rs")),
    ;

    companion object {
        private val interpreters = listOf("python" to PYTHON, "node" to JAVASCRIPT, "ts-node" to TYPESCRIPT, "deno" to TYPESCRIPT)

        /** The language of [path] by its extension; where that names none, by the `#!` first line of [head]. */
        fun detect(path: String, head: () -> String): Language? {
            val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            entries.firstOrNull { extension in it.extensions }?.let { return it }
            val shebang = head().lineSequence().firstOrNull()?.takeIf { it.startsWith("#!") } ?: return null
            // "#!/usr/bin/env python3" and "#!/usr/bin/python3" both name python3.
            val words = shebang.removePrefix("#!").trim().split(Regex("\\s+")).map { it.substringAfterLast('/') }
            val program = if (words.first() == "env") words.drop(1).firstOrNull { !it.startsWith("-") } else words.first()
            return interpreters.firstOrNull { (name, _) -> program?.startsWith(name) == true }?.second
        }

        fun fromFileName(fileName: String, head: () -> String): Language? = detect(fileName, head)
    }
}
