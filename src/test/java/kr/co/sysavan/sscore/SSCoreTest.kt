/*
 * Checks that SSCore takes cmsId, storeAppId and ssVariant from the manifest metadata at startup,
 * and that a later explicit initialize replaces all three.
 */
package kr.co.sysavan.sscore

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SSCoreTest {
    @Test
    fun startupInitializerReadsMetaDataThenArgumentsWin() {
        // androidx.startup ran SSCore.AndroidXStartUpInitializer from the manifest.
        assertEquals("sample_android_googlemarket", SSCore.cmsId)
        assertEquals("kr.co.sysavan.sscore", SSCore.storeAppId)
        assertEquals("phone", SSCore.ssVariant)

        // The named arguments overwrite the values read from metadata; the latest call wins.
        SSCore.initialize(SSShared.appctx, cmsId = "other_cms", storeAppId = "store.id", ssVariant = "tv")
        assertEquals(listOf("other_cms", "store.id", "tv"), listOf(SSCore.cmsId, SSCore.storeAppId, SSCore.ssVariant))
    }
}
