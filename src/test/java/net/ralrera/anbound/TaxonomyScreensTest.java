/*
 * Drives both term screens end to end. A drawer item on the latest-topics screen opens the term
 * list, whose rows are read back, refreshed and tapped to open that term's topic list. openTerms
 * does this shared walk and returns the topic list's row ids. Each test picks the menu item, the
 * expected labels and the row to tap.
 */
package net.ralrera.anbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ralrera.anbound.auxiliary.Cache;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TaxonomyScreensTest extends AppTestBase {

    /** Opens the drawer item from the latest topics, lists its terms and taps the one at tap. */
    private List<Long> openTerms(int menuItem, List<String> expected, int tap) throws Exception {
        RalreraViewer viewer = start(RalreraViewer.class, new Intent());
        ((NavigationView) viewer.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(menuItem, 0);
        HotTagViewer terms = start(HotTagViewer.class, shadowOf(viewer).getNextStartedActivity());
        ListView list = terms.findViewById(R.id.ListViewTags);
        // Rows arrive asynchronously, so the list is polled until it holds as many rows as
        // expected.
        until(() -> list.getCount() == expected.size());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        assertEquals(expected, shown);
        // After refresh the list must settle at the same count again before a row is tapped.
        terms.refresh();
        list.layout(0, 0, 320, 470);
        until(() -> list.getCount() == expected.size());

        // The tap passes the row's own id, as a real click would.
        list.performItemClick(null, tap, list.getItemIdAtPosition(tap));
        TagViewer tagged = start(TagViewer.class, shadowOf(terms).getNextStartedActivity());
        return rows((ListView) tagged.findViewById(R.id.ListViewArticles));
    }

    @Test
    public void hotTagsByCountOpenTheirTopicsAndStayCached() throws Exception {
        // Labels read name(count), highest count first; tapping weather(4) yields its four topics.
        // The terms must stay readable from the hot_tags cache for six hours (21600000 ms).
        assertEquals(Arrays.asList(107L, 105L, 104L, 102L), openTerms(R.id.menu_hot_tag,
                Arrays.asList("weather(4)", "ferries(3)", "markets(3)"), 0));
        assertNotNull(new Cache(RuntimeEnvironment.getApplication())
                .readSerializable("hot_tags", 21600000));
    }

    @Test
    public void columnAuthorsShowDescriptionsAndOpenTheirTopics() throws Exception {
        // Author rows show each author's description instead of a label; the second author is the
        // one tapped.
        assertEquals(Arrays.asList(107L, 106L, 105L, 102L), openTerms(R.id.menu_column_author,
                Arrays.asList("Mara Lind writes on the harbour and its trade.",
                        "Oskar Berg covers science and the weather."), 1));
    }
}
