/*
 * Covers three browse screens and two rule classes. SchoolActivity drills from board to class to
 * subject to a PDF list and opens PdfDetailActivity, and SchoolOrganizer.build places files into
 * that board tree by their names. SearchActivity groups SearchIndex results under header rows and
 * opens each kind of result, and CoursesActivity drills down to VideoLibraryActivity. The screens
 * are driven by item clicks on the single GridView or ListView, with Lib idling the looper or
 * waiting for data to load.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** School drill-down, search and courses, and the school tree and search grouping rules. */
@RunWith(RobolectricTestRunner.class)
public class SchoolSearchCoursesTest {

    /**
     * Depth-first search that returns the first view of the given type, including the root itself.
     * Unlike QuizUi.all it ignores visibility, and it returns null when nothing matches.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * Each level is looked up fresh with this helper after every tap rather than kept across taps.
     */
    private static AdapterView<?> shown(Activity a, Class<? extends AdapterView<?>> type) {
        return find(a.getWindow().getDecorView(), type);
    }

    private static List<String> nodeTitles(AdapterView<?> v) {
        List<String> out = new ArrayList<>();
        // Adapter items must be SchoolOrganizer.Node instances, or the cast fails.
        for (int i = 0; i < v.getAdapter().getCount(); i++) out.add(((SchoolOrganizer.Node) v.getAdapter().getItem(i)).title);
        return out;
    }

    private static void tap(AdapterView<?> v, int pos) {
        // Clicks by position, passing no row view and using the position as the id, then idles so
        // the next level is drawn before the checks.
        v.performItemClick(null, pos, pos);
        Lib.idle();
    }

    @Test public void schoolBoardClassSubjectPdfListDetail() {
        SchoolActivity a = Robolectric.buildActivity(SchoolActivity.class).setup().get();
        // The root level lists the boards. RBSE at index 0 leads to its classes, where index 9 is
        // class 10.
        assertEquals("[RBSE बोर्ड, CBSE बोर्ड, विशेष परीक्षा]", nodeTitles(shown(a, GridView.class)).toString());
        tap(shown(a, GridView.class), 0);
        assertEquals("कक्षा 10", nodeTitles(shown(a, GridView.class)).get(9));
        tap(shown(a, GridView.class), 9);
        List<String> subjects = nodeTitles(shown(a, GridView.class));
        // Class 10 lists 12 subjects, with maths at index 2 and mock tests and board exams at 10
        // and 11. Maths shows the subtitle "1 PDF".
        assertEquals(Arrays.asList("गणित", "मॉक टेस्ट", "बोर्ड परीक्षा"),
                Arrays.asList(subjects.get(2), subjects.get(10), subjects.get(11)));
        assertEquals("1 PDF", ((SchoolOrganizer.Node) shown(a, GridView.class).getAdapter().getItem(2)).subtitle());

        tap(shown(a, GridView.class), 0);   // हिंदी: nothing yet
        assertEquals("इस विषय के PDFs तैयार हो रहे हैं 🙏", ShadowToast.getTextOfLatestToast());
        // Maths opens a ListView of its PDFs. Tapping the first one starts PdfDetailActivity with
        // the file key and SCHOOL_CATEGORY.
        tap(shown(a, GridView.class), 2);
        ListView pdfs = (ListView) shown(a, ListView.class);
        assertEquals("कक्षा 9-10 गणित नोट्स", ((CatalogStore.ExamItem) pdfs.getAdapter().getItem(0)).title);
        tap(pdfs, 0);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfDetailActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("school-9-10-maths", it.getStringExtra("key"));
        assertEquals(SchoolActivity.SCHOOL_CATEGORY, it.getStringExtra("category"));

        // Back returns from the PDF list to the 12 subjects of class 10.
        a.onBackPressed();
        Lib.idle();
        assertEquals(12, shown(a, GridView.class).getAdapter().getCount());
    }

    @Test public void schoolTreePlacesEachFileByItsName() {
        List<CatalogStore.ExamItem> items = new ArrayList<>();
        // Placement depends only on the file names. Each item uses its name as both key and title,
        // with a made-up link and fixed numbers.
        for (String n : new String[]{"CBSE-olympiad-class10", "navodaya-entry", "x-pyq-school", "pyq-school-2023",
                "school-class6-8-ai", "school-class6-8-paint", "school-class10-mock-b", "school-class11-12-economics",
                "upboard-class12-paper"})
            items.add(new CatalogStore.ExamItem(n, n, "https://pdfs.example/" + n + ".pdf", 1, 0));
        List<SchoolOrganizer.Node> roots = SchoolOrganizer.build(items);
        // The "upboard" file adds a UP board root before the special exams, which the default
        // catalog's screen in the first test did not show.
        assertEquals("[RBSE बोर्ड, CBSE बोर्ड, UP बोर्ड, विशेष परीक्षा]", titles(roots).toString());
        // An olympiad file naming class 10 under CBSE lands in class 10's board-exam subject.
        assertEquals("CBSE-olympiad-class10", at(roots, "CBSE बोर्ड", "कक्षा 10", "कक्षा 10 (बोर्ड परीक्षा)").pdfs.get(0).key);
        // Files with no board go under special exams, split into Navodaya, PYQ and "अन्य".
        // x-pyq-school ends up in "अन्य" even though it contains "pyq".
        assertEquals("[Navodaya, PYQ, अन्य]", titles(at(roots, "विशेष परीक्षा").children).toString());
        assertEquals("x-pyq-school", at(roots, "विशेष परीक्षा", "अन्य").pdfs.get(0).key);
        // The "6-8" range puts the AI file into every class of the range, checked here for classes
        // 6 and 8 and by the class 7 subtitle below.
        for (String cls : new String[]{"कक्षा 6", "कक्षा 8"}) {
            SchoolOrganizer.Node ai = at(roots, "RBSE बोर्ड", cls, "कंप्यूटर / AI");
            assertEquals(1, ai.pdfs.size());   // "ai" only as a whole word, not inside "paint"
            assertEquals("school-class6-8-ai", ai.pdfs.get(0).key);
        }
        // "mock" maps the file to class 10's mock test subject. The board-less 11-12 economics
        // file appears under Commerce in RBSE class 12 and under Arts in CBSE class 11, so one
        // file can feed several boards, classes and streams.
        assertEquals(1, at(roots, "CBSE बोर्ड", "कक्षा 10", "मॉक टेस्ट").pdfs.size());
        assertEquals(1, at(roots, "RBSE बोर्ड", "कक्षा 12", "\uD83D\uDCB0 Commerce", "अर्थशास्त्र").pdfs.size());
        assertEquals(1, at(roots, "CBSE बोर्ड", "कक्षा 11", "\uD83C\uDFA8 Arts", "अर्थशास्त्र").pdfs.size());
        assertEquals("1 PDF", at(roots, "UP बोर्ड", "कक्षा 12").subtitle());
        assertEquals("1 PDF", at(roots, "RBSE बोर्ड", "कक्षा 7").subtitle());   // "paint" matches no subject
    }

    private static List<String> titles(List<SchoolOrganizer.Node> nodes) {
        List<String> out = new ArrayList<>();
        for (SchoolOrganizer.Node n : nodes) out.add(n.title);
        return out;
    }

    /**
     * Walks the tree one level per path title. When titles repeat at a level the last match wins,
     * and a missing title fails with that title as the message.
     */
    private static SchoolOrganizer.Node at(List<SchoolOrganizer.Node> nodes, String... path) {
        SchoolOrganizer.Node n = null;
        for (String p : path) {
            n = null;
            for (SchoolOrganizer.Node c : nodes) if (c.title.equals(p)) n = c;
            assertNotNull(p, n);
            nodes = n.children;
        }
        return n;
    }

    /**
     * Result rows mix String group headers with SearchIndex.Result entries, and headers are kept
     * as plain text.
     */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            out.add(o instanceof String ? (String) o : ((SearchIndex.Result) o).title);
        }
        return out;
    }

    @Test public void searchGroupsResultsAndOpensEachKind() {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText box = find(a.getWindow().getDecorView(), EditText.class);
        ListView list = (ListView) shown(a, ListView.class);
        box.setText("गांधी");
        // The first query waits until rows appear. Later queries only idle the looper before
        // reading the list.
        Lib.await(() -> list.getAdapter().getCount() > 0);
        // Each group is a header row followed by its results, so 4 rows hold 2 results, matching
        // the "2 नतीजे" count line.
        assertEquals("[🎥 वीडियो, गांधी युग और चंपारण सत्याग्रह, 📚 टॉपिक, 📚 इतिहास › गांधी युग]", rows(list).toString());
        assertTrue(Lib.texts(a.getWindow().getDecorView()).contains("2 नतीजे"));
        // Row 1 is the video, which opens its YouTube URL. Row 3 is the topic, which opens the
        // video library filtered by the "course|subject|topic" path.
        tap(list, 1);
        assertEquals("https://www.youtube.com/watch?v=vidGandhi04", shadowOf(a).getNextStartedActivity().getDataString());
        tap(list, 3);
        Intent topic = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoLibraryActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("BA/कॉलेज|इतिहास|गांधी युग", topic.getStringExtra(VideoLibraryActivity.EXTRA_TOPIC_FILTER));

        box.setText("CGL");
        Lib.idle();
        // The PDF group comes before the exam group. Tapping a PDF sends its key, pages, link and
        // category to PdfDetailActivity, and the exam row at index 4 opens ExamSelectActivity.
        assertEquals("[📄 PDFs, SSC CGL सम्पूर्ण नोट्स, SSC CGL PYQ 2023, 🎯 परीक्षाएँ, 📝 एसएससी CGL]", rows(list).toString());
        tap(list, 1);
        Intent pdf = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfDetailActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("ssc-cgl-notes", pdf.getStringExtra("key"));
        assertEquals(120, pdf.getIntExtra("pages", 0));
        assertEquals("https://pdfs.example/ssc-cgl-notes.pdf", pdf.getStringExtra("link"));
        assertEquals("एसएससी (SSC)", pdf.getStringExtra("category"));
        tap(list, 4);
        assertEquals(ExamSelectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        box.setText("zzzz");
        Lib.idle();
        assertTrue(Lib.texts(a.getWindow().getDecorView()).contains("कोई नतीजा नहीं मिला"));
    }

    @Test public void searchIndexKeepsGroupOrderAndCapsEachGroup() {
        SearchIndex idx = new SearchIndex();
        // Searching before load returns an empty list rather than failing, and a blank query after
        // load returns nothing either.
        assertTrue(idx.search("गणित").isEmpty());   // not loaded yet
        idx.load(Lib.app());
        assertTrue(idx.search("  ").isEmpty());
        // Groups come in the order PDF, video, exam, topic. Each result's group must not come
        // earlier in that order than the group of the result before it.
        List<String> order = Arrays.asList(SearchIndex.TYPE_PDF, SearchIndex.TYPE_VIDEO, SearchIndex.TYPE_EXAM, SearchIndex.TYPE_TOPIC);
        List<SearchIndex.Result> r = idx.search("गणित");
        for (int i = 1; i < r.size(); i++)
            assertTrue(order.indexOf(r.get(i - 1).type) <= order.indexOf(r.get(i).type));
        assertEquals(SearchIndex.TYPE_PDF, r.get(0).type);
        assertEquals(SearchIndex.TYPE_TOPIC, r.get(r.size() - 1).type);
        assertTrue(r.stream().anyMatch(x -> x.type.equals(SearchIndex.TYPE_VIDEO)));
        assertTrue(r.stream().anyMatch(x -> x.title.equals("गणित शॉर्ट ट्रिक्स")));   // the store's e-books too
        // Every topic title contains "›", so this query overfills the topic group and shows the
        // cap of 40.
        assertEquals(40, idx.search("›").size());   // every topic matches; 40 at most per group
    }

    @Test public void coursesDrillDownToTheVideoLibrary() {
        CoursesActivity a = Robolectric.buildActivity(CoursesActivity.class).setup().get();
        ListView list = (ListView) shown(a, ListView.class);
        // The top level holds 9 courses with SSC at index 2. Each tap moves one level down inside
        // the same ListView.
        assertEquals("SSC", list.getAdapter().getItem(2));
        assertEquals(9, list.getAdapter().getCount());
        tap(list, 2);
        assertEquals("[गणित, रीजनिंग, सामान्य ज्ञान, हिंदी, अंग्रेज़ी]", items(list).toString());
        tap(list, 0);
        assertEquals("[अंकगणित, बीजगणित, ज्यामिति]", items(list).toString());
        // The header text shows the path taken so far.
        assertTrue(Lib.texts(a.getWindow().getDecorView()).contains("SSC › गणित"));
        tap(list, 0);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoLibraryActivity.class.getName(), it.getComponent().getClassName());
        // The last level opens VideoLibraryActivity with the "course|subject|topic" filter.
        assertEquals("SSC|गणित|अंकगणित", it.getStringExtra(VideoLibraryActivity.EXTRA_TOPIC_FILTER));
        // Starting the library leaves the topic level in place, so the first back returns to SSC's
        // five subjects. Two more backs reach the top level and then finish the activity.
        a.onBackPressed();
        assertEquals(5, list.getAdapter().getCount());
        a.onBackPressed();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * Collects the raw adapter items. On this screen they are strings, so they print as their
     * titles.
     */
    private static List<Object> items(ListView l) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) out.add(l.getAdapter().getItem(i));
        return out;
    }
}
