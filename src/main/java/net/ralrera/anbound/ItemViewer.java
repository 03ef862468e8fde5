/*
 * Shows one topic in a WebView. onCreate takes the topic id from the last path segment of the
 * intent data, and refresh starts AsyncLoader. AsyncLoader fetches the topic off the main thread,
 * copies it into the shared field t, and then, on the main thread, configures the WebView, fills
 * in the page's style placeholders and loads the page. After the page is handed to the WebView,
 * AsyncCommentLoader fetches the comments and passes them to the page's setComments script
 * function. MyWebViewClient serves site upload images from ImageLoader and routes link taps to
 * other screens. JavaScriptInterface lets page scripts show toasts, keep per-topic values and open
 * the comment dialog, while posting runs through PostCommentDialog, OnSubmitListener and
 * AsyncPoster.
 */
package net.ralrera.anbound;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralrera.anbound.auxiliary.Cache;
import net.ralrera.anbound.auxiliary.PostCommentDialog;
import net.ralrera.anbound.auxiliary.WebFormatter;
import net.ralrera.anbound.loader.CommentListLoader;
import net.ralrera.anbound.loader.CommentLoader;
import net.ralrera.anbound.loader.ImageLoader;
import net.ralrera.anbound.loader.TopicLoader;
import net.ralrera.anbound.model.Comment;
import net.ralrera.anbound.model.CommentList;
import net.ralrera.anbound.model.Image;
import net.ralrera.anbound.model.Topic;

import org.apache.commons.lang3.StringEscapeUtils;

@SuppressWarnings("unchecked")
public class ItemViewer extends RalreraActivity {

    private WebView webView;
    /**
     * The comment being composed: postComment() creates a new one bound to the topic id each time
     * the dialog opens, and OnSubmitListener fills in its author and content.
     */
    Comment postComment;
    /**
     * The topic on screen; until AsyncLoader copies a loaded topic into it only its id is set, and
     * the background tasks, the share action and the script cache keys all read it.
     */
    protected Topic t;

    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before setContentView, because the base class inflates the drawer menu from
        // it there.
        menuResId = R.menu.item_viewer;
        setContentView(R.layout.webview);

        webView = findViewById(R.id.WebItemTextContent);
        // Keeping the screen on defaults to true when the preference has never been stored.
        webView.setKeepScreenOn(prefs.getBoolean("preference_keep_screen_on", true));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        t = new Topic();
        try {
            String id_str = getIntent().getDataString();

            if (id_str == null) {
                finish();
            }

            // Only the text after the last slash is parsed, so data ending in /archives/12345
            // gives id 12345; a non-numeric tail throws NumberFormatException, which the catch
            // below turns into finish().
            long id = Long.parseLong(id_str.substring(id_str.lastIndexOf("/") + 1));

            t.setId(id);
            refresh();
        } catch (Exception e) {
            Log.v("net.ralrera.skyuptown", e.toString());
            finish();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_comment:
                postComment();
                return true;

            case R.id.menu_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text is the title, a CRLF line break, the topic's view converted to
                // plain text, and a fixed suffix string.
                sendIntent.putExtra(Intent.EXTRA_TEXT, t.getTitle() + "\r\n" + WebFormatter.html2text(t.getView()) + getString(R.string.share_content_suffix));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title_prefix));
                sendIntent.setType("text/plain");
                // createChooser shows the app picker each time instead of using a default handler.
                startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_share)));
                return true;
        }
        // Items not handled here, such as refresh or preferences, go to the base class, which
        // closes the drawer before dispatching them.
        return super.onNavigationItemSelected(item);
    }

    private void postComment() {
        // A fresh Comment per dialog keeps an earlier author or text from carrying over to the
        // next post.
        postComment = new Comment(t.getId());
        new PostCommentDialog(this, new OnSubmitListener()).show();
    }

    @Override
    protected void refresh() {
        try {
            // Each call starts a new loader without cancelling earlier ones, and every loader
            // copies its result into the same t.
            new AsyncLoader(this).execute(t);
        } catch (Exception e) {
            Log.v("net.ralrera.skyuptown", e.toString());
        }
    }

    /**
     * Holds the context weakly, like the other helper classes here, so a pending callback does not
     * keep a finished activity alive.
     */
    private static class MyWebViewClient extends WebViewClient {
        WeakReference<Context> mContext;

        MyWebViewClient(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        @Nullable
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Context context = mContext.get();
            // Only upload URLs on the site's www or m host, with an optional lynn/ or skyuptown/
            // segment, are served through ImageLoader; any other request gets the default
            // handling.
            if (context != null && url != null && url.matches("https?://(www|m).ralrera.net/(lynn/|skyuptown/)?wp-content/uploads/.*")) {
                Image image = new ImageLoader(context, url, true).getResult();
                if (image != null) {
                    String srcUrl = image.getContent();
                    // The image content is read as a data URL: for data:image/png;base64,AAAA,
                    // group 1 is image/png and group 2 is the Base64 payload, which is decoded
                    // into the response body; content that does not match falls back to a normal
                    // request.
                    Matcher m = Pattern.compile("data:(.*);base64,(.*)").matcher(srcUrl);
                    if (m.matches()) {
                        String contentType = m.group(1);
                        String src = m.group(2);
                        return new WebResourceResponse(contentType, "UTF-8", new ByteArrayInputStream(Base64.decode(src, Base64.DEFAULT)));
                    }
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @Nullable
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = null;
            // request.getUrl exists only from Lollipop (API 21); below that the url stays null and
            // null is returned, which lets the WebView load the resource itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                url = request.getUrl().toString();
            }
            if (url == null) {
                return null;
            }

            return shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation") // for api < 21
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Context context = mContext.get();
            if (context != null) {
                // Order matters: article links open in another ItemViewer, other wp-content links
                // (uploads included) open ImageViewer, and any other URL goes to whatever app
                // handles ACTION_VIEW.
                if (url.matches("https?://(www|m).ralrera.net/archives/.*")) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, ItemViewer.class));
                } else if (url.matches("https?://(www|m).ralrera.net/(lynn/|skyuptown/)?wp-content/.*")) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, ImageViewer.class));
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                }
                // Returning true stops the WebView from navigating itself; once the activity is
                // gone, false lets it load the URL in place.
                return true;
            }
            return false;
        }
    }

    private static class AsyncCommentLoader extends AsyncTask<Topic, Integer, CommentList> {
        WeakReference<Context> mContext;

        AsyncCommentLoader(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        protected CommentList doInBackground(Topic... ts) {
            Context context = mContext.get();
            if (context != null) {
                // Only the first Topic passed to execute is used.
                return new CommentListLoader(context, ts[0].getId()).getResult();
            }
            return null;
        }

        @Override
        protected void onPostExecute(CommentList cl) {
            Context context = mContext.get();
            if (context != null) {
                ItemViewer itemViewer = (ItemViewer) context;
                if (cl != null) {
                    // escapeEcmaScript escapes quotes, backslashes and line breaks so the comment
                    // HTML stays one single-quoted JavaScript string; a null list leaves the page
                    // as it is.
                    itemViewer.webView.loadUrl("javascript:setComments('" + StringEscapeUtils.escapeEcmaScript(cl.getView()) + "')");
                }
            }
        }
    }

    private static class JavaScriptInterface {
        WeakReference<Context> mContext;

        JavaScriptInterface(Context context) {
            mContext = new WeakReference<>(context);
        }

        @JavascriptInterface
        public void showToast(String content) {
            Context context = mContext.get();
            if (context != null) {
                Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void save(String name, String value) {
            Context context = mContext.get();
            if (context != null) {
                ItemViewer itemViewer = (ItemViewer) context;
                // Keys are scoped by topic id, so a value saved as x on topic 12345 is stored
                // under post_variable_12345_x and is not visible from other topics.
                new Cache(context).write("post_variable_" + itemViewer.t.getId() + "_" + name, value);
            }
        }

        @JavascriptInterface
        public String load(String name) {
            Context context = mContext.get();
            if (context != null) {
                ItemViewer itemViewer = (ItemViewer) context;
                return new Cache(context).read("post_variable_" + itemViewer.t.getId() + "_" + name);
            }
            // The script receives null when the activity is gone.
            return null;
        }

        @JavascriptInterface
        public void postComment() {
            Context context = mContext.get();
            if (context != null) {
                ((ItemViewer) context).postComment();
            }
        }
    }

    private static class AsyncLoader extends AsyncTask<Topic, Integer, Topic> {
        WeakReference<Context> mContext;

        AsyncLoader(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        protected Topic doInBackground(Topic... topics) {
            Context context = mContext.get();
            if (context != null) {
                try {
                    // The Topic passed in is the activity's own t, so copying the loaded fields
                    // into it makes them visible to the activity and to later tasks.
                    Topic t = topics[0];
                    Topic result = new TopicLoader(context, t.getId()).getResult();
                    // A topic that could not be loaded keeps its id, so Refresh can try again.
                    if (!result.isValid()) {
                        return null;
                    }
                    t.copy(result);
                    return t;
                } catch (Exception e) {
                    Log.v("net.ralrera.skyuptown", e.toString());
                    // Any exception while loading is logged and handled like a failed load.
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            Context context = mContext.get();
            if (context != null) {
                ItemViewer itemViewer = (ItemViewer) context;
                // The loading text stays as the title until onPostExecute replaces it with the
                // topic title; after a failure it is left in place.
                itemViewer.setTitle(context.getString(R.string.loading));
            }
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("SetJavaScriptEnabled")
        @Override
        protected void onPostExecute(Topic t) {
            Context context = mContext.get();
            if (context != null) {
                ItemViewer itemViewer = (ItemViewer) context;
                if (t != null) {
                    itemViewer.setTitle(t.getTitle());

                    // Settings, client and script bridge are applied again on each successful
                    // load; JavaScript must be enabled for both the page scripts and the later
                    // setComments call.
                    itemViewer.webView.getSettings().setBuiltInZoomControls(false);
                    itemViewer.webView.setWebViewClient(new MyWebViewClient(context));
                    itemViewer.webView.getSettings().setJavaScriptEnabled(true);
                    itemViewer.webView.getSettings().setUseWideViewPort(false);
                    itemViewer.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
                    itemViewer.webView.addJavascriptInterface(new JavaScriptInterface(context), "android");
                    SharedPreferences prefs = itemViewer.prefs;
                    // Colors are stored as ints, and masking with 0xFFFFFF drops the alpha byte
                    // before formatting: the default 0xB4B4B4 becomes #B4B4B4, a background of 0
                    // becomes #000000, and 0xFF112233 becomes #112233.
                    int fontColor = prefs.getInt("content_font_color", 0xB4B4B4);
                    int backgroundColor = prefs.getInt("content_background_color", 0);
                    // The topic's view is an HTML template whose FONT_SIZE, FONT_COLOR and
                    // BACKGROUND_COLOR tokens are replaced as plain text, with the font size
                    // defaulting to 18px; t's own view is left unchanged.
                    String content = t.getView()
                            .replace("FONT_SIZE", prefs.getString("content_font_size", "18px"))
                            .replace("FONT_COLOR", String.format("#%06X", (0xFFFFFF & fontColor)))
                            .replace("BACKGROUND_COLOR", String.format("#%06X", (0xFFFFFF & backgroundColor)));
                    // The asset base URL makes relative references in the page resolve to files in
                    // the app's assets folder.
                    itemViewer.webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);

                    // Comments are requested only after a successful topic load and arrive
                    // asynchronously through AsyncCommentLoader.
                    new AsyncCommentLoader(context).execute(t);
                } else {
                    Toast.makeText(context, context.getString(R.string.CONTEXT_MENU_ADD_FAILURE), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * An inner class rather than a static one, so it can reach the postComment field that
     * postComment() sets before the dialog is shown.
     */
    private class OnSubmitListener implements PostCommentDialog.SubmitListener {
        @Override
        public void submit(String username, String content) {
            postComment.setAuthor(username);
            postComment.setContent(content);
            // Author and content are set even when the content is empty; empty content only shows
            // a toast, and nothing is sent.
            if (content.length() > 0) {
                new AsyncPoster(ItemViewer.this).execute(postComment);
            } else {
                Toast.makeText(ItemViewer.this, getString(R.string.CONTEXT_POST_COMMENT_EMPTY_CONTENT), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static class AsyncPoster extends AsyncTask<Comment, Integer, Boolean> {
        WeakReference<Context> mContext;

        AsyncPoster(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Comment... comments) {
            Context context = mContext.get();
			if (context != null) {
                // The result of post tells onPostExecute whether posting succeeded; when the
                // activity is gone nothing is sent and false is returned.
                return new CommentLoader(context, comments[0]).post();
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            Context context = mContext.get();
            if (context != null) {
                Toast.makeText(context, context.getString(R.string.CONTEXT_POST_COMMENT_START), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Context context = mContext.get();
            if (context != null) {
                ItemViewer itemViewer = (ItemViewer) context;
                if (result) {
                    Toast.makeText(itemViewer, context.getString(R.string.CONTEXT_POST_COMMENT_SUCCESS), Toast.LENGTH_SHORT).show();
                    // On success only the comment list is reloaded, not the topic.
                    new AsyncCommentLoader(context).execute(itemViewer.t);
                } else {
                    Toast.makeText(itemViewer, context.getString(R.string.CONTEXT_POST_COMMENT_FAIL), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
