package com.cyvarel.spatial.primer.cli

/**
 * Finds the first `setContent { … }` block in [rest] (the text from the `{` of `onCreate`).
 * Returns its trimmed body, the `import` lines of [fullContent], the index of the `setContent`
 * token and the index just after its closing brace; null when absent or unbalanced.
 */
internal fun extractSetContent(rest: String, fullContent: String): ExtractionResult? {
    val match = Regex("""setContent\s*\{""").find(rest) ?: return null
    var depth = 0
    for (i in match.range.last until rest.length) {
        when (rest[i]) {
            '{' -> depth++
            '}' -> if (--depth == 0) {
                val body = rest.substring(match.range.last + 1, i).trim('\n', '\r').trimIndent()
                val imports = fullContent.lines().map { it.trim() }.filter { it.startsWith("import ") }
                return ExtractionResult(body, imports, match.range.first, i + 1)
            }
        }
    }
    return null
}
