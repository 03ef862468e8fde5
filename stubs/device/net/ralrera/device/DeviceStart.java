/*
 * Stand-in for a device (there is none here; Robolectric is the app's host). It starts the news
 * portal stand-in on a free local port, points the app at it and launches the manifest's launcher
 * activity under Robolectric with native graphics, as a device would. It waits for the first page,
 * prints the screen's title and the list's rows, and writes the screen to target/screen.png.
 * Run: mvn test -Dtest=DeviceStart
 */
package net.ralrera.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import net.ralrera.anbound.R;
import net.ralrera.anbound.auxiliary.Constants;
import net.ralrera.anbound.model.Topic;
import net.ralrera.portal.NewsPortal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceStart {

    @Test
    public void start() throws Exception {
        NewsPortal portal = new NewsPortal(0);
        System.out.println("News portal listening on " + portal.base());
        System.setProperty(Constants.PORTAL_PROPERTY, portal.base());
        System.setProperty("net.ralrera.anbound.storage", portal.base());

        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        ListView list = activity.findViewById(R.id.ListViewArticles);
        long deadline = System.currentTimeMillis() + 30000;
        while (!loaded(list) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        System.out.println("Screen: " + activity.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            Topic topic = (Topic) list.getItemAtPosition(i);
            System.out.println("  " + topic.getId() + "  " + topic.getTitle());
        }

        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
        portal.stop();
    }

    /** The first page is in once the list has rows and no "loading" row (id 0). */
    private static boolean loaded(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((Topic) list.getItemAtPosition(i)).getId() == 0) {
                return false;
            }
        }
        return list.getCount() > 0;
    }
}
