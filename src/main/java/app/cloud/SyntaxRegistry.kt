/*
 * Parses Terraform or HCL source into SyntaxNode trees with a recursive descent parser; all its
 * methods share one cursor, pos. parseFile calls parseBody, which reads attributes and blocks.
 * Values go through parseExpression, which joins the terms that parseTerm reads, and parseTerm
 * hands off to strings, heredocs, tuples, objects, calls and trailers. Each loop compares pos with
 * its value before the step and forces one character forward, so bad input cannot stall the
 * parser. Node lines come from a binary search over precomputed line starts.
 */
package app.cloud

/**
 * Parses source files into trees whose node types are those of the tree-sitter grammars: for
 * "terraform" (and "hcl"), the HCL grammar's `config_file`, `body`, `block`, `attribute`,
 * `identifier`, `expression`, `literal_value`, `string_lit`, `template_literal`,
 * `collection_value`, `tuple`, `object` and the rest. The parser is a plain one: what it cannot
 * read it skips to the end of the line, so a broken file still yields the parts it can.
 */
object SyntaxRegistry {
    /**
     * A new parser is made for each call because its cursor is state; any other language throws
     * IllegalArgumentException.
     */
    fun parse(language: String, text: String): ParsedFile = when (language) {
        "terraform", "hcl" -> ParsedFile(text, HclParser(text).parseFile())
        else -> throw IllegalArgumentException("No parser for $language")
    }

    /** Recursive descent over HCL native syntax. */
    private class HclParser(private val src: String) {
        private var pos = 0
        /**
         * The offsets where lines begin, ascending: 0, then one past every newline. Example:
         * "a\nbc\n" gives [0, 2, 5].
         */
        private val lineStarts: IntArray = buildList {
            add(0)
            src.forEachIndexed { i, c -> if (c == '\n') add(i + 1) }
        }.toIntArray()

        private fun lineOf(offset: Int): Int {
            val found = lineStarts.binarySearch(offset)
            return if (found >= 0) found + 1 else -found - 1
        }

        private fun node(type: String, start: Int, end: Int, children: List<SyntaxNode> = emptyList()) =
            SyntaxNode(type, start, end, lineOf(start), children)

        /**
         * Past the end this yields NUL, which none of the tests match, so lookahead needs no
         * bounds checks.
         */
        private fun peek(ahead: Int = 0): Char = if (pos + ahead < src.length) src[pos + ahead] else '\u0000'

        private fun atEnd() = pos >= src.length

        /**
         * The file node always spans the whole text, even when the body is null for an empty or
         * comment-only file.
         */
        fun parseFile(): SyntaxNode = node("config_file", 0, src.length, listOfNotNull(parseBody(closing = false)))

        /** Skips blanks and comments, and line ends too when [newlines]. */
        private fun skip(newlines: Boolean) {
            while (!atEnd()) {
                val c = peek()
                when {
                    c == ' ' || c == '\t' || c == '\r' -> pos++
                    c == '\n' && newlines -> pos++
                    c == '#' || (c == '/' && peek(1) == '/') -> while (!atEnd() && peek() != '\n') pos++
                    c == '/' && peek(1) == '*' -> {
                        // An unclosed block comment takes the rest of the file.
                        val close = src.indexOf("*/", pos + 2)
                        pos = if (close < 0) src.length else close + 2
                    }
                    else -> return
                }
            }
        }

        private fun skipLine() {
            while (!atEnd() && peek() != '\n') pos++
        }

        private fun parseBody(closing: Boolean): SyntaxNode? {
            val items = mutableListOf<SyntaxNode>()
            while (true) {
                skip(newlines = true)
                // Only a nested body stops at a closing brace; at top level a stray brace is no
                // item, so its line is skipped.
                if (atEnd() || (closing && peek() == '}')) break
                val before = pos
                val item = parseBodyItem()
                if (item != null) items += item else {
                    // The failed item may have moved the cursor. It is rewound and the whole line
                    // dropped, and the one-character step makes sure the loop still advances.
                    pos = before
                    skipLine()
                    if (pos == before) pos++
                }
            }
            // The body spans its first to last item, not the braces; with no items it is null, and
            // blocks and the file leave it out.
            return if (items.isEmpty()) null else node("body", items.first().start, items.last().end, items)
        }

        private fun parseBodyItem(): SyntaxNode? {
            val start = pos
            val name = parseIdentifier() ?: return null
            skip(newlines = false)
            // `name = value` is an attribute. `==` falls through to the block path, which rejects
            // it because no brace follows.
            if (peek() == '=' && peek(1) != '=') {
                pos++
                skip(newlines = false)
                // The value ends at the line end unless brackets keep it open; a missing value
                // fails the whole line.
                val value = parseExpression(stops = "\n", newlines = false) ?: return null
                return node("attribute", start, value.end, listOf(name, value))
            }
            // A block header is the type name, then any quoted or bare labels, up to the opening
            // brace; anything else on the line fails the item.
            val parts = mutableListOf(name)
            while (true) {
                skip(newlines = false)
                parts += when {
                    peek() == '"' -> parseString(labelOnly = true)
                    isIdentifierStart(peek()) -> parseIdentifier()!!
                    else -> break
                }
            }
            if (peek() != '{') return null
            parts += node("block_start", pos, pos + 1)
            pos++
            parseBody(closing = true)?.let { parts += it }
            // When input ends before the closing brace, the block is still returned and ends where
            // the text ends.
            if (peek() == '}') {
                parts += node("block_end", pos, pos + 1)
                pos++
            }
            return node("block", start, pos, parts)
        }

        private fun isIdentifierStart(c: Char) = c.isLetter() || c == '_'

        private fun parseIdentifier(): SyntaxNode? {
            if (!isIdentifierStart(peek())) return null
            val start = pos
            while (!atEnd() && (peek().isLetterOrDigit() || peek() == '_' || peek() == '-')) pos++
            return node("identifier", start, pos)
        }

        /**
         * One expression, up to a character of [stops] (or a closing bracket) outside brackets;
         * line ends end it too unless [newlines]. Several terms joined by operators make an
         * `operation`.
         */
        private fun parseExpression(stops: String, newlines: Boolean): SyntaxNode? {
            val terms = mutableListOf<SyntaxNode>()
            val start = pos
            while (true) {
                skip(newlines)
                val c = peek()
                // Closing brackets always end the expression, so the enclosing tuple, object, call
                // or parenthesis consumes them.
                if (atEnd() || c in stops || c == ']' || c == '}' || c == ')' || (c == '\n' && !newlines)) break
                // A lone = ends an object key when = is among the stops, while == stays inside the
                // expression.
                if (c == '=' && peek(1) != '=' && '=' in stops) break
                val before = pos
                parseTerm()?.let { terms += it } ?: run { if (pos == before) pos++ }
            }
            // An expression of operators alone still gets a bare node over what was consumed; if
            // nothing was consumed the result is null.
            if (terms.isEmpty()) return if (pos > start) node("expression", start, pos) else null
            // Example: `a + b` gives an expression over an operation holding two variable_expr
            // terms; a single term sits directly under the expression.
            val inner = if (terms.size == 1) terms else listOf(node("operation", terms.first().start, terms.last().end, terms))
            return node("expression", terms.first().start, terms.last().end, inner)
        }

        /** One term, with any attribute access or index after it; null for an operator character. */
        private fun parseTerm(): SyntaxNode? {
            val start = pos
            val c = peek()
            val term = when {
                c == '"' -> parseString(labelOnly = false)
                // A heredoc needs << followed by an identifier, with an optional - in between; any
                // other << falls to the operator branch.
                c == '<' && peek(1) == '<' && (isIdentifierStart(peek(2)) || (peek(2) == '-' && isIdentifierStart(peek(3)))) -> parseHeredoc()
                c == '[' -> parseTuple()
                c == '{' -> parseObject()
                c == '(' -> {
                    pos++
                    val inner = parseExpression(stops = ")", newlines = true)
                    if (peek() == ')') pos++
                    node("expression", start, pos, listOfNotNull(inner))
                }
                c.isDigit() -> {
                    while (!atEnd() && (peek().isLetterOrDigit() || peek() == '.')) pos++
                    node("literal_value", start, pos, listOf(node("numeric_lit", start, pos)))
                }
                isIdentifierStart(c) -> {
                    val name = parseIdentifier()!!
                    val word = src.substring(name.start, name.end)
                    when {
                        // true, false and null are literals only as whole words; an identifier
                        // such as nullable stays a variable.
                        word == "true" || word == "false" -> node("literal_value", start, pos, listOf(node("bool_lit", start, pos)))
                        word == "null" -> node("literal_value", start, pos, listOf(node("null_lit", start, pos)))
                        // A call needs the paren right after the name, because no blanks are
                        // skipped; with a blank before it, the name stays a variable.
                        peek() == '(' -> {
                            val argsStart = pos
                            pos++
                            val args = mutableListOf<SyntaxNode>()
                            while (true) {
                                skip(newlines = true)
                                if (atEnd() || peek() == ')') break
                                val before = pos
                                // Each argument runs to a comma or the closing paren and may cross
                                // line ends.
                                parseExpression(stops = ",)", newlines = true)?.let { args += it }
                                skip(newlines = true)
                                if (peek() == ',' || (peek() == '.' && peek(1) == '.')) pos += if (peek() == ',') 1 else 3
                                if (pos == before) pos++
                            }
                            if (peek() == ')') pos++
                            node("function_call", start, pos, listOf(name, node("function_arguments", argsStart, pos, args)))
                        }
                        else -> node("variable_expr", start, pos, listOf(name))
                    }
                }
                else -> {
                    // Operators and other unread characters are consumed here and give null, so
                    // parseExpression gathers only real terms.
                    pos++
                    return null
                }
            }
            return parseTrailers(term)
        }

        /** `.name`, `.0`, `.*` and `[index]` after a term. */
        private fun parseTrailers(term: SyntaxNode): SyntaxNode {
            val parts = mutableListOf(term)
            while (true) {
                val start = pos
                // A dot opens a trailer only before a letter, underscore, digit or star; otherwise
                // it is left to be read as an operator.
                if (peek() == '.' && (isIdentifierStart(peek(1)) || peek(1).isDigit() || peek(1) == '*')) {
                    pos++
                    val name = parseIdentifier() ?: run {
                        while (!atEnd() && (peek().isDigit() || peek() == '*')) pos++
                        node("identifier", start + 1, pos)
                    }
                    parts += node("get_attr", start, pos, listOf(name))
                } else if (peek() == '[') {
                    pos++
                    val inner = parseExpression(stops = "]", newlines = true)
                    if (peek() == ']') pos++
                    parts += node("index", start, pos, listOfNotNull(inner))
                } else {
                    break
                }
            }
            // Example: `a.b[0]` gives an expression over the variable_expr, a get_attr and an
            // index; a term with no trailers comes back unwrapped.
            return if (parts.size == 1) term else node("expression", term.start, pos, parts)
        }

        /**
         * A quoted string: a plain one is `literal_value` > `string_lit`, one with `${…}` or
         * `%{…}` is `template_expr` > `quoted_template`. A block label is always a `string_lit`.
         */
        private fun parseString(labelOnly: Boolean): SyntaxNode {
            // A string is read within one line. An unclosed quote stops at the line end or the end
            // of input, with no quoted_template_end.
            val start = pos
            val parts = mutableListOf(node("quoted_template_start", pos, pos + 1))
            pos++
            var templated = false
            var chunk = pos
            fun flush() {
                if (pos > chunk) parts += node("template_literal", chunk, pos)
            }
            while (!atEnd() && peek() != '"' && peek() != '\n') {
                val c = peek()
                // A doubled $${ or %%{ is an escape and stays literal text; a single ${ or %{
                // closes the current chunk and opens an interpolation.
                when {
                    c == '\\' -> pos += 2
                    (c == '$' || c == '%') && peek(1) == c && peek(2) == '{' -> pos += 3
                    (c == '$' || c == '%') && peek(1) == '{' -> {
                        flush()
                        parts += parseInterpolation()
                        templated = true
                        chunk = pos
                    }
                    else -> pos++
                }
            }
            // A backslash as the last character moves the cursor one past the end, and clamping
            // keeps the later substring in range.
            pos = minOf(pos, src.length)
            flush()
            if (peek() == '"') {
                parts += node("quoted_template_end", pos, pos + 1)
                pos++
            }
            // Example: "a${b}c" gives the start, template_literal a, the interpolation,
            // template_literal c and the end inside quoted_template.
            if (templated) return node("template_expr", start, pos, listOf(node("quoted_template", start, pos, parts)))
            val literal = node("string_lit", start, pos, parts)
            return if (labelOnly) literal else node("literal_value", start, pos, listOf(literal))
        }

        /** `${ expression }` or `%{ directive }`. */
        private fun parseInterpolation(): SyntaxNode {
            val start = pos
            // Both forms skip two characters and parse the inside up to the closing brace; any
            // text left before the brace is dropped from the tree, and without a brace it runs to
            // the end.
            val directive = peek() == '%'
            pos += 2
            val inner = parseExpression(stops = "}", newlines = true)
            while (!atEnd() && peek() != '}') pos++
            if (peek() == '}') pos++
            return node(if (directive) "template_directive" else "template_interpolation", start, pos, listOfNotNull(inner))
        }

        /** `<<EOF` or `<<-EOF` up to the line that holds only the identifier. */
        private fun parseHeredoc(): SyntaxNode {
            val start = pos
            pos += 2
            if (peek() == '-') pos++
            val id = parseIdentifier()!!
            val name = src.substring(id.start, id.end)
            // The rest of the opener's line is dropped, and the body starts on the next line.
            skipLine()
            if (!atEnd()) pos++
            val parts = mutableListOf(node("heredoc_start", start, id.start), id)
            var chunk = pos
            while (!atEnd()) {
                val lineEnd = src.indexOf('\n', pos).let { if (it < 0) src.length else it }
                // The closing line may have blanks around the identifier, such as an indented EOF;
                // a line with anything else stays in the body.
                if (src.substring(pos, lineEnd).trim() == name) {
                    if (pos > chunk) parts += node("template_literal", chunk, pos)
                    val idStart = src.indexOf(name, pos)
                    parts += node("heredoc_identifier", idStart, idStart + name.length)
                    pos = idStart + name.length
                    return node("template_expr", start, pos, listOf(node("heredoc_template", start, pos, parts)))
                }
                while (pos < lineEnd) {
                    // A ${ or %{ after the same character is an escape and stays literal.
                    if ((peek() == '$' || peek() == '%') && peek(1) == '{' && (pos == 0 || src[pos - 1] != peek())) {
                        if (pos > chunk) parts += node("template_literal", chunk, pos)
                        parts += parseInterpolation()
                        chunk = pos
                    } else {
                        pos++
                    }
                }
                pos = minOf(lineEnd + 1, src.length)
            }
            // Without a closing line, the heredoc takes the rest of the file.
            if (pos > chunk) parts += node("template_literal", chunk, pos)
            return node("template_expr", start, pos, listOf(node("heredoc_template", start, pos, parts)))
        }

        private fun parseTuple(): SyntaxNode {
            val start = pos
            val parts = mutableListOf(node("tuple_start", pos, pos + 1))
            pos++
            while (true) {
                skip(newlines = true)
                if (atEnd() || peek() == ']') break
                val before = pos
                // Elements are split at commas and may span lines, and a trailing comma leaves no
                // element.
                parseExpression(stops = ",]", newlines = true)?.let { parts += it }
                skip(newlines = true)
                if (peek() == ',') pos++
                if (pos == before) pos++
            }
            if (peek() == ']') {
                parts += node("tuple_end", pos, pos + 1)
                pos++
            }
            return node("collection_value", start, pos, listOf(node("tuple", start, pos, parts)))
        }

        private fun parseObject(): SyntaxNode {
            val start = pos
            val parts = mutableListOf(node("object_start", pos, pos + 1))
            pos++
            while (true) {
                skip(newlines = true)
                if (atEnd() || peek() == '}') break
                val before = pos
                // A key runs to =, : or a comma on its line; an entry with neither = nor : leaves
                // no object_elem.
                val key = parseExpression(stops = "=:,", newlines = false)
                skip(newlines = false)
                if (key != null && (peek() == '=' || peek() == ':')) {
                    pos++
                    skip(newlines = false)
                    // Values end at a comma, the line end or the closing brace, so `{ a = 1, b = 2
                    // }` and one entry per line both work.
                    val value = parseExpression(stops = ",", newlines = false)
                    parts += node("object_elem", key.start, value?.end ?: pos, listOfNotNull(key, value))
                }
                skip(newlines = true)
                if (peek() == ',') pos++
                if (pos == before) pos++
            }
            if (peek() == '}') {
                parts += node("object_end", pos, pos + 1)
                pos++
            }
            return node("collection_value", start, pos, listOf(node("object", start, pos, parts)))
        }
    }
}
