package dev.lorlatro.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class MarkdownLambda6(
  val text: String,
  val context: MdContext,
  val modifier: Modifier,
  val index: Int,
  val colour: Long,
  val lines: Int,
  val flags: Int
) : Function2<Composer, Int, Unit> {
  /**
   * Forwards the captured arguments of one markdownBody call, with the composer and int passed
   * through unchanged.
   */
  override fun invoke(p1: Composer, p2: Int) = markdownBody(text, context, modifier, index, colour, lines, flags, p1, p2)
}
