/*
 * Parses Terraform source through SyntaxRegistry and keeps only provider and backend blocks, plus
 * the text and line of every template_literal node. parse walks the tree's nodes once and sends
 * each block node to parseBlock. parseBlock returns null unless the block has an identifier kind
 * and a string label. Each attribute becomes a TerraformValue holding its plain string value, the
 * string items of a tuple, and its line.
 */
package app.cloud

import com.altatix.cloud.setup.TerraformBlock
import com.altatix.cloud.setup.TerraformValue

/**
 * The constructor is private, so instances come only from Parser.parse.
 */
class TerraformFile private constructor(
  val blocks: List<TerraformBlock>,
  /**
   * Text and position of the `template_literal` nodes in the file.
   */
  val templateLiterals: List<Pair<String, Int>>,
) {
  /** Pulls the `provider` and `backend` blocks out of a parse tree. */
  companion object Parser {
    fun parse(text: String): TerraformFile {
      val file = SyntaxRegistry.parse("terraform", text)
      val blocks = mutableListOf<TerraformBlock>()
      val literals = mutableListOf<Pair<String, Int>>()
      file.tree().nodes().forEach { node ->
        when (node.type()) {
          "block" -> parseBlock(file, node)?.let(blocks::add)
          "template_literal" -> literals += file.text(node) to node.line()
        }
      }
      return TerraformFile(blocks, literals)
    }

    private fun parseBlock(file: ParsedFile, node: SyntaxNode): TerraformBlock? {
      val kind = node.child("identifier")?.let(file::text) ?: return null
      if (kind != "provider" && kind != "backend") return null
      // A label string without a template_literal child yields an empty label, not a skipped
      // block.
      val label = node.child("string_lit")?.let { templateText(file, it) } ?: return null
      val attributes =
        node
          .child("body")
          ?.children()
          .orEmpty()
          .filter { it.type() == "attribute" }
          .mapNotNull { attr ->
            val name = attr.child("identifier")?.let(file::text) ?: return@mapNotNull null
            val expr = attr.child("expression") ?: return@mapNotNull null
            name to TerraformValue(literalText(file, expr), collectionValues(file, expr), expr.line())
          }.toMap()
      return TerraformBlock(kind, label, node.line(), attributes)
    }

    /**
     * Text of a string literal's `template_literal` child, or empty.
     */
    private fun templateText(file: ParsedFile, stringLit: SyntaxNode): String =
      stringLit.child("template_literal")?.let(file::text).orEmpty()

    /**
     * Returns null for any expression that is not a direct string literal, so such attributes keep
     * a null literal.
     */
    private fun literalText(file: ParsedFile, expression: SyntaxNode): String? =
      expression
        .child("literal_value")
        ?.child("string_lit")
        ?.let { templateText(file, it) }

    /**
     * Tuple items that are not string literals are dropped, so ["a", var.b] gives ["a"].
     */
    private fun collectionValues(file: ParsedFile, expression: SyntaxNode): List<String> =
      expression
        .child("collection_value")
        ?.child("tuple")
        ?.children()
        .orEmpty()
        .filter { it.type() == "expression" }
        .mapNotNull { literalText(file, it) }
  }
}
