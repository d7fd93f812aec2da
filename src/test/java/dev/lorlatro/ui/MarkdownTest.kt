/*
 * Checks parseMarkdown and parseInlines by comparing each whole parsed tree with an expected one,
 * so any extra, missing or merged node fails. It also checks that imageBlocks picks images out of
 * parsed blocks, which URLs isGitHubRepositoryUrl accepts, and which fields
 * SourceManuscriptAdapter.fromProject fills on a project card.
 */
package dev.lorlatro.ui

import dev.lorlatro.mods.ModManifest
import dev.lorlatro.mods.ModSources
import dev.lorlatro.mods.PackLink
import dev.lorlatro.ui.MdInline.Bold
import dev.lorlatro.ui.MdInline.Italic
import dev.lorlatro.ui.MdInline.Link
import dev.lorlatro.ui.MdInline.Picture
import dev.lorlatro.ui.MdInline.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Regras do parser de markdown das páginas de pacote e do link de repositório dos projetos. */
class MarkdownTest {
    /**
     * Wraps inlines in a Paragraph so the expected trees stay short.
     */
    private fun para(vararg inlines: MdInline) = MdBlock.Paragraph(inlines.toList())

    @Test
    fun blocks() {
        // The closing "##" is dropped from the heading, and the two text lines join with a space
        // into one paragraph. The "---" after the quote becomes a Rule rather than quote text.
        // Stars inside the fence stay literal, and "####" is expected as level 3.
        val md = """
            # Title ##
            Some text
            continued.

            > quoted **bold**
            ---
            ```
            a * b * c
            ```
            #### deep
        """.trimIndent()
        assertEquals(
            listOf(
                MdBlock.Heading(1, listOf(Text("Title"))),
                para(Text("Some text continued.")),
                MdBlock.Quote(listOf(para(Text("quoted "), Bold(listOf(Text("bold")))))),
                MdBlock.Rule,
                MdBlock.Code("a * b * c"),
                MdBlock.Heading(3, listOf(Text("deep"))),
            ),
            parseMarkdown(md),
        )
    }

    @Test
    fun inlineStyles() {
        // Bold may hold italic, and a code span keeps its stars. Underscores, a spaced lone star
        // and the escaped "\*" (a backslash before a star) all stay plain text.
        assertEquals(
            listOf(
                Text("a "), Bold(listOf(Text("bold "), Italic(listOf(Text("it"))), Text(" end"))),
                Text(" "), MdInline.Code("*x*"), Text(" "), Link("https://e.com", listOf(Text("site"))),
                Text(" snake_case 2 * 3 *open"),
            ),
            parseInlines("a **bold *it* end** `*x*` [site](https://e.com) snake_case 2 * 3 \\*open"),
        )
    }

    @Test
    fun images() {
        // "=50%x120" gives a width of 50 percent and a height of 120 units. An inline image's src
        // gains "img:", and "[i:757]" becomes a "sprite:" picture whose alt is its own bracket
        // text.
        val blocks = parseMarkdown("![Shot](img/a.png =50%x120)\n\nSee ![i](x.png) and [i:757].")
        assertEquals(
            listOf(
                MdBlock.Image("img/a.png", "Shot", ImageLength(50f, percent = true), ImageLength(120f)),
                para(Text("See "), Picture("img:x.png", "i"), Text(" and "), Picture("sprite:i:757", "[i:757]"), Text(".")),
            ),
            blocks,
        )
        // Only the block-level image is returned, not the inline pictures.
        assertEquals(listOf("img/a.png"), imageBlocks(blocks).map { it.src })
    }

    @Test
    fun taskAndNestedLists() {
        val md = "- [x] done\n- [ ] todo\n  - nested\n3. three\n4. four"
        assertEquals(
            listOf(
                MdBlock.ListBlock(
                    ordered = false, start = 1,
                    items = listOf(
                        ListItem(true, listOf(para(Text("done")))),
                        ListItem(
                            false,
                            listOf(
                                para(Text("todo")),
                                MdBlock.ListBlock(false, 1, listOf(ListItem(null, listOf(para(Text("nested")))))),
                            ),
                        ),
                    ),
                ),
                MdBlock.ListBlock(
                    true, 3,
                    listOf(ListItem(null, listOf(para(Text("three")))), ListItem(null, listOf(para(Text("four"))))),
                ),
            ),
            parseMarkdown(md),
        )
    }

    @Test
    fun repositoryLink() {
        // Only https URLs of the exact form owner/repo are accepted; a trailing slash and dots in
        // the name are allowed.
        assertTrue(isGitHubRepositoryUrl("https://github.com/owner/repo"))
        assertTrue(isGitHubRepositoryUrl("https://github.com/owner/my.repo/"))
        assertFalse(isGitHubRepositoryUrl("http://github.com/owner/repo"))
        assertFalse(isGitHubRepositoryUrl("https://github.com/owner"))
        assertFalse(isGitHubRepositoryUrl("https://github.com/owner/repo/issues"))

        // The card takes the manifest's GitHub link even when malformed; a tap then reports it.
        val project = ModSources.Project(
            key = "sword", name = "", error = "broken",
            manifest = ModManifest(links = listOf(PackLink("Site", "https://e.com"), PackLink("Code", "github.com/owner"))),
        )
        // The blank name falls back to "Unknown", the key becomes the id, and the "Site" link is
        // not taken as the repository.
        val card = SourceManuscriptAdapter.fromProject(project, "en", "Unknown")
        assertEquals(listOf("Unknown", "sword", "local", "broken", "github.com/owner"),
            listOf(card.name, card.id, card.location, card.error, card.repository))
    }
}
