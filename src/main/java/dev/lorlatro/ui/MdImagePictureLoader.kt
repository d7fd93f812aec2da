/*
 * Loads one image block's picture through the context, keyed by its source.
 */
package dev.lorlatro.ui

import dev.lorlatro.mods.IconAnimation

internal class MdImagePictureLoader(
  private val context: MdContext,
  private val block: MdBlock.Image,
) {
  suspend operator fun invoke(): IconAnimation =
    context.image(block.src)
}
