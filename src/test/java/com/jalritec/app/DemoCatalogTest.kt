/*
 * Checks the demo catalog read from the app's assets and the helpers that format and parse money
 * amounts in cents.
 */
package com.jalritec.app

import androidx.test.core.app.ApplicationProvider
import android.app.Application
import com.jalritec.app.data.DemoCatalog
import com.jalritec.app.domain.cents
import com.jalritec.app.domain.money
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoCatalogTest {
    private val demo = DemoCatalog(ApplicationProvider.getApplicationContext<Application>().assets)

    @Test
    fun searchFindsShippedProductsWithMarkedUpPriceAndAtlasId() {
        // Search ignores case, and exactly one product matches.
        val milk = demo.search("LECHE").single()
        assertEquals("Leche entera", milk.name)
        assertEquals(9345L, milk.estimated) // 8900 plus 5 %, rounded to the cent
        assertEquals(-4L, milk.id) // atlas index 3
        val all = demo.search("")
        // An empty query returns every product, already sorted by name.
        assertEquals(all.map { it.name }.sorted(), all.map { it.name })
        assertTrue(demo.search("zzz").isEmpty())
        assertEquals(200, demo.loadAtlas().width)
    }

    @Test
    fun moneyFormatsAndParsesCents() {
        assertEquals("RD$ 200.00", money(20000))
        // Surrounding spaces are trimmed, and a comma works as the decimal separator.
        assertEquals(20050L, cents(" 200,50 "))
        assertEquals(20000L, cents("200"))
        // Input with more than two decimals is refused with null.
        assertNull(cents("200.505"))
        assertNull(cents("abc"))
    }
}
