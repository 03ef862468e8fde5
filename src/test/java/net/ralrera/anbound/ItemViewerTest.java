/*
 * Exercises the article screen ItemViewer: opening a topic from the list or by URL, rendering it
 * into the WebView template with comments pushed in through a setComments script, posting
 * comments, sharing, link and image handling, and the page's JavaScript bridge. open waits for
 * that setComments script, after which content and comments are both in. drawer fires navigation
 * menu items directly, and comment fills and submits the comment dialog. call reaches bridge
 * methods by reflection, since the test holds the bridge only as an Object.
 */
package net.ralrera.anbound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Method;

import net.ralrera.anbound.auxiliary.Cache;
import net.ralrera.anbound.auxiliary.PostCommentDialog;
import net.ralrera.anbound.model.database.TopicDbHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ItemViewerTest extends AppTestBase {
    /**
     * Image URL served by the portal; its hashCode names the cache entries checked below.
     */
    private static final String HARBOUR = "http://www.ralrera.net/wp-content/uploads/harbour.png";

    private ItemViewer item;
    private ShadowWebView web;

    private void open(long id) throws Exception {
        // The topic is picked by the id at the end of the archives URL.
        item = start(ItemViewer.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.newsportal.example/archives/" + id)));
        web = shadowOf((WebView) item.findViewById(R.id.WebItemTextContent));
        // The setComments call is loaded as a javascript: URL, so waiting for it covers both the
        // page and its comments.
        until(() -> web.getLastLoadedUrl() != null && web.getLastLoadedUrl().startsWith("javascript:setComments("));
    }

    private void drawer(int menuItem) {
        ((NavigationView) item.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(menuItem, 0);
    }

    private PostCommentDialog comment(String author, String content) {
        // Returns the dialog so a caller can inspect it after the submit.
        drawer(R.id.menu_comment);
        PostCommentDialog dialog = (PostCommentDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.post_comment_author)).setText(author);
        ((EditText) dialog.findViewById(R.id.post_comment_content)).setText(content);
        ((Button) dialog.findViewById(R.id.post_comment_submit)).performClick();
        return dialog;
    }

    /**
     * Matches by name only and invokes the first public method found in getMethods order, so
     * argument types must fit that method exactly.
     */
    private Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void tappedTopicShowsInTheTemplateWithCommentsAndIsStored() throws Exception {
        RalreraViewer viewer = start(RalreraViewer.class, new Intent());
        ListView list = viewer.findViewById(R.id.ListViewArticles);
        rows(list);
        // Position 4, the fifth row, holds topic 104, since the list runs newest first.
        list.performItemClick(null, 4, 104);
        until(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        // Starts the viewer with the exact intent the list fired.
        item = start(ItemViewer.class, shadowOf(viewer).getNextStartedActivity());
        web = shadowOf((WebView) item.findViewById(R.id.WebItemTextContent));
        until(() -> web.getLastLoadedUrl() != null);

        assertEquals("Ferries halted by high winds", item.getTitle().toString());
        String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<h2>Ferries halted by high winds</h2>"));
        // Default view settings: 18px grey text on black.
        assertTrue(page.contains("font-size: 18px; color: #B4B4B4; background-color: #000000;"));
        // Archive links in the content stay as anchors in the rendered page.
        assertTrue(page.contains("<a href=\"http://www.ralrera.net/archives/102\">Storm expected over the weekend</a>"));
        assertTrue(web.getLastLoadedUrl().contains("Stuck on the island again."));
        TopicDbHelper db = new TopicDbHelper(item);
        // Opening a topic stores it for offline reading.
        assertTrue(db.exists(104));
        db.close();
    }

    @Test
    public void commentWithoutAuthorPostsAsAnonymousAndReloads() throws Exception {
        open(107);
        // An empty author with some content is posted under the name Anonymous.
        comment("", "Buses ran late today");
        assertEquals(text(R.string.CONTEXT_POST_COMMENT_START), ShadowToast.getTextOfLatestToast());
        // The reload pushes comments again through setComments, so the new text showing up means
        // both the post and the reload have finished.
        until(() -> web.getLastLoadedUrl().contains("Buses ran late today"));
        assertEquals(text(R.string.CONTEXT_POST_COMMENT_SUCCESS), ShadowToast.getTextOfLatestToast());
        // The closing tag's slash arrives escaped, as the comment HTML sits inside a script string
        // in the URL.
        assertTrue(web.getLastLoadedUrl().contains("<b>Anonymous<\\/b>"));
    }

    @Test
    public void emptyCommentIsRefusedAndTheAuthorIsRemembered() throws Exception {
        open(106);
        // Empty content is refused with a toast, yet the typed author is kept for the next dialog.
        comment("Kim", "");
        assertEquals(text(R.string.CONTEXT_POST_COMMENT_EMPTY_CONTENT), ShadowToast.getTextOfLatestToast());
        drawer(R.id.menu_comment);
        PostCommentDialog again = (PostCommentDialog) ShadowDialog.getLatestDialog();
        assertEquals("Kim", again.author.getText().toString());
    }

    @Test
    public void shareSendsTheTitleAndReadableText() throws Exception {
        open(108);
        drawer(R.id.menu_share);
        // Sharing goes through a chooser, so the ACTION_SEND intent is carried as the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(item).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        // Text begins with the title and a CRLF, then the body as plain text with paragraphs on
        // lines of their own.
        assertTrue(shared.startsWith("Harbour fees to rise next year\r\n"));
        assertTrue(shared.contains("\nThe council voted for a five percent rise.\n"));
        // No tag markup remains, and neither of the two strings that the readable text must leave
        // out appears.
        assertFalse(shared.contains("<") || shared.contains("tracker") || shared.contains("draft note"));
    }

    @Test
    public void imageLinkOpensTheImageViewerAndArchiveLinkAnItem() throws Exception {
        open(101);
        WebView view = item.findViewById(R.id.WebItemTextContent);
        // An archives link opens another ItemViewer instead of loading in place; an image URL
        // opens ImageViewer.
        web.getWebViewClient().shouldOverrideUrlLoading(view, "http://www.ralrera.net/archives/102");
        assertEquals(ItemViewer.class.getName(), shadowOf(item).getNextStartedActivity().getComponent().getClassName());
        web.getWebViewClient().shouldOverrideUrlLoading(view, HARBOUR);
        Intent image = shadowOf(item).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), image.getComponent().getClassName());

        // ImageViewer shows the image inline as a data URI and caches it under image_ plus the
        // URL's hashCode.
        ImageViewer viewer = start(ImageViewer.class, image);
        ShadowWebView imageWeb = shadowOf((WebView) viewer.findViewById(R.id.WebItemTextContent));
        until(() -> imageWeb.getLastLoadDataWithBaseURL() != null);
        assertTrue(imageWeb.getLastLoadDataWithBaseURL().data.contains("<img src=\"data:image/png;base64,iVBORw0KGgo"));
        assertTrue(new Cache(viewer).exist("image_" + HARBOUR.hashCode()));
    }

    @Test
    public void inlineImagesAreAnsweredFromThePortal() throws Exception {
        open(101);
        // The page's request for the image is answered by the app with the portal's bytes,
        // compared with the resource file, and cached under image_load_ plus the URL hash.
        WebResourceResponse response = web.getWebViewClient()
                .shouldInterceptRequest((WebView) item.findViewById(R.id.WebItemTextContent), HARBOUR);
        assertEquals("image/png", response.getMimeType());
        byte[] expected = getClass().getClassLoader().getResourceAsStream("portal/uploads/harbour.png").readAllBytes();
        assertArrayEquals(expected, response.getData().readAllBytes());
        assertTrue(new Cache(item).exist("image_load_" + HARBOUR.hashCode()));
    }

    @Test
    public void pageScriptsToastKeepValuesAndOpenTheCommentDialog() throws Exception {
        open(105);
        // The bridge is registered under the name android, which the page scripts use.
        Object android = web.getJavascriptInterface("android");
        call(android, "showToast", "Hello from the page");
        assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast());
        // save then load returns the stored value for the same key.
        call(android, "save", "font", "large");
        assertEquals("large", call(android, "load", "font"));
        // postComment from the page opens the same dialog as the drawer item.
        call(android, "postComment");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PostCommentDialog);
    }
}
