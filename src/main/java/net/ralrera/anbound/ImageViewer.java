/*
 * Shows one image, named by the intent's data URI, inside a WebView. onCreate builds an Image from
 * the URI and calls refresh(), which runs AsyncLoader. AsyncLoader shows a cancelable progress
 * dialog, fetches the image through ImageLoader in the background, then fills style placeholders
 * in the image's HTML from preferences and loads it. If setting up the Image or starting the load
 * throws, the activity logs the error and closes.
 */
package net.ralrera.anbound;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import net.ralrera.anbound.loader.ImageLoader;
import net.ralrera.anbound.model.Image;

public class ImageViewer extends RalreraActivity {

  protected Image image;
  private WebView webView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.webview);
    webView = findViewById(R.id.WebItemTextContent);
    // Keeps the screen on unless the preference has been turned off, since it defaults to true.
    webView.setKeepScreenOn(prefs.getBoolean(
        "preference_keep_screen_on", true));
    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

    try {
      String uri = getIntent().getDataString();

      image = new Image(uri);
      refresh();
    } catch (Exception e) {
      Log.v("net.ralrera.skyuptown", e.toString());
      finish();
    }
  }

  @Override
  protected void refresh() {
    try {
      new AsyncLoader(this).execute(image.getUrl());
    } catch (Exception e) {
      Log.v("net.ralrera.skyuptown", e.toString());
    }
  }

  /**
   * Holds its own progress dialog, so each load shows and dismisses the dialog it created.
   */
  private static class AsyncLoader extends AsyncTask<String, Image, Image> {
    private ProgressDialog progressDialog;
    WeakReference<Context> mContext;

    AsyncLoader(Context context) {
      mContext = new WeakReference<>(context);
    }

    @Override
    protected Image doInBackground(String... url) {

      Image img = null;

      Context context = mContext.get();
      if (context != null) {

        try {
          ImageLoader loader = new ImageLoader(context, url[0], false);
          img = loader.getResult();
        } catch (Exception e) {
          Log.v("net.ralrera.skyuptown", e.toString());
        }
      }

      // Falls back to an Image built from the URL alone when the fetch throws or returns null, or
      // when the activity is gone, so onPostExecute always gets a non-null result.
      return img == null ? new Image(url[0]) : img;
    }

    @Override
    protected void onPreExecute() {
      Context context = mContext.get();
      if (context != null) {
        ImageViewer imageViewer = (ImageViewer) context;

        progressDialog = new ProgressDialog(imageViewer);
        progressDialog.setMessage(context
            .getString(R.string.loading_dialog_text));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling makes AsyncTask skip onPostExecute, so the WebView is left without
            // content.
            cancel(false);
          }
        });
        progressDialog.show();
      }
    }

    @Override
    protected void onPostExecute(Image result) {
      Context context = mContext.get();
      if (context != null) {
        ImageViewer imageViewer = (ImageViewer) context;

        if (progressDialog != null) {
          progressDialog.dismiss();
        }

        imageViewer.webView.getSettings().setBuiltInZoomControls(true);
        imageViewer.webView.getSettings().setUseWideViewPort(false);
        SharedPreferences prefs = imageViewer.prefs;
        // Preferences have defaults: grey text, a zero background color and 18px font size.
        int fontColor = prefs.getInt("content_font_color", 0xB4B4B4);
        int backgroundColor = prefs.getInt("content_background_color", 0);
        // Fills FONT_SIZE, FONT_COLOR and BACKGROUND_COLOR in the image HTML. Colors keep only
        // their low 24 bits as six hex digits, so 0xFFB4B4B4 becomes #B4B4B4 and a background of 0
        // becomes #000000.
        String content =
            result
                .getView()
                .replace("FONT_SIZE",
                    prefs.getString("content_font_size", "18px"))
                .replace("FONT_COLOR", String.format("#%06X", 0xFFFFFF & fontColor))
                .replace("BACKGROUND_COLOR", String.format("#%06X", 0xFFFFFF & backgroundColor));
        // The asset base URL lets the HTML refer to files in the app's assets folder.
        imageViewer.webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html",
            "utf-8", null);
      }
    }
  }
}
