package app.cloud

/** A parsed source file: its tree and the text each node covers. */
class ParsedFile(private val source: String, private val root: SyntaxNode) {
    /** The root node; its [SyntaxNode.nodes] walk the whole tree. */
    fun tree(): SyntaxNode = root

    /** The source text [node] covers. */
    fun text(node: SyntaxNode): String = source.substring(node.start, node.end)
}
