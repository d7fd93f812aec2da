/*
 * Resolves each distinct picture key to an animation, loading images by path and sprites by kind
 * and id.
 */
package dev.lorlatro.ui

import dev.lorlatro.mods.IconAnimation

internal class MdTextPictures(
  private val slots: Map<String, MdInline.Picture>,
  private val context: MdContext,
) {
  suspend operator fun invoke(): Map<String, IconAnimation> {
    // Slots sharing a key are loaded once.
    val keys = slots.values.map { it.key }.distinct()
    val out = mutableMapOf<String, IconAnimation>()
    for (key in keys) {
      val anim = if (key.startsWith("img:")) context.image(key.removePrefix("img:"))
                 else {
                   // sprite key: "<prefix>:<kind>:<id>"
                   val p = key.split(':')
                   // A sprite becomes a one-frame animation; "a:b:7" gives kind 'b', id 7.
                   context.sprite(p[1][0], p[2].toInt())?.let { IconAnimation(listOf(it), intArrayOf(0)) }
                 }
      if (anim != null) out[key] = anim
    }
    return out
  }
}
