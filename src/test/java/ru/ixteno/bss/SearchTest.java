/*
 * Tests the Search form and the SermonsSearch results screen. The results helper starts
 * SermonsSearch with the same SearchText and SearchOption extras the form sends, and count reads
 * the "(n)" label. Most tests search the two sermons loaded by App.withSermons. The paging and
 * copy tests use manyResults, one sermon with 130 matching paragraphs. The "dubl" default
 * preference, set from the form's box or directly, adds matches to the count.
 */
package ru.ixteno.bss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchFormOpensTheResultsWithTextAndKind() {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        ((EditText) search.findViewById(R.id.SearchText)).setText("faith");
        // The S3 option is sent as kind 2, as the SearchOption check below shows.
        search.findViewById(R.id.S3).performClick();
        ((CheckBox) search.findViewById(R.id.DoubleBox)).performClick();
        // The box writes "dubl" to the default preferences as soon as it is clicked, before the
        // search starts.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(search).getBoolean("dubl", false));
        search.findViewById(R.id.StartSearch).performClick();
        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals(SermonsSearch.class.getName(), results.getComponent().getClassName());
        assertEquals("faith", results.getStringExtra("SearchText"));
        assertEquals(2, results.getIntExtra("SearchOption", -1));
    }

    @Test
    public void resultsShowCountAndHighlightAndATapOpensTheSermonAtThatParagraph() throws Exception {
        App.withSermons();
        SermonsSearch results = results("faith", 0).get();
        assertEquals("(2)", ((TextView) results.findViewById(R.id.ResultCount)).getText().toString());
        ListView lv = results.findViewById(R.id.lvMainS);
        // Child 1 is the second result, paragraph 3 of 58-0309, and its match is marked with one
        // color span.
        Spanned text = (Spanned) ((TextView) lv.getChildAt(1).findViewById(R.id.sermonsParS)).getText();
        assertEquals("Without", text.toString().substring(0, 7));
        assertEquals(1, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
        shadowOf(lv).performItemClick(1);
        Intent open = shadowOf(results).getNextStartedActivity();
        assertEquals(SermonsActivity.class.getName(), open.getComponent().getClassName());
        // Ide carries the paragraph id, "3", so the sermon opens at that paragraph.
        assertEquals("58-0309 3 The Faith Of Abraham",
                open.getStringExtra("Date") + " " + open.getStringExtra("Ide") + " " + open.getStringExtra("Name"));
    }

    @Test
    public void eachKindOfSearchAndTheDuplicatesBoxFindTheirParagraphs() throws Exception {
        App.withSermons();
        // Each kind gets a text whose count on the two loaded sermons is known: 2, 1, 2 and 1 for
        // kinds 0 to 3.
        assertEquals("(2)", count(results("fai", 0)));
        assertEquals("(1)", count(results("faith is the", 1)));
        assertEquals("(2)", count(results("faith", 2)));
        assertEquals("(1)", count(results("aith is", 3)));
        // A parenthesis inside the text still gives the same single match as "faith is the".
        assertEquals("(1)", count(results("faith (is", 1)));
        // commit writes the preference synchronously, before the next results screen reads it;
        // with it on, "faith" finds 3 instead of 2.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("dubl", true).commit();
        assertEquals("(3)", count(results("faith", 0)));
        assertEquals("(3)", count(results("faith", 3)));
    }

    @Test
    public void anEmptySearchFindsNothingAndGoesBackToTheForm() throws Exception {
        App.withSermons();
        for (int kind = 0; kind < 2; kind++) {
            // An empty text is tried for kinds 0 and 1.
            SermonsSearch results = results("", kind).get();
            // The toast text is compared exactly as shown.
            assertEquals("Nothing found0", ShadowToast.getTextOfLatestToast());
            assertEquals(Search.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void pagesShowFiftyResultsEachAlsoAfterComingBack() throws Exception {
        manyResults();
        ActivityController<SermonsSearch> controller = results("faith", 0);
        SermonsSearch results = controller.get();
        // 130 results at 50 a page give pages starting at 1, 51 and 101, with 50, 50 and 30 rows;
        // Next is hidden on the last page and Prev on the first.
        assertPage(results, 1, 50, View.VISIBLE, View.INVISIBLE);
        results.findViewById(R.id.SearchNext).performClick();
        assertPage(results, 51, 50, View.VISIBLE, View.VISIBLE);
        // As DB notes, SermonsSearch closes the database in onPause; after resuming, Next must
        // reopen it and still go on to the third page.
        controller.pause().resume();
        results.findViewById(R.id.SearchNext).performClick();
        assertPage(results, 101, 30, View.INVISIBLE, View.VISIBLE);
        results.findViewById(R.id.SearchPrev).performClick();
        assertPage(results, 51, 50, View.VISIBLE, View.VISIBLE);
    }

    @Test
    public void aLongPressCopiesThePressedParagraph() throws Exception {
        manyResults();
        SermonsSearch results = results("faith", 0).get();
        ListView lv = results.findViewById(R.id.lvMainS);
        // Child 2 is the third result, paragraph 3; the copy is its id, its text and the sermon
        // name in parentheses.
        lv.getChildAt(2).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) results.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("3 paragraph 3 about faith  (Many Results)", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** 130 paragraphs that match "faith", in one sermon. */
    private static void manyResults() throws Exception {
        App.start();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Values.basepath + "bss_main_ru.sqlite", null, 0);
        // mp3 "-" marks the sermon as having no audio.
        db.execSQL("insert into quotes (date, name, mp3) values ('60-0101', 'Many Results', '-')");
        for (int i = 1; i <= 130; i++) {
            // Ids run from 1 to 130 and every text contains "faith", so assertPage can check the
            // ids at each page's ends.
            db.execSQL("insert into paragraphs (date, id, text) values ('60-0101', ?, ?)", new Object[]{i, " paragraph " + i + " about faith"});
        }
        db.close();
    }

    private static ActivityController<SermonsSearch> results(String text, int kind) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SermonsSearch.class)
                .putExtra("SearchText", text).putExtra("SearchOption", kind);
        // setup runs the activity through create, start and resume, so the search has already run
        // when this returns.
        return Robolectric.buildActivity(SermonsSearch.class, intent).setup();
    }

    private static String count(ActivityController<SermonsSearch> results) {
        return ((TextView) results.get().findViewById(R.id.ResultCount)).getText().toString();
    }

    private static void assertPage(SermonsSearch results, int first, int size, int next, int prev) {
        // data holds the page's rows, and ide their paragraph ids as strings, in result order.
        assertEquals(size, results.data.size());
        assertEquals(String.valueOf(first), results.ide.get(0));
        assertEquals(String.valueOf(first + size - 1), results.ide.get(size - 1));
        assertEquals(next, results.findViewById(R.id.SearchNext).getVisibility());
        assertEquals(prev, results.findViewById(R.id.SearchPrev).getVisibility());
    }
}
