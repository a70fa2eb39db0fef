/*
 * Holds one parse tree node with its offsets, starting line and children. nodes() walks the
 * subtree lazily in preorder, so callers can filter by node type over a whole file.
 */
package app.cloud

/**
 * One node of a parse tree, named by its [type] as a tree-sitter grammar names it, covering the
 * source from [start] to [end] (offsets) and starting on line [line] (from 1).
 */
class SyntaxNode(
    private val type: String,
    val start: Int,
    val end: Int,
    private val line: Int,
    private val children: List<SyntaxNode> = emptyList(),
) {
    fun type(): String = type

    fun children(): List<SyntaxNode> = children

    /** The first child of [type], or null. */
    fun child(type: String): SyntaxNode? = children.firstOrNull { it.type == type }

    /** The line the node starts on, from 1. */
    fun line(): Int = line

    /** This node and every node under it, parents before children, in source order. */
    fun nodes(): Sequence<SyntaxNode> = sequence {
        yield(this@SyntaxNode)
        // Each child's subtree is yielded in full before the next child's, which keeps source
        // order.
        children.forEach { yieldAll(it.nodes()) }
    }
}
