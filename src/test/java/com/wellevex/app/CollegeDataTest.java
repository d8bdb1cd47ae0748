/*
 * Checks the college and degree data read through CollegeData. Colleges are grouped by district,
 * with districts and names within each district sorted, while the plain list keeps file order.
 * Search covers name, city and district, and a blank or null query returns everything. Degrees are
 * found by short name. The expected counts assume five colleges spread over three districts.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollegeDataTest {

    /**
     * Every call is given the Robolectric application context, so the data comes from the app's
     * bundled files.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void groupsByDistrictSortedByDistrictThenName() {
        Map<String, List<CollegeData.College>> g = CollegeData.groupByDistrict(app);
        // The keys are copied into a list in iteration order, so the map itself must iterate
        // districts in sorted order.
        assertEquals(Arrays.asList("अजमेर", "जयपुर", "जोधपुर"), new ArrayList<>(g.keySet()));
        List<CollegeData.College> jaipur = g.get("जयपुर");
        // Within a district, colleges are sorted by name, not kept in file order.
        assertEquals(Arrays.asList("कॉमर्स कॉलेज", "महारानी कॉलेज", "राजस्थान कॉलेज"),
                Arrays.asList(jaipur.get(0).name, jaipur.get(1).name, jaipur.get(2).name));
        assertEquals("raj-college-jaipur", CollegeData.getColleges(app).get(0).id);   // file order kept
    }

    @Test
    public void searchesNameCityAndDistrictAndFindsDegreesByShortName() {
        // A blank or null query applies no filter and returns all five; the query is trimmed, so
        // padded text still matches the district.
        assertEquals(5, CollegeData.search(app, "  ").size());
        assertEquals(5, CollegeData.search(app, null).size());
        assertEquals(3, CollegeData.search(app, " जयपुर ").size());
        assertEquals(1, CollegeData.search(app, "महारानी").size());
        // A district absent from the data gives an empty list, not null.
        assertEquals(0, CollegeData.search(app, "उदयपुर").size());
        // Short-name lookup matches regardless of case, so the lower-case form finds the degree
        // shown elsewhere as B.Sc.; a name not in the data gives null.
        assertEquals("bsc", CollegeData.findDegree(app, "b.sc.").id);
        assertNull(CollegeData.findDegree(app, "BCA"));
        // The second degree's first semester lists two subjects.
        assertEquals(2, CollegeData.getDegrees(app).get(1).semesters.get(0).subjects.size());
        assertEquals(1, CollegeData.getDegrees(app).get(1).semesters.get(0).n);   // no "n": position
    }
}
