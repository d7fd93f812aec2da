/*
 * Reads an uncompressed XNB sprite font into RGBA texture pages and a glyph list, repacks the
 * glyph images onto 2048-pixel-wide PNG pages, and writes a JSON descriptor naming those pages.
 * convertFolder drives the flow. read parses the bytes through Reader and decodes each texture
 * with decode. write then calls pack to place each glyph and drawPage to copy its pixels, and
 * emits JSON glyph rows in FIELDS order. The spots array from pack is indexed like font.glyphs, so
 * both must come from the same Font. Failures inside read and write surface as exceptions, which
 * convertFolder records per file.
 */
package dev.lorlatro.mods

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Converts ReLogic DynamicSpriteFont XNB files into a packed PNG atlas plus a blfont/1 descriptor.
 *
 * Only uncompressed XNB files are read; a compressed file is rejected by [read].
 */
object XnbFontConverter {

    /**
     * Width of every output page and its maximum height; pack checks glyphs against it in both
     * directions.
     */
    private const val PAGE = 2048
    /**
     * Gap in pixels left before the first glyph, between glyphs and shelves, and after the last
     * shelf.
     */
    private const val PADDING = 2
    /**
     * Column names of each glyph row. write emits the code, then page, x and y from pack, then the
     * bounds width and height, four cropping values and three kerning values.
     */
    private const val FIELDS = "code,page,bx,by,bw,bh,cx,cy,cw,ch,leftBearing,width,rightBearing"

    /** The font names that are converted. */
    private val TARGETS = listOf("Mouse_Text", "Item_Stack", "Death_Text", "Combat_Text", "Combat_Crit")

    /**
     * Converts every recognized XNB font in the folder, writing the results next to it. Returns the
     * number converted and the files that failed, with their errors.
     */
    fun convertFolder(folder: File): Pair<Int, List<String>> {
        var converted = 0
        val failures = mutableListOf<String>()
        // Only regular files ending in .xnb, in any letter case, are considered; a null listing
        // becomes an empty list.
        val files = folder.listFiles().orEmpty().filter { it.isFile && it.extension.equals("xnb", true) }
        for (file in files) {
            // Names are compared after canonical, so 'mouse-text.xnb' or 'Mouse Text.xnb' map to
            // Mouse_Text, and the output uses the target's spelling rather than the file's.
            val name = TARGETS.firstOrNull { canonical(it) == canonical(file.nameWithoutExtension) }
            if (name == null) {
                failures += "${file.name}: not a game font"
                continue
            }
            // read and write run inside runCatching, so a bad file is reported and the loop goes
            // on; the source is deleted only after write returns.
            runCatching { write(read(file.readBytes()), folder, name) }.fold(
                onSuccess = {
                    converted++
                    file.delete() // the converted XNB is removed
                },
                onFailure = { failures += "${file.name}: ${it.message}" }
            )
        }
        // The count and the failure list; each file lands in at most one of them.
        return converted to failures
    }

    /**
     * Lowercases the name and drops underscores, spaces and hyphens, e.g. 'Combat_Crit' becomes
     * 'combatcrit'.
     */
    private fun canonical(name: String): String =
        name.lowercase().filterNot { it == '_' || it == ' ' || it == '-' }

    private fun write(font: Font, folder: File, name: String) {
        val packed = pack(font)
        // The list index is the page number stored in spot[0], giving name.0.png, name.1.png and
        // so on in page order.
        val pageFiles = packed.pageHeights.mapIndexed { index, height ->
            val file = "$name.$index.png"
            FileOutputStream(File(folder, file)).use {
                drawPage(font, packed, index, height).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            file
        }

        // Glyphs with zero width or height were never placed by pack, so their spot stays 0, 0, 0
        // while the row still records their metrics.
        val glyphs = font.glyphs.mapIndexed { i, g ->
            val spot = packed.spots[i]
            buildJsonArray {
                add(g.code); add(spot[0]); add(spot[1]); add(spot[2]); add(g.bounds[2]); add(g.bounds[3])
                for (c in g.cropping) add(c)
                for (k in g.kerning) add(Math.round(k * 1000) / 1000.0) // three decimals
            }
        }

        val json = buildJsonObject {
            put("format", "blfont/1")
            put("scale", 1)
            put("lineSpacing", font.lineSpacing)
            put("spacing", font.spacing)
            put("pages", JsonArray(pageFiles.map { JsonPrimitive(it) }))
            put("fields", FIELDS)
            put("glyphs", JsonArray(glyphs))
        }
        File(folder, "$name.json").writeText(json.toString())
    }

    // -------- packing --------

    private class Packed(val spots: Array<IntArray>, val pageHeights: List<Int>)

    /** Shelf packing of the glyph images; each page is only as tall as its content. */
    private fun pack(font: Font): Packed {
        /**
         * Each entry is page, x and y for the glyph at the same index in font.glyphs.
         */
        val spots = Array(font.glyphs.size) { IntArray(3) }
        val heights = mutableListOf<Int>()
        var x = PADDING
        var y = PADDING
        var shelf = 0
        var used = 0 // used height on the current page

        /**
         * Only glyphs with positive width and height are placed, tallest first and then widest, so
         * the first glyph on a shelf sets its height.
         */
        val order = font.glyphs.indices
            .filter { font.glyphs[it].bounds[2] > 0 && font.glyphs[it].bounds[3] > 0 }
            .sortedWith(compareBy({ -font.glyphs[it].bounds[3] }, { -font.glyphs[it].bounds[2] }))

        for (i in order) {
            val w = font.glyphs[i].bounds[2]
            val h = font.glyphs[i].bounds[3]
            // A glyph plus padding on both sides must fit on one page; otherwise no placement
            // could succeed.
            require(w + 2 * PADDING <= PAGE && h + 2 * PADDING <= PAGE) { "glyph ${w}x$h is too big" }
            // With x at 2040 and a 10-pixel-wide glyph, 2040 + 10 + 2 = 2052 exceeds 2048, so the
            // glyph starts a new shelf at x = 2 below the previous shelf.
            if (x + w + PADDING > PAGE) { // new shelf
                x = PADDING
                y += shelf + PADDING
                shelf = 0
            }
            // Checked after the shelf move, so a shelf that would overflow vertically moves to a
            // fresh page. The closed page's height is the last value of used.
            if (y + h + PADDING > PAGE) { // new page
                heights += used
                x = PADDING
                y = PADDING
                shelf = 0
            }
            // The page number is how many pages have been closed so far.
            spots[i][0] = heights.size
            spots[i][1] = x
            spots[i][2] = y
            x += w + PADDING
            shelf = max(shelf, h)
            // Bottom of the current shelf plus padding, e.g. y = 2 and a 30-pixel shelf give 34.
            used = y + shelf + PADDING
        }
        /**
         * Closes the last page. With nothing placed, used is 0 and is raised to 1, because a
         * bitmap needs a positive height.
         */
        heights += max(used, 1)
        return Packed(spots, heights)
    }

    /** Draws one page as a straight-alpha ARGB_8888 bitmap with the glyph sub-images. */
    private fun drawPage(font: Font, packed: Packed, index: Int, height: Int): Bitmap {
        val pixels = IntArray(PAGE * height) { 0x00FFFFFF } // transparent white
        for (i in font.glyphs.indices) {
            val g = font.glyphs[i]
            val spot = packed.spots[i]
            // Skips glyphs on other pages and the unplaced empty ones, whose zeroed spot would
            // otherwise point at page 0.
            if (spot[0] != index || g.bounds[2] <= 0 || g.bounds[3] <= 0) continue
            // read checked the bounds against this very texture's size, so the reads below stay
            // inside texture.rgba.
            val texture = font.pages[g.page]
            for (row in 0 until g.bounds[3]) {
                for (col in 0 until g.bounds[2]) {
                    // Byte offset of the source texel: four bytes per pixel, rows texture.width
                    // pixels long.
                    val source = ((g.bounds[1] + row) * texture.width + g.bounds[0] + col) * 4
                    val a = texture.rgba[source + 3].toInt() and 0xFF
                    // Fully transparent texels are left as background, which also keeps
                    // unpremultiply from dividing by zero.
                    if (a == 0) continue
                    // the texture is premultiplied; the page stores straight colors
                    val r = unpremultiply(texture.rgba[source].toInt() and 0xFF, a)
                    val gr = unpremultiply(texture.rgba[source + 1].toInt() and 0xFF, a)
                    val b = unpremultiply(texture.rgba[source + 2].toInt() and 0xFF, a)
                    // Packed as ARGB, the int layout setPixels expects.
                    pixels[(spot[2] + row) * PAGE + spot[1] + col] = (a shl 24) or (r shl 16) or (gr shl 8) or b
                }
            }
        }
        val bitmap = Bitmap.createBitmap(PAGE, height, Bitmap.Config.ARGB_8888)
        // Keeps the bitmap unpremultiplied, so setPixels stores the straight colors as computed.
        bitmap.isPremultiplied = false
        bitmap.setPixels(pixels, 0, PAGE, 0, 0, PAGE, height)
        return bitmap
    }

    /**
     * Rounded division clamped to 255, e.g. c = 64 and a = 128 give (16320 + 64) / 128 = 128.
     */
    private fun unpremultiply(c: Int, a: Int): Int = min(255, (c * 255 + a / 2) / a)

    // -------- XNB reading --------

    class Page(val width: Int, val height: Int, val rgba: ByteArray)

    /**
     * bounds is x, y, width and height within pages[page]. cropping is written out as is and
     * kerning rounded.
     */
    class Glyph(val code: Int, val page: Int, val bounds: IntArray, val cropping: IntArray, val kerning: FloatArray)

    class Font(val spacing: Float, val lineSpacing: Int, val pages: List<Page>, val glyphs: List<Glyph>)

    /** Reads a ReLogic DynamicSpriteFont XNB with format version 5. Compressed files are rejected. */
    fun read(data: ByteArray): Font {
        // Bytes 3 and 6 to 9 are not checked; reading starts at offset 10.
        require(data.size > 10 && data[0] == 'X'.code.toByte() && data[1] == 'N'.code.toByte() && data[2] == 'B'.code.toByte()) { "not an XNB file" }
        require(data[4].toInt() == 5) { "XNB version ${data[4]} (expected 5)" }
        val flags = data[5].toInt() and 0xFF
        // Either of the top two flag bits marks a compressed body, which this reader cannot parse.
        require((flags and 0xC0) == 0) { "compressed XNB; decompress it first (e.g. with xnbcli)" }

        val r = Reader(data, 10)
        val typeCount = r.readVarInt()
        // Each type reader entry is a name followed by a version number; only the first name is
        // checked.
        val typeNames = List(typeCount) { r.text().also { r.readInt32() /* version */ } }
        require(typeNames.firstOrNull()?.contains("DynamicSpriteFontReader") == true) { "not a ReLogic DynamicSpriteFont" }
        r.readVarInt() // skipped header values
        r.readVarInt()

        val spacing = r.readFloat32()
        val lineSpacing = r.readInt32()
        r.readChar() // default character, not used

        val pages = mutableListOf<Page>()
        val glyphs = mutableListOf<Glyph>()
        val seen = HashSet<Int>()
        // Each page is a texture followed by four lists (bounds, cropping, characters, kerning),
        // where entry i of each belongs to the same glyph.
        repeat(r.count()) { pageIndex ->
            r.readVarInt() // the texture's type reader
            val format = r.readInt32() // a SurfaceFormat: Color=0, Dxt1=4, Dxt3=5, Dxt5=6, others unsupported
            val width = r.readInt32()
            val height = r.readInt32()
            val mips = r.readInt32()
            require(width in 1..8192 && height in 1..8192) { "bad texture size ${width}x$height" }
            // Only the top mip level is kept. The others are read past so the position lands on
            // the lists that follow.
            val mipData = r.take(r.readInt32())
            repeat(mips - 1) { r.take(r.readInt32()) } // lower mipmaps, skipped
            pages += Page(width, height, decode(mipData, width, height, format))

            r.readVarInt() // the Rectangle list of the glyph bounds
            val bounds = List(r.count()) { intArrayOf(r.readInt32(), r.readInt32(), r.readInt32(), r.readInt32()) }
            r.readVarInt() // the Rectangle list of the glyph cropping
            val cropping = List(r.count()) { intArrayOf(r.readInt32(), r.readInt32(), r.readInt32(), r.readInt32()) }
            r.readVarInt() // the list of the glyph characters
            val chars = List(r.count()) { r.readChar() }
            r.readVarInt() // the list of the glyph kerning
            val kerning = List(r.count()) { floatArrayOf(r.readFloat32(), r.readFloat32(), r.readFloat32()) }

            // Lists of different lengths are cut to the shortest, since a character without
            // bounds, cropping or kerning ends the page.
            for (i in chars.indices) {
                val code = chars[i]
                if (i >= bounds.size || i >= cropping.size || i >= kerning.size) break
                // seen spans all pages, so the first page holding a character wins; codes from
                // 0xFFFF up are dropped too.
                if (code <= 0 || code >= 0xFFFF || !seen.add(code)) continue // the null character and duplicates
                val b = bounds[i]
                // Bounds must lie inside this page's texture, which lets drawPage index its pixels
                // without further checks. A glyph rejected here still leaves its code in seen.
                if (b[0] < 0 || b[1] < 0 || b[2] < 0 || b[3] < 0 || b[0] + b[2] > width || b[1] + b[3] > height) continue
                glyphs += Glyph(code, pageIndex, bounds[i], cropping[i], kerning[i])
            }
        }
        // Throws when no page or no usable glyph was found.
        require(pages.isNotEmpty() && glyphs.isNotEmpty()) { "font without glyphs" }
        return Font(spacing, lineSpacing, pages, glyphs)
    }

    /** Decodes a mipmap level to RGBA: Color (0), DXT1 (4), DXT3 (5) or DXT5 (6). */
    private fun decode(data: ByteArray, width: Int, height: Int, format: Int): ByteArray = when (format) {
        0 -> { // Color: RGBA
            // Color data is already four bytes per pixel; any trailing bytes are cut off.
            require(data.size >= width * height * 4) { "truncated texture" }
            data.copyOf(width * height * 4)
        }
        4, 5, 6 -> decodeDxt(data, width, height, format) // 4=Dxt1, 5=Dxt3, 6=Dxt5
        else -> throw IllegalArgumentException("texture format $format not supported")
    }

    private fun decodeDxt(data: ByteArray, width: Int, height: Int, format: Int): ByteArray {
        // DXT1 blocks hold only 8 bytes of color, while DXT3 and DXT5 put 8 bytes of alpha before
        // the same color block.
        val blockSize = if (format == 4) 8 else 16
        // Blocks cover 4x4 texels, rounded up, so a width of 10 needs 3 blocks.
        val blocksX = (width + 3) / 4
        val blocksY = (height + 3) / 4
        require(data.size >= blocksX * blocksY * blockSize) { "truncated texture" }
        val rgba = ByteArray(width * height * 4)
        // Palette of four entries, refilled for every block.
        val colors = Array(4) { IntArray(4) } // r, g, b
        val alphas = IntArray(16)

        for (by in 0 until blocksY) for (bx in 0 until blocksX) {
            val base = (by * blocksX + bx) * blockSize
            // The color part is always the last 8 bytes of a block.
            val color = base + blockSize - 8
            val c0 = readUInt16(data, color)
            val c1 = readUInt16(data, color + 2)
            fun rgb(c: Int, out: IntArray) {
                // Expands 5- and 6-bit channels to 8 bits by repeating their top bits: 31 becomes
                // 255 and 16 becomes 132.
                val r = (c shr 11) and 0x1F; val g = (c shr 5) and 0x3F; val b = c and 0x1F
                out[0] = (r shl 3) or (r shr 2)
                out[1] = (g shl 2) or (g shr 4)
                out[2] = (b shl 3) or (b shr 2)
            }
            rgb(c0, colors[0]); rgb(c1, colors[1])
            val punch = format == 4 && c0 <= c1 // DXT1 three-color mode with a transparent index
            for (ch in 0..2) {
                if (punch) {
                    // In three-color mode, entry 2 is the midpoint and entry 3 is black, which the
                    // alpha step makes transparent.
                    colors[2][ch] = (colors[0][ch] + colors[1][ch]) / 2
                    colors[3][ch] = 0
                } else {
                    // Entries 2 and 3 lie one and two thirds of the way from color 0 to color 1,
                    // e.g. 255 and 0 give 170 and 85.
                    colors[2][ch] = (2 * colors[0][ch] + colors[1][ch]) / 3
                    colors[3][ch] = (colors[0][ch] + 2 * colors[1][ch]) / 3
                }
            }

            // Sixteen 2-bit indices, texel 0 in the lowest bits, read row by row.
            val bits = readUInt32(data, color + 4)
            // alpha per format: DXT1 from the color indices, DXT3 and DXT5 from the 8 bytes before the color block
            when (format) {
                4 -> for (i in 0 until 16) alphas[i] = if (punch && ((bits ushr (2 * i)) and 3L) == 3L) 0 else 255
                5 -> for (i in 0 until 16) { // DXT3: explicit 4 bits per texel
                    // Two texels per byte, with the even texel in the low nibble; multiplying by
                    // 0x11 maps 15 to 255.
                    val nibble = (data[base + i / 2].toInt() ushr ((i % 2) * 4)) and 0xF
                    alphas[i] = nibble * 0x11
                }
                else -> { // interpolated DXT5 alphas
                    val a0 = data[base].toInt() and 0xFF
                    val a1 = data[base + 1].toInt() and 0xFF
                    val alphaTable = IntArray(8)
                    alphaTable[0] = a0; alphaTable[1] = a1
                    // With a0 > a1 there are six interpolated steps, otherwise four plus fixed 0
                    // and 255. For a0 = 255 and a1 = 0, entry 2 is 1530 / 7 = 218.
                    if (a0 > a1) for (i in 1..6) alphaTable[1 + i] = ((7 - i) * a0 + i * a1) / 7
                    else {
                        for (i in 1..4) alphaTable[1 + i] = ((5 - i) * a0 + i * a1) / 5
                        alphaTable[6] = 0; alphaTable[7] = 255
                    }
                    var alphaBits = 0L
                    // Six bytes hold sixteen 3-bit indices, assembled little-endian into one Long.
                    for (i in 0 until 6) alphaBits = alphaBits or ((data[base + 2 + i].toLong() and 0xFF) shl (8 * i))
                    for (i in 0 until 16) alphas[i] = alphaTable[((alphaBits ushr (3 * i)) and 7).toInt()]
                }
            }

            for (i in 0 until 16) {
                val x = bx * 4 + (i % 4)
                val y = by * 4 + (i / 4)
                // Blocks on the right or bottom edge may reach past the image; those texels are
                // dropped.
                if (x >= width || y >= height) continue
                val index = ((bits ushr (2 * i)) and 3).toInt()
                val out = (y * width + x) * 4
                rgba[out] = colors[index][0].toByte()
                rgba[out + 1] = colors[index][1].toByte()
                rgba[out + 2] = colors[index][2].toByte()
                rgba[out + 3] = alphas[i].toByte()
            }
        }
        return rgba
    }

    /**
     * Little-endian reads, as the DXT blocks store them.
     */
    private fun readUInt16(d: ByteArray, i: Int) = (d[i].toInt() and 0xFF) or ((d[i + 1].toInt() and 0xFF) shl 8)
    private fun readUInt32(d: ByteArray, i: Int): Long = readUInt16(d, i).toLong() or (readUInt16(d, i + 2).toLong() shl 16)

    /** Low-level reading of XNB values; string lengths and type indexes use .NET's 7-bit encoding. */
    private class Reader(private val data: ByteArray, var pos: Int) {
        // Shares data with the reader. Absolute getInt calls leave the buffer's own position
        // untouched, so pos is the only cursor.
        private val buffer: ByteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

        fun take(n: Int): ByteArray {
            // Rejects negative lengths as well as reads past the end.
            require(n >= 0 && pos + n <= data.size) { "truncated XNB" }
            return data.copyOfRange(pos, pos + n).also { pos += n }
        }

        fun readUInt8(): Int {
            require(pos < data.size) { "truncated XNB" }
            return data[pos++].toInt() and 0xFF
        }

        fun readInt32(): Int {
            require(pos + 4 <= data.size) { "truncated XNB" }
            return buffer.getInt(pos).also { pos += 4 }
        }

        fun readFloat32(): Float = Float.fromBits(readInt32())

        // Seven bits per byte, lowest group first, with the high bit set on all but the last, e.g.
        // bytes 0x96 0x01 give 22 + 128 = 150.
        fun readVarInt(): Int {
            var result = 0
            var shift = 0
            while (true) {
                val byte = readUInt8()
                result = result or ((byte and 0x7F) shl shift)
                shift += 7
                if (byte and 0x80 == 0) return result
                // Gives up after five bytes, the most a 32-bit value needs.
                require(shift < 35) { "bad XNB length" }
            }
        }

        // Length-prefixed UTF-8 string.
        fun text(): String = String(take(readVarInt()), Charsets.UTF_8)

        /** A UTF-8 character: the first byte reveals the size. */
        fun readChar(): Int {
            require(pos < data.size) { "truncated XNB" }
            val lead = data[pos].toInt() and 0xFF
            // The lead byte decides the length, e.g. 0xC3 starts a two-byte character.
            val size = when {
                lead < 0x80 -> 1
                lead < 0xE0 -> 2
                lead < 0xF0 -> 3
                else -> 4
            }
            // Decodes just those bytes and returns the first code point, so a character outside
            // the 16-bit range comes back as one value.
            return String(take(size), Charsets.UTF_8).codePointAt(0)
        }

        // List lengths are plain 32-bit counts, not 7-bit ones. Negative counts or counts above
        // 65536 are rejected before any list is built.
        fun count(): Int = readInt32().also { require(it in 0..65536) { "bad XNB list size" } }
    }
}
