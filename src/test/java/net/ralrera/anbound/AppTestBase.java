package net.ralrera.anbound;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.ralrera.anbound.auxiliary.Constants;
import net.ralrera.anbound.model.Topic;
import net.ralrera.portal.NewsPortal;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Runs the app under Robolectric against the portal stand-in, started once on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static NewsPortal portal;

    @Before
    public void pointAppAtPortal() throws Exception {
        if (portal == null) {
            portal = new NewsPortal(0);
        }
        System.setProperty(Constants.PORTAL_PROPERTY, portal.base());
        System.setProperty("net.ralrera.anbound.storage", portal.base());
        // A reader who granted the phone-state permission at the first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, as the device would between frames, until done holds. */
    protected static void until(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Long-presses the row at position and picks the context menu's item at index. */
    protected static void contextMenu(ListView list, int position, int index) {
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The ids of the list's rows, once no "loading" row (id 0) is left. */
    protected static List<Long> rows(ListView list) throws InterruptedException {
        until(() -> list.getCount() > 0 && ids(list).indexOf(0L) < 0);
        return ids(list);
    }

    protected static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(((Topic) list.getItemAtPosition(i)).getId());
        }
        return ids;
    }
}
