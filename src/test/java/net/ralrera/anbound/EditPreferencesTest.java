/*
 * Drives the settings screen by calling a preference's click or change listener directly and
 * checking the toast, dialog, stored preferences or launched intent that follows. The screen is
 * started lazily by click and reused within a test. Covered are clearing the cache and saved
 * topics, clearing search history after a confirmation, the about dialog, resetting the view
 * settings, the mutually exclusive proxy and IP Direct switches, and the update check against the
 * version number the portal publishes.
 */
package net.ralrera.anbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.SearchRecentSuggestions;
import android.widget.TextView;

import net.ralrera.anbound.auxiliary.Cache;
import net.ralrera.anbound.auxiliary.EditPreferences;
import net.ralrera.anbound.loader.TopicLoader;
import net.ralrera.anbound.model.database.TopicDbHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EditPreferencesTest extends AppTestBase {
    /**
     * Null until the first click in a test; JUnit creates a new test object per test, so no screen
     * carries over.
     */
    private EditPreferences settings;

    @SuppressWarnings("deprecation")
    private Preference click(String key) {
        if (settings == null) {
            settings = start(EditPreferences.class, new Intent());
        }
        Preference preference = settings.findPreference(key);
        // Calls the listener itself instead of performing a click; a key without a click listener
        // would throw a NullPointerException here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return preference;
    }

    private AlertDialog updateDialog() throws Exception {
        // ProgressDialog extends AlertDialog, so the progress shown during the check is skipped
        // until the result dialog replaces it.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void clearCacheDropsSavedTopicsImagesAndCacheFiles() {
        // Loading topic 103 stores it in the saved-topic database, so the clear has a row to
        // delete.
        new TopicLoader(RuntimeEnvironment.getApplication(), 103).getResult();
        Cache cache = new Cache(RuntimeEnvironment.getApplication());
        // Two cache files with different name prefixes, to show the clear removes both kinds.
        cache.write("image_load_1", "data:image/png;base64,AA==");
        cache.write("categories", "x");
        click("preference_clear_cache");

        assertEquals(text(R.string.dialog_clear_cache_successful), ShadowToast.getTextOfLatestToast());
        TopicDbHelper db = new TopicDbHelper(settings);
        assertFalse(db.exists(103));
        db.close();
        assertFalse(cache.exist("image_load_1") || cache.exist("categories"));
    }

    @Test
    public void clearSearchHistoryAsksFirst() throws Exception {
        // Records one query under the suggestion provider's authority, so the history is not empty
        // beforehand.
        new SearchRecentSuggestions(RuntimeEnvironment.getApplication(),
                "net.ralrera.skyuptown.auxiliary.SearchSuggestionProvider", 1).saveRecentQuery("storm", null);
        click("preference_clear_search");
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.dialog_clear_search_sure), shadowOf(sure).getMessage().toString());
        // History is cleared only after this confirmation, and the success toast comes
        // asynchronously, hence the wait.
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        until(() -> text(R.string.dialog_clear_search_successful).equals(ShadowToast.getTextOfLatestToast()));
        Cursor recent = settings.getContentResolver().query(Uri.parse(
                "content://net.ralrera.skyuptown.auxiliary.SearchSuggestionProvider/suggestions"),
                null, null, null, null);
        assertEquals(0, recent.getCount());
    }

    @Test
    public void aboutShowsTheVersionAndResetDropsViewSettings() {
        click("preference_about");
        TextView version = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.about_version);
        assertEquals("Version 5.7.9", version.getText().toString());

        // The reset removes these keys instead of writing default values over them.
        prefs().edit().putString("content_font_size", "24px").putInt("content_font_color", 0xFFFFFF).apply();
        click("preference_reset_item_view");
        assertFalse(prefs().contains("content_font_size") || prefs().contains("content_font_color"));
    }

    @Test
    public void proxyAndIpDirectSwitchesExcludeEachOther() {
        settings = start(EditPreferences.class, new Intent());
        @SuppressWarnings("deprecation")
        CheckBoxPreference proxy = (CheckBoxPreference) settings.findPreference("preference_proxy_enable");
        @SuppressWarnings("deprecation")
        CheckBoxPreference ipDirect = (CheckBoxPreference) settings.findPreference("preference_ip_direct_enable");
        // With IP Direct on, enabling the proxy is accepted and switches IP Direct off; enabling
        // IP Direct then switches the proxy off.
        ipDirect.setChecked(true);
        assertTrue(proxy.getOnPreferenceChangeListener().onPreferenceChange(proxy, true));
        assertFalse(ipDirect.isChecked());
        ipDirect.getOnPreferenceChangeListener().onPreferenceChange(ipDirect, true);
        assertFalse(proxy.isChecked());
    }

    @Test
    public void updateCheckComparesThePublishedVersionWithThisOne() throws Exception {
        // 84 leads to an update offer and 83 below does not, so only a published number above the
        // app's own counts as newer.
        portal.version = 84;
        click("preference_check_update");
        AlertDialog update = updateDialog();
        assertEquals(text(R.string.dialog_update_available), shadowOf(update).getMessage().toString());
        // The available-update dialog leaves its neutral button without a label.
        assertEquals(0, update.getButton(DialogInterface.BUTTON_NEUTRAL).getText().length());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts a view of the apk address under the portal base.
        until(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent download = shadowOf(settings).getNextStartedActivity();
        assertEquals(Uri.parse(portal.base() + "/download/anbound.apk"), download.getData());

        portal.version = 83;
        // Forgets the first dialog, so updateDialog waits for the new result instead of returning
        // the old one.
        ShadowAlertDialog.reset();
        click("preference_check_update");
        assertEquals(text(R.string.dialog_no_update_available), shadowOf(updateDialog()).getMessage().toString());
    }
}
