/*
 * Checks the pure planning functions in ServerModSync, which reconcile the mods a server asks for
 * (HostMod entries) with the local library and the store listing. plan returns what to download,
 * enable, disable and report as missing; sessionSpecs turns the host list plus the chosen textures
 * and fonts into ordered "uid=entry" strings. The helpers derive uid, id, name and entry file from
 * one number, so cases differ only in version, type or blVersion.
 */
package dev.lorlatro.game

import dev.lorlatro.mods.ModManifest
import dev.lorlatro.mods.RemoteDownload
import dev.lorlatro.mods.RemoteMod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerModSyncTest {
    /**
     * Zero-pads n to twelve digits, so each number gives a distinct, well-formed uid; for example,
     * 3 ends in 000000000003.
     */
    private fun uid(n: Int) = "00000000-0000-4000-8000-%012d".format(n)
    private fun host(n: Int, version: String = "1.0") = ServerSync.HostMod(uid(n), "mod$n", "Mod $n", version)
    private fun pack(n: Int, version: String = "1.0", type: String = "mod", blVersion: Int = 2) =
        ModManifest(uid = uid(n), id = "mod$n", name = "Mod $n", version = version, type = type, blVersion = blVersion, entry = "m$n.js")
    /**
     * A store listing for the same uid, with its own version and a download location.
     */
    private fun shop(n: Int, version: String) = RemoteMod(uid(n), version, RemoteDownload("https://store.invalid/$n.bl"))

    @Test
    fun downloadsWhatIsAbsentOrOtherVersion() {
        // Mod 1 is not installed and the store sells 1.0. Mod 2 is installed at 1.0, while the
        // host asks for 2.0 and the store has 2.0. Both are downloaded, in host-list order.
        val plan = ServerModSync.plan(listOf(host(1), host(2, "2.0")), listOf(pack(2, "1.0")), listOf(shop(1, "1.0"), shop(2, "2.0")), emptySet())
        assertEquals(listOf(uid(1), uid(2)), plan.download.map { it.first.uid })
        assertTrue(plan.enable.isEmpty() && plan.missing.isEmpty())
    }

    @Test
    fun enablesOnlyExactCopiesNotYetEnabled() {
        // Both mods are installed at the asked 1.0. uid 2 is already enabled, so only uid 1 is
        // planned for enabling.
        val plan = ServerModSync.plan(listOf(host(1), host(2)), listOf(pack(1), pack(2)), emptyList(), setOf(uid(2)))
        assertEquals(listOf(uid(1)), plan.enable.map { it.uid })
        assertTrue(plan.download.isEmpty())
    }

    @Test
    fun disablesOnlyEnabledCurrentModsTheServerDoesNotAsk() {
        val installed = listOf(pack(1), pack(2), pack(3, type = "texture"), pack(4, blVersion = 1), pack(5))
        // uid 2 is enabled but not asked for, so it is disabled. uid 3 (a texture) and uid 4
        // (blVersion 1) stay enabled, and uid 5 was never enabled.
        val plan = ServerModSync.plan(listOf(host(1)), installed, emptyList(), setOf(uid(1), uid(2), uid(3), uid(4)))
        assertEquals(listOf(uid(2)), plan.disable.map { it.uid })
    }

    @Test
    fun reportsWhatCannotBeObtained() {
        val plan = ServerModSync.plan(
            listOf(host(1, ""), host(2, "3.0"), host(3)),
            listOf(pack(2, "1.0")), listOf(shop(2, "2.0")), emptySet(),
        )
        // Three ways to be missing: the host gave an empty version; the asked 3.0 matches neither
        // the installed 1.0 nor the store's 2.0; the mod is in neither the library nor the store.
        assertEquals(
            listOf("Mod 1 (o servidor não informou a versão)", "Mod 2 v3.0 (você tem a 1.0; a loja tem a 2.0)", "Mod 3 v1.0"),
            plan.missing,
        )
    }

    @Test
    fun rejectsARepeatedUid() {
        assertThrows(IllegalArgumentException::class.java) {
            // uid 1 appears twice in the host list.
            ServerModSync.plan(listOf(host(1), host(2), host(1)), emptyList(), emptyList(), emptySet())
        }
    }

    @Test
    fun sessionSpecsKeepModOrderThenTexturesThenFonts() {
        val installed = listOf(pack(1), pack(2), pack(3, type = "font"), pack(4, type = "texture"), pack(5))
        // Mods keep host order (2 before 1). Textures are kept only if installed as textures: 5 is
        // a mod and 9 is absent, so both drop. Fonts come last, and both use @ markers instead of
        // an entry file.
        val specs = ServerModSync.sessionSpecs(listOf(host(2), host(1)), installed, textures = listOf(uid(4), uid(5), uid(9)), fonts = listOf(uid(3)))
        assertEquals(listOf("${uid(2)}=m2.js", "${uid(1)}=m1.js", "${uid(4)}=@texture", "${uid(3)}=@font"), specs)
    }

    @Test
    fun sessionSpecsFailForAMissingOrOtherVersionMod() {
        val missing = assertThrows(IllegalStateException::class.java) {
            ServerModSync.sessionSpecs(listOf(host(1)), listOf(pack(2)), emptyList())
        }
        // A host mod absent from the library raises IllegalStateException whose message gives the
        // mod's name and version.
        assertEquals("Mod 1 v1.0 não ficou instalado", missing.message)
        assertThrows(IllegalArgumentException::class.java) {
            // A copy installed at a different version is rejected with IllegalArgumentException
            // instead.
            ServerModSync.sessionSpecs(listOf(host(1, "2.0")), listOf(pack(1, "1.0")), emptyList())
        }
    }
}
