package dev.lorlatro.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import dev.lorlatro.mods.IconAnimation
import kotlin.coroutines.cancellation.CancellationException

/** Um bloco de markdown das páginas de um pacote (descrição, changelog, licença, páginas próprias). */
sealed class MdBlock {
    /** [level] 1–3 (`#`..`###`; níveis mais fundos ficam em 3). */
    data class Heading(val level: Int, val inlines: List<MdInline>) : MdBlock()
    data class Paragraph(val inlines: List<MdInline>) : MdBlock()
    /** [start] is the first number of an ordered list. */
    data class ListBlock(val ordered: Boolean, val start: Int, val items: List<ListItem>) : MdBlock()
    data class Quote(val blocks: List<MdBlock>) : MdBlock()
    data class Code(val text: String) : MdBlock()
    data object Rule : MdBlock()
    /** A line holding only `![alt](src)`, optionally sized as `![alt](src =WxH)` (`=50%x`, `=x120`). */
    data class Image(
        val src: String,
        val alt: String = "",
        val width: ImageLength? = null,
        val height: ImageLength? = null,
    ) : MdBlock()
}

sealed class MdInline {
    data class Text(val text: String) : MdInline()
    data class Bold(val children: List<MdInline>) : MdInline()
    data class Italic(val children: List<MdInline>) : MdInline()
    data class Code(val text: String) : MdInline()
    data class Link(val url: String, val children: List<MdInline>) : MdInline()
    /**
     * [key] is "img:<src>" for an inline image, or "sprite:<kind>:<id>" for a game tag such as
     * `[i:757]` (see MdTextPictures); [alt] is shown while or when no picture loads.
     */
    data class Picture(val key: String, val alt: String) : MdInline()
}

/** What the markdown needs from the page that shows it. */
interface MdContext {
    /** Picture at [src], a path inside the pack; throws when it cannot be read. */
    suspend fun image(src: String): IconAnimation

    /** The launcher bundles no game sprites: tags stay as their text unless a page supplies one. */
    suspend fun sprite(kind: Char, id: Int): ImageBitmap? = null

    fun openLink(url: String)

    /** Tap on an image block. */
    fun openImage(src: String)
}

// ---- parser ----

private val HEADING = Regex("""^(#{1,6})\s+(.*?)(\s+#+)?\s*$""")
private val RULE = Regex("""^ {0,3}([-*_])(\s*\1){2,}\s*$""")
private val ITEM = Regex("""^( *)([-*+]|\d{1,9}[.)])\s+(.*)$""")
private val TASK = Regex("""^\[([ xX])]\s+(.*)$""")
private const val LENGTH = """(\d+(?:\.\d+)?%?)"""
private val IMAGE = Regex("""!\[([^\]]*)]\(\s*<?([^)\s>]+)>?(?:\s+=$LENGTH?x$LENGTH?)?(?:\s+"[^"]*")?\s*\)""")
private val LINK = Regex("""\[((?:[^\[\]]|\[[^\]]*])*)]\(\s*<?([^)\s>]+)>?(?:\s+"[^"]*")?\s*\)""")
/** Game tags: `[i:757]`, `[i/s10:757]`, `[n:4]`. */
private val SPRITE = Regex("""\[([A-Za-z])(?:/[^:\]]*)?:(\d+)]""")
private const val ESCAPABLE = "\\`*_[]()#+-.!>~|"

/** Blocks of [text]; an unclosed fence runs to the end as code, unclosed marks stay plain text. */
fun parseMarkdown(text: String): List<MdBlock> =
    parseLines(text.replace("\r\n", "\n").replace('\r', '\n').replace("\t", "    ").split('\n'))

private fun indentOf(line: String) = line.length - line.trimStart(' ').length

private fun parseLines(lines: List<String>): List<MdBlock> {
    val out = ArrayList<MdBlock>()
    val para = ArrayList<String>()
    fun flush() {
        if (para.isEmpty()) return
        // Soft line breaks join with a space, as in CommonMark.
        out += MdBlock.Paragraph(parseInlines(para.joinToString(" ") { it.trim() }))
        para.clear()
    }
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val t = line.trim()
        val heading = HEADING.matchEntire(t)
        val image = IMAGE.matchEntire(t)
        when {
            t.isEmpty() -> { flush(); i++ }
            t.startsWith("```") -> {
                flush()
                val body = ArrayList<String>()
                i++
                while (i < lines.size && !lines[i].trim().startsWith("```")) body += lines[i++]
                i++ // the closing fence, or past the end
                out += MdBlock.Code(body.joinToString("\n"))
            }
            heading != null -> {
                flush()
                out += MdBlock.Heading(heading.groupValues[1].length.coerceAtMost(3), parseInlines(heading.groupValues[2]))
                i++
            }
            // Before lists: "* * *" and "---" are rules, not items.
            RULE.matches(line) -> { flush(); out += MdBlock.Rule; i++ }
            t.startsWith(">") -> {
                flush()
                val inner = ArrayList<String>()
                while (i < lines.size && lines[i].trim().startsWith(">")) {
                    inner += lines[i++].trim().removePrefix(">").removePrefix(" ")
                }
                out += MdBlock.Quote(parseLines(inner))
            }
            ITEM.matches(line) -> { flush(); i = parseList(lines, i, out) }
            image != null -> {
                flush()
                out += MdBlock.Image(
                    src = image.groupValues[2],
                    alt = image.groupValues[1],
                    width = imageLength(image.groupValues[3]),
                    height = imageLength(image.groupValues[4]),
                )
                i++
            }
            else -> { para += line; i++ }
        }
    }
    flush()
    return out
}

private fun imageLength(s: String): ImageLength? = when {
    s.isEmpty() -> null
    s.endsWith('%') -> ImageLength(s.dropLast(1).toFloat(), percent = true)
    else -> ImageLength(s.toFloat())
}

/**
 * Items of one list from [from]; returns the index after it. An item holds its first line plus the
 * lines indented deeper than its marker (blank lines too, when an indented line follows), parsed
 * again as blocks, so nested lists work.
 */
private fun parseList(lines: List<String>, from: Int, out: MutableList<MdBlock>): Int {
    val first = ITEM.matchEntire(lines[from])!!
    val indent = first.groupValues[1].length
    val ordered = first.groupValues[2][0].isDigit()
    val items = ArrayList<ListItem>()
    var i = from
    while (i < lines.size) {
        val m = ITEM.matchEntire(lines[i]) ?: break
        if (m.groupValues[1].length != indent || m.groupValues[2][0].isDigit() != ordered) break
        val column = indent + m.groupValues[2].length + 1
        val body = arrayListOf(m.groupValues[3])
        i++
        while (i < lines.size) {
            val l = lines[i]
            if (l.isBlank()) {
                val next = (i + 1 until lines.size).firstOrNull { lines[it].isNotBlank() } ?: break
                if (indentOf(lines[next]) <= indent) break
                body += ""
            } else if (indentOf(l) > indent) {
                body += l.drop(minOf(indentOf(l), column))
            } else break
            i++
        }
        val task = TASK.matchEntire(body[0])
        if (task != null) body[0] = task.groupValues[2]
        items += ListItem(checked = task?.let { it.groupValues[1] != " " }, children = parseLines(body))
    }
    val start = if (ordered) first.groupValues[2].dropLast(1).toInt() else 1
    out += MdBlock.ListBlock(ordered, start, items)
    return i
}

/** Inline spans of one paragraph: `code`, **bold**, *italic*, [links](url), ![pictures](src), [i:id] tags. */
fun parseInlines(text: String): List<MdInline> {
    val out = ArrayList<MdInline>()
    val buf = StringBuilder()
    fun flush() {
        if (buf.isNotEmpty()) out += MdInline.Text(buf.toString())
        buf.clear()
    }
    var i = 0
    while (i < text.length) {
        val c = text[i]
        if (c == '\\' && i + 1 < text.length && text[i + 1] in ESCAPABLE) {
            buf.append(text[i + 1]); i += 2; continue
        }
        if (c == '`') {
            val end = text.indexOf('`', i + 1)
            if (end > i + 1) {
                flush(); out += MdInline.Code(text.substring(i + 1, end)); i = end + 1; continue
            }
        }
        if (c == '!') {
            val m = IMAGE.matchAt(text, i)
            if (m != null) {
                flush(); out += MdInline.Picture("img:" + m.groupValues[2], m.groupValues[1]); i = m.range.last + 1; continue
            }
        }
        if (c == '[') {
            val sprite = SPRITE.matchAt(text, i)
            if (sprite != null) {
                flush()
                out += MdInline.Picture("sprite:${sprite.groupValues[1]}:${sprite.groupValues[2]}", sprite.value)
                i = sprite.range.last + 1; continue
            }
            val link = LINK.matchAt(text, i)
            if (link != null) {
                flush()
                out += MdInline.Link(link.groupValues[2], parseInlines(link.groupValues[1]))
                i = link.range.last + 1; continue
            }
        }
        if (c == '*' || c == '_') {
            val mark = if (text.startsWith("$c$c", i)) "$c$c" else "$c"
            val end = closingMark(text, i, mark)
            if (end > 0) {
                flush()
                val inner = parseInlines(text.substring(i + mark.length, end))
                out += if (mark.length == 2) MdInline.Bold(inner) else MdInline.Italic(inner)
                i = end + mark.length; continue
            }
        }
        buf.append(c); i++
    }
    flush()
    return out
}

/**
 * Where the emphasis opened by [mark] at [open] closes, or -1. The opening mark must touch a word
 * ("2 * 3" stays text), and `_` only works at word edges, so snake_case stays text. A single mark
 * skips over doubled ones, so "*a **b** c*" closes at the last star.
 */
private fun closingMark(text: String, open: Int, mark: String): Int {
    val c = mark[0]
    val from = open + mark.length
    if (from >= text.length || text[from].isWhitespace()) return -1
    if (c == '_' && open > 0 && text[open - 1].isLetterOrDigit()) return -1
    var j = from + 1
    while (j <= text.length - mark.length) {
        if (text[j] == '`') { // marks inside a code span don't count
            val end = text.indexOf('`', j + 1)
            if (end > j) { j = end + 1; continue }
        }
        if (mark.length == 1 && text.startsWith("$c$c", j)) { j += 2; continue }
        if (text.startsWith(mark, j) && !text[j - 1].isWhitespace() &&
            !(c == '_' && j + mark.length < text.length && text[j + mark.length].isLetterOrDigit())
        ) return j
        j++
    }
    return -1
}

// ---- renderer ----

private suspend fun <T> loadOrNull(load: suspend () -> T): T? = try {
    load()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    null
}

/** Text size for [index]: 0 is body text, 1–3 the heading levels. */
private fun textSize(index: Int) = when (index) {
    1 -> Ts.big
    2 -> Ts.head
    3 -> Ts.item
    else -> Ts.body
}

/**
 * One paragraph of inline markdown: [text] holds styles, links and pictures but no blocks.
 * [index] picks the size (0 body, 1–3 heading levels), [lines] caps the lines shown.
 */
@Composable
fun markdownBody(
    text: String,
    context: MdContext,
    modifier: Modifier = Modifier,
    index: Int = 0,
    colour: Color = Bl.text,
    lines: Int = Int.MAX_VALUE,
) {
    val inlines = remember(text) { parseInlines(text) }
    MdText(inlines, context, modifier, index, colour, lines)
}

@Composable
private fun MdText(
    inlines: List<MdInline>,
    context: MdContext,
    modifier: Modifier,
    index: Int,
    colour: Color,
    lines: Int,
) {
    // Slot ids follow the pictures' order in the text: "p0", "p1", ...
    val slots = remember(inlines) {
        val found = LinkedHashMap<String, MdInline.Picture>()
        fun walk(list: List<MdInline>) {
            for (s in list) when (s) {
                is MdInline.Picture -> found["p${found.size}"] = s
                is MdInline.Bold -> walk(s.children)
                is MdInline.Italic -> walk(s.children)
                is MdInline.Link -> walk(s.children)
                else -> Unit
            }
        }
        walk(inlines)
        found
    }
    val pictures by produceState(emptyMap<String, IconAnimation>(), slots, context) {
        if (slots.isNotEmpty()) value = loadOrNull { MdTextPictures(slots, context)() }.orEmpty()
    }
    val linkStyle = TextLinkStyles(SpanStyle(color = Bl.pressedText, textDecoration = TextDecoration.Underline))
    val text = remember(inlines, pictures, context) {
        var slot = 0
        buildAnnotatedString {
            fun add(list: List<MdInline>) {
                for (s in list) when (s) {
                    is MdInline.Text -> append(s.text)
                    is MdInline.Bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { add(s.children) }
                    is MdInline.Italic -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { add(s.children) }
                    is MdInline.Code -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, color = Bl.textDim)) {
                        append(s.text)
                    }
                    is MdInline.Link -> withLink(LinkAnnotation.Clickable(s.url, linkStyle) { context.openLink(s.url) }) {
                        add(s.children)
                    }
                    is MdInline.Picture -> {
                        val id = "p${slot++}"
                        // A picture that has not loaded (or has no sprite) shows its alt text.
                        if (s.key in pictures) appendInlineContent(id, s.alt)
                        else append(s.alt)
                    }
                }
            }
            add(inlines)
        }
    }
    val inline = slots.mapNotNull { (id, picture) ->
        val anim = pictures[picture.key] ?: return@mapNotNull null
        val frame = anim.frames.firstOrNull() ?: return@mapNotNull null
        val ratio = frame.width.toFloat() / frame.height.coerceAtLeast(1)
        id to InlineTextContent(Placeholder((1.2f * ratio).em, 1.2.em, PlaceholderVerticalAlign.TextCenter)) {
            PictureFrames(anim, Modifier.fillMaxSize())
        }
    }.toMap()
    Text(
        text = text,
        modifier = modifier,
        color = colour,
        fontSize = textSize(index).sp,
        fontFamily = pixelFont,
        maxLines = lines,
        overflow = TextOverflow.Ellipsis,
        inlineContent = inline,
    )
}

/** The blocks of one page, top to bottom. */
@Composable
fun MarkdownBlocks(blocks: List<MdBlock>, context: MdContext, modifier: Modifier = Modifier, colour: Color = Bl.text) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (block in blocks) MdBlockView(block, context, colour)
    }
}

@Composable
private fun MdBlockView(block: MdBlock, context: MdContext, colour: Color) {
    when (block) {
        is MdBlock.Heading -> MdText(block.inlines, context, Modifier.padding(top = 4.dp), block.level, colour, Int.MAX_VALUE)
        is MdBlock.Paragraph -> MdText(block.inlines, context, Modifier, 0, colour, Int.MAX_VALUE)
        is MdBlock.ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            block.items.forEachIndexed { n, item ->
                Row {
                    val checked = item.checked
                    if (checked != null) Box(
                        Modifier.padding(top = 3.dp).size(12.dp)
                            .pixelPanel(if (checked) Bl.good else Bl.frameFill, raised = !checked, corner = PixelCorner.NONE),
                    ) else PixelText(if (block.ordered) "${block.start + n}." else "•", Ts.body, colour, outline = Color.Transparent)
                    MarkdownBlocks(item.children, context, Modifier.weight(1f).padding(start = 6.dp), colour)
                }
            }
        }
        is MdBlock.Quote -> MarkdownBlocks(
            block.blocks, context,
            Modifier.drawBehind { drawRect(Bl.textMuted, size = Size(3.dp.toPx(), size.height)) }.padding(start = 10.dp),
            Bl.textDim,
        )
        is MdBlock.Code -> Text(
            block.text,
            Modifier.fillMaxWidth().pixelPanel(Bl.frameFill, raised = false).padding(8.dp)
                .horizontalScroll(rememberScrollState()),
            color = Bl.textDim,
            fontSize = Ts.small.sp,
            fontFamily = FontFamily.Monospace,
            softWrap = false,
        )
        MdBlock.Rule -> HairlineDivider()
        is MdBlock.Image -> MdImage(block, context)
    }
}

@Composable
private fun MdImage(block: MdBlock.Image, context: MdContext) {
    val picture by produceState<IconAnimation?>(null, block, context) {
        value = loadOrNull { MdImagePictureLoader(context, block)() }
    }
    val loaded = picture
    val frame = loaded?.frames?.firstOrNull()
    if (loaded == null || frame == null) {
        if (block.alt.isNotBlank()) PixelText(block.alt, Ts.small, Bl.textFaint, outline = Color.Transparent)
        return
    }
    val ratio = frame.width.toFloat() / frame.height.coerceAtLeast(1)
    val w = block.width
    val h = block.height
    // Without a width an image keeps its own size, one dp per pixel, within the column.
    val width = when {
        w == null -> Modifier.width(frame.width.dp)
        w.percent -> Modifier.fillMaxWidth(w.value.coerceIn(0f, 100f) / 100f)
        else -> Modifier.width(w.value.dp)
    }
    val sized = when {
        h == null -> width.aspectRatio(ratio)
        // A percent height scales the height the width would give.
        h.percent -> width.aspectRatio(ratio * 100f / h.value.coerceAtLeast(1f))
        w == null -> Modifier.height(h.value.dp).aspectRatio(ratio, matchHeightConstraintsFirst = true)
        else -> width.height(h.value.dp)
    }
    PictureFrames(
        loaded,
        sized.semantics { contentDescription = block.alt }.pixelClickable(PixelCorner.NONE) { context.openImage(block.src) },
    )
}

/** Every image block of [blocks], lists and quotes included, in reading order. */
internal fun imageBlocks(blocks: List<MdBlock>): List<MdBlock.Image> = blocks.flatMap { b ->
    when (b) {
        is MdBlock.Image -> listOf(b)
        is MdBlock.Quote -> imageBlocks(b.blocks)
        is MdBlock.ListBlock -> b.items.flatMap { imageBlocks(it.children) }
        else -> emptyList()
    }
}
