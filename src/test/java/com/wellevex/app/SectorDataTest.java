/*
 * Checks how SectorData reads a bundled sector asset through Robolectric's application context:
 * the title and categories, detail keys in file order, PDFs and items counted per category, and
 * lookups of unknown ids. Loading an absent asset gives an empty result rather than failing.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SectorDataTest {

    /**
     * Each name is loaded as the asset sector_<name>.json, and SectorListActivityTest walks this
     * same list.
     */
    static final String[] SECTORS = {"teacher", "defence", "banking", "railway", "ssc", "police",
            "engineering", "upsc", "statepsc", "commerce", "medical", "cet", "career"};

    @Test
    public void readsDetailsInLabelOrderAndPdfsByCategory() {
        Context app = RuntimeEnvironment.getApplication();
        SectorData d = SectorData.load(app, "sector_cet.json");
        assertEquals("📝 CET", d.getSectorTitle());
        assertEquals(2, d.getCategories().size());
        SectorData.Item it = d.getItem("cet-graduate");
        // Comparing the key set as a list checks iteration order, so details must keep their
        // insertion order.
        assertEquals(Arrays.asList("योग्यता", "परीक्षा पैटर्न", "महत्वपूर्ण तिथियां"), new ArrayList<>(it.details.keySet()));
        assertEquals(2, d.getPdfCount("graduate"));
        assertEquals(0, d.getPdfCount("senior"));
        assertEquals(120, d.getPdfs("graduate").get(0).pages);
        assertEquals(1, d.getItemCount("senior"));
        assertTrue(d.getItems("").isEmpty());
        assertNull(d.getItem("nope"));

        // With no such asset, load still returns an object whose title is empty and whose category
        // list is empty.
        SectorData missing = SectorData.load(app, "sector_none.json");
        assertEquals("", missing.getSectorTitle());
        assertTrue(missing.getCategories().isEmpty());
    }
}
