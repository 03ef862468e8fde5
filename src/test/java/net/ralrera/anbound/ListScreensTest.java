/*
 * Exercises the topic list screens against the portal: the latest-topics launcher screen with
 * paging, thumbnails and a hold after an empty page, the category and date filter, the context
 * menu that saves or removes topics, the saved-topics screen reading the local database, search
 * with its recent-query record, the navigation drawer, and the phone-state permission prompt.
 * Paging is driven by calling onScroll directly with first visible position, visible count and
 * total, and rows waits until the loading row with id 0 is gone. Saved state is read through a
 * TopicDbHelper that each check opens and closes.
 */
package net.ralrera.anbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;

import net.ralrera.anbound.auxiliary.FilterDialog;
import net.ralrera.anbound.auxiliary.EditPreferences;
import net.ralrera.anbound.loader.TopicLoader;
import net.ralrera.anbound.model.Topic;
import net.ralrera.anbound.model.database.TopicDbHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ListScreensTest extends AppTestBase {

    /**
     * Builds a fresh row view from the adapter instead of reading an on-screen child, so rows
     * outside the visible area can be checked too.
     */
    private static TextView title(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.ItemTitle);
    }

    /**
     * Opens and closes its own helper, so no database handle stays open between checks.
     */
    private static boolean saved(long id) {
        TopicDbHelper db = new TopicDbHelper(RuntimeEnvironment.getApplication());
        boolean exists = db.exists(id);
        db.close();
        return exists;
    }

    private static void drawer(RalreraActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void latestTopicsPageOnScrollingWithThumbnails() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app's launcher entry must be the latest-topics screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(RalreraViewer.class.getName(), launcher.getComponent().getClassName());
        RalreraViewer viewer = start(RalreraViewer.class, launcher);
        ListView list = viewer.findViewById(R.id.ListViewArticles);
        // First page: five topics, highest id first.
        assertEquals(Arrays.asList(108L, 107L, 106L, 105L, 104L), rows(list));
        assertEquals("Harbour fees to rise next year", title(list, 0).getText().toString());
        // Thumbnails are on by default and sit in the bottom compound drawable, index 3 of left,
        // top, right, bottom.
        assertNotNull(title(list, 0).getCompoundDrawables()[3]);

        // Showing rows 3 and 4 of 5 reaches the end: a loading row appears at position 5, and the
        // next page's three older topics then take its place.
        viewer.onScroll(list, 3, 2, 5);
        assertEquals(text(R.string.loading), title(list, 5).getText().toString());
        assertEquals(Arrays.asList(108L, 107L, 106L, 105L, 104L, 103L, 102L, 101L), rows(list));
    }

    @Test
    public void emptyPageHoldsFurtherLoadsForTheCoolDownButNotRefresh() throws Exception {
        RalreraViewer viewer = start(RalreraViewer.class, new Intent());
        ListView list = viewer.findViewById(R.id.ListViewArticles);
        rows(list);
        // The second page brings the list to 8 rows.
        viewer.onScroll(list, 3, 2, 5);
        assertEquals(8, rows(list).size());
        // Reaching the end again asks for a third page, which comes back empty.
        viewer.onScroll(list, 6, 2, 8);
        until(() -> !ids(list).contains(0L));
        // Right after that empty page, reaching the end starts no load, so the count stays at 8
        // with no loading row.
        viewer.onScroll(list, 6, 2, 8);
        assertEquals(8, list.getCount());

        // Refresh ignores the hold and reloads just the first five topics.
        drawer(viewer, R.id.menu_refresh);
        assertEquals(5, rows(list).size());
    }

    @Test
    public void filterKeepsCategoriesAndTheNextDayThenReloads() throws Exception {
        // A category filter left in preferences from an earlier screen.
        prefs().edit().putString("RalreraViewer.FilterCategory", "12").apply();
        RalreraViewer viewer = start(RalreraViewer.class, new Intent());
        ListView list = viewer.findViewById(R.id.ListViewArticles);
        rows(list);
        // Waits past the first load to show that no later filtered load replaces the list.
        Thread.sleep(300);
        assertEquals("a filter of an earlier screen is dropped", Arrays.asList(108L, 107L, 106L, 105L, 104L), rows(list));
        drawer(viewer, R.id.menu_filter);
        FilterDialog dialog = null;
        for (Object shown : ShadowDialog.getShownDialogs()) {
            dialog = shown instanceof FilterDialog ? (FilterDialog) shown : dialog;
        }
        ListView categories = dialog.findViewById(R.id.ListViewCategory);
        // The three categories load asynchronously.
        until(() -> categories.getCount() == 3);
        // Picking the third category stores its id, 13, not its position.
        categories.performItemClick(null, 2, categories.getItemIdAtPosition(2));
        ((DatePicker) dialog.findViewById(R.id.DatePickerDateBefore)).updateDate(2026, 10, 5);
        // Dismissing applies the filter; the picker's month counts from zero, and the stored bound
        // is the day after the picked one, written as year-month-day.
        dialog.dismiss();

        assertEquals("13", prefs().getString("RalreraViewer.FilterCategory", null));
        assertEquals("2026-11-06", prefs().getString("RalreraViewer.FilterDateBefore", null));
        // The list reloads with only the matching topics, 104 and 101.
        until(() -> ids(list).equals(Arrays.asList(104L, 101L)));
    }

    @Test
    public void contextMenuSavesATopicOrToastsItsFailure() throws Exception {
        RalreraViewer viewer = start(RalreraViewer.class, new Intent());
        ListView list = viewer.findViewById(R.id.ListViewArticles);
        rows(list);
        // Menu item index 1 saves the row's topic, here 108.
        contextMenu(list, 0, 1);
        until(() -> text(R.string.CONTEXT_MENU_ADD_SUCCESS).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(saved(108));

        Topic unknown = new Topic();
        unknown.setId(999);
        viewer.list.add(unknown);
        viewer.listItemAdapter.notifyDataSetChanged();
        contextMenu(list, 0, 1);
        until(() -> text(R.string.CONTEXT_MENU_ADD_FAILURE).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(saved(999));
    }

    @Test
    public void savedTopicsShowNewestFirstOpenOfflineAndRemove() throws Exception {
        // Loading 104 and then 102 saves both, in that order.
        new TopicLoader(RuntimeEnvironment.getApplication(), 104).getResult();
        new TopicLoader(RuntimeEnvironment.getApplication(), 102).getResult();
        RalreraViewer latest = start(RalreraViewer.class, new Intent());
        ListView latestList = latest.findViewById(R.id.ListViewArticles);
        rows(latestList);
        // The right compound drawable, index 2, marks saved topics: row 4 is 104, saved; row 3 is
        // 105, not saved.
        assertNotNull(title(latestList, 4).getCompoundDrawables()[2]);
        assertNull(title(latestList, 3).getCompoundDrawables()[2]);

        // Moves the portal address away from the running portal, so what follows must come from
        // local storage.
        System.setProperty(net.ralrera.anbound.auxiliary.Constants.PORTAL_PROPERTY, "http://127.0.0.1:9");
        RalreraLocalViewer local = start(RalreraLocalViewer.class, new Intent());
        ListView list = local.findViewById(R.id.ListViewArticles);
        // Newest save first: 102 was saved after 104.
        assertEquals(Arrays.asList(102L, 104L), rows(list));
        assertNotNull(title(list, 0).getCompoundDrawables()[2]);

        // Topic 104 opens and shows its stored title without the portal.
        list.performItemClick(list.getChildAt(1), 1, 104);
        until(() -> shadowOf(local).peekNextStartedActivity() != null);
        ItemViewer item = start(ItemViewer.class, shadowOf(local).getNextStartedActivity());
        until(() -> "Ferries halted by high winds".equals(item.getTitle().toString()));

        // On the saved screen, menu item 1 removes the topic: 102 leaves both the database and the
        // list.
        contextMenu(list, 0, 1);
        assertFalse(saved(102));
        assertEquals(Arrays.asList(104L), ids(list));
    }

    @Test
    public void savedTopicsPageOnScrollingToTheOldest() throws Exception {
        TopicDbHelper db = new TopicDbHelper(RuntimeEnvironment.getApplication());
        // Thirty-three saved topics, stored a few milliseconds apart so their save times differ.
        for (long id = 1; id <= 33; id++) {
            Topic topic = new Topic();
            topic.setId(id);
            topic.setTitle("Saved " + id);
            topic.setPublishDate(new Date());
            db.create(topic);
            Thread.sleep(2);
        }
        db.close();
        RalreraLocalViewer local = start(RalreraLocalViewer.class, new Intent());
        ListView list = local.findViewById(R.id.ListViewArticles);
        // The first load shows 30 topics; reaching the end loads the last three, down to id 1.
        assertEquals(30, rows(list).size());
        local.onScroll(list, 25, 5, 30);
        until(() -> ids(list).contains(1L));
        assertEquals(33, rows(list).size());
    }

    @Test
    public void searchKeepsTheQueryAndListsOnlyMatches() throws Exception {
        // The partial query matches topics 104 and 101.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ferr");
        SearchViewer viewer = start(SearchViewer.class, search);
        ListView list = viewer.findViewById(R.id.ListViewArticles);
        assertEquals(Arrays.asList(104L, 101L), rows(list));
        // Waits to show that no later, unfiltered load replaces the matches.
        Thread.sleep(300);
        assertEquals(Arrays.asList(104L, 101L), rows(list));

        Cursor recent = viewer.getContentResolver().query(Uri.parse(
                "content://net.ralrera.skyuptown.auxiliary.SearchSuggestionProvider/suggestions"),
                null, null, null, null);
        // The query was recorded as the newest recent suggestion.
        assertTrue(recent.moveToFirst());
        assertEquals("ferr", recent.getString(recent.getColumnIndex("query")));
    }

    @Test
    public void drawerOpensEachScreenAndRefreshReloads() throws Exception {
        RalreraViewer viewer = start(RalreraViewer.class, new Intent());
        ListView list = viewer.findViewById(R.id.ListViewArticles);
        rows(list);
        ShadowActivity shadow = shadowOf(viewer);
        drawer(viewer, R.id.menu_local);
        assertEquals(RalreraLocalViewer.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        drawer(viewer, R.id.menu_remote);
        assertEquals(RalreraViewer.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        drawer(viewer, R.id.menu_hot_tag);
        // Hot tags and column authors share HotTagViewer and are told apart by its STYLE extra.
        assertEquals("hot_tag", shadow.getNextStartedActivity().getStringExtra(HotTagViewer.STYLE));
        drawer(viewer, R.id.menu_column_author);
        assertEquals("column_author", shadow.getNextStartedActivity().getStringExtra(HotTagViewer.STYLE));
        drawer(viewer, R.id.menu_preferences);
        assertEquals(EditPreferences.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Search relies on the manifest naming SearchViewer as the app's default searchable
        // activity, which is what is checked here.
        drawer(viewer, R.id.menu_search);
        assertEquals(SearchViewer.class.getName(), viewer.getPackageManager().getApplicationInfo(viewer.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"));

        drawer(viewer, R.id.menu_refresh);
        // Refresh first clears the list down to a single loading row.
        assertEquals(Arrays.asList(0L), ids(list));
        assertEquals(5, rows(list).size());

        // A second-page load is started and then overtaken by Refresh; its result must not be
        // appended afterwards.
        viewer.onScroll(list, 3, 2, 5);
        drawer(viewer, R.id.menu_refresh);
        assertEquals(Arrays.asList(108L, 107L, 106L, 105L, 104L), rows(list));
        Thread.sleep(300); // the second page's load, begun before Refresh, has ended
        assertEquals(Arrays.asList(108L, 107L, 106L, 105L, 104L), rows(list));
    }

    @Test
    public void firstStartAsksForThePhonePermissionUntilDenied() {
        // Overrides the grant from the shared setup, so starting the screen asks for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        RalreraViewer viewer = start(RalreraViewer.class, new Intent());
        ShadowActivity.PermissionsRequest asked = shadowOf(viewer).getLastRequestedPermission();
        assertEquals(RalreraActivity.PREFERENCE_IDENTIFIER_REQUEST_CODE, asked.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);

        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // After a denial no further request is made in this screen, and a newly started screen
        // does not ask again.
        assertEquals(asked, shadowOf(viewer).getLastRequestedPermission());
        assertNull(shadowOf(start(RalreraViewer.class, new Intent())).getLastRequestedPermission());
    }
}
