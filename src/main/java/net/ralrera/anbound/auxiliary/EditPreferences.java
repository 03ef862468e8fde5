/*
 * Shows the app's settings screen from the preferences XML and attaches click handlers for
 * clearing the cache, clearing search history, checking for updates, showing the about box and
 * resetting reading options. It also attaches change handlers that keep the IP-direct and proxy
 * switches from both being on. The handlers are instance fields, and field initializers run before
 * onCreate, so they already exist when onCreate attaches them. The update check runs in
 * AsyncUpdateChecker, which downloads a version string and compares its digits with the installed
 * versionCode. It then shows a dialog offering a direct download and, when some activity handles
 * the store link, a store button.
 */
package net.ralrera.anbound.auxiliary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

import net.ralrera.anbound.BuildConfig;
import net.ralrera.anbound.R;
import net.ralrera.anbound.loader.ImageLoader;
import net.ralrera.anbound.loader.TopicLoader;

public class EditPreferences extends PreferenceActivity {
	
	/**
	 * Each findPreference key must exist in R.xml.preferences, or the chained call throws a
	 * NullPointerException. When BuildConfig.MARKET is set, the check-update entry is removed from
	 * its category instead of getting a listener, so override_check_update is attached only in
	 * other builds.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{ 
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.preferences);
	    
	    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    
	    // Data Management: Clear Cache
	    findPreference("preference_clear_cache").setOnPreferenceClickListener(override_clear_cache);
	    
	    // Data Management: Clear Search
	    findPreference("preference_clear_search").setOnPreferenceClickListener(override_clear_search);
	    
	    // Others: Check Update
	    if (BuildConfig.MARKET)
	    	((PreferenceCategory) findPreference("preference_category_others")).removePreference(findPreference("preference_check_update"));
	    else
	    	findPreference("preference_check_update").setOnPreferenceClickListener(override_check_update);
	    
	    // Others: About
	    findPreference("preference_about").setOnPreferenceClickListener(override_about);
	    
	    // Others: Reset Item View
	    findPreference("preference_reset_item_view").setOnPreferenceClickListener(override_reset_item_view);
	    
	    // IP Direct Switch exclusive with proxy switch
	    findPreference("preference_ip_direct_enable").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Only switching this box on clears the proxy box; switching it off leaves the
				// other alone, so both may be off but never both on. setChecked stores the value
				// without calling the other box's change listener, so the two handlers do not
				// trigger each other.
				if ((Boolean) newValue == true) {
					((CheckBoxPreference) findPreference("preference_proxy_enable")).setChecked(false);
				}
				// Returning true lets the new value be saved; false would reject the change.
				return true;
			}
		});
	    
	    // Proxy Switch exclusive with IP Direct switch
	    findPreference("preference_proxy_enable").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Mirror of the IP-direct handler: turning the proxy on clears IP direct.
				if ((Boolean) newValue == true) {
					((CheckBoxPreference) findPreference("preference_ip_direct_enable")).setChecked(false);
				}
				return true;
			}
		});

	} 
	
	/**
	 * A new task is built per click because an AsyncTask instance can be executed only once.
	 */
	public void checkUpdate()
	{
		new AsyncUpdateChecker(EditPreferences.this).execute();
	}
	
	/**
	 * Static, with only a weak reference to the activity, so the running task does not keep a
	 * closed screen alive; each callback first checks that the context still exists and otherwise
	 * does nothing.
	 */
	private final static class AsyncUpdateChecker extends AsyncTask<Void, Integer, Boolean>
	{
		private ProgressDialog progressDialog;
        WeakReference<Context> mContext;

        AsyncUpdateChecker(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
		protected Boolean doInBackground(Void... params) 
		{
            // Runs on a worker thread, after onPreExecute and before onPostExecute, which both run
            // on the UI thread.
            Context context = mContext.get();
            boolean needUpdate = false;

            // If the activity is already gone, no request is made and false is returned.
            if (context != null) {
                try {
                    // All non-digits are stripped before parsing, so a reply "version=42" becomes
                    // 42 and "1.2.3" becomes 123. With an installed versionCode of 41,
                    // "version=42" gives true, and with 42 it gives false. A digit run too long
                    // for an int makes parseInt throw, which the catch turns into false.
                    String downloadVersion = Helper.download(Constants.getVersionUrl()).replaceAll(
                            "[^0-9]", "");
                    int appVersion = context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0).versionCode;
                    needUpdate = (Integer.parseInt(downloadVersion) > appVersion);
                } catch (Exception e) {
                    Log.v("net.ralrera.skyuptown", e.toString());
                    // Any failure, including no network or a reply with no digits, reports no
                    // newer version known, so no update is announced that nothing showed.
                    return false;
                }
            }

			return needUpdate;
		}
		

		@Override
		protected void onPreExecute()
		{
            Context context = mContext.get();
            if (context != null) {
                // The dialog exists only if the context was alive at this point, which is why
                // onPostExecute checks it for null before dismissing.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.progress_dialog_update_check));
                progressDialog.show();
            }
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
            Context context = mContext.get();
            if (context != null) {
                if ( progressDialog != null )
                    progressDialog.dismiss();

                // Both intents are built before the dialog so the button handlers can capture them
                // as final locals.
                final Intent updateMarket = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://search?q=pname:net.ralrera.skyuptown"));
                final Intent updateDirect = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(Constants.getApkUrl()));

                // True when at least one activity on the device resolves the store search link
                // with the default category. Without one, startActivity on that intent would throw
                // ActivityNotFoundException, so the neutral button is added only in that case.
                boolean marketInstalled = !(context.getPackageManager().queryIntentActivities(
                        updateMarket, PackageManager.MATCH_DEFAULT_ONLY).size() <= 0 );
                // Both outcomes offer the same buttons, the direct download among them, so a user
                // can reinstall even when no newer version was found; only the title and message
                // differ.
                if ( result ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            context)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(
                                    context.getString(R.string.dialog_update_available_title))
                            .setMessage(context.getString(R.string.dialog_update_available))
                            .setPositiveButton(context.getString(R.string.dialog_use_direct),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the link from Constants.getApkUrl() in
                                            // whatever app handles it.
                                            context.startActivity(updateDirect);
                                        }
                                    })
                            .setNegativeButton(context.getString(R.string.dialog_cancel_update),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // CANCEL
                                        }
                                    });
                    if (marketInstalled) {
                        builder.setNeutralButton(context.getString(R.string.dialog_use_market),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        context.startActivity(updateMarket);
                                    }
                                });
                    }
                    builder.show();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            context)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(context.getString(
                                    R.string.dialog_no_update_available_title))
                            .setMessage(context.getString(R.string.dialog_no_update_available))
                            .setPositiveButton(context.getString(R.string.dialog_use_direct),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            context.startActivity(updateDirect);
                                        }
                                    })
                            .setNegativeButton(context.getString(R.string.dialog_cancel_update),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // CANCEL
                                        }
                                    });
                    if (marketInstalled) {
                        builder.setNeutralButton(context.getString(R.string.dialog_use_market),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        context.startActivity(updateMarket);
                                    }
                                });
                    }
                    builder.show();
                }
            }
		}
	}
		
	/**
	 * Asks for confirmation first; the history is deleted only from the positive button.
	 */
	public void clearSearch()
	{
		AlertDialog areYouSure = new AlertDialog.Builder(EditPreferences.this)
			.create();
		areYouSure.setTitle(getString(R.string.dialog_clear_search));
		areYouSure.setMessage(getString(R.string.dialog_clear_search_sure));
		areYouSure.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
                // Uses the same authority and mode constants as SearchSuggestionProvider, so
                // clearHistory removes the queries stored through that provider.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                        EditPreferences.this, SearchSuggestionProvider.AUTHORITY,
                        SearchSuggestionProvider.MODE);
                suggestions.clearHistory();
                
                Toast.makeText(
                        EditPreferences.this,
                        getString(R.string.dialog_clear_search_successful),
                        Toast.LENGTH_SHORT).show();
			}				
		});
		areYouSure.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Closes the dialog without touching the history.
				dialog.cancel();
			}
		});
		areYouSure.show();
	}
	
	protected SharedPreferences prefs;
	
	/**
	 * Removes six display and address-cache keys so later reads fall back to their defaults.
	 * Removing the cached IP-direct address also makes IpDirect fetch a new one on its next lookup
	 * off the main thread. Each removal is a separate edit applied asynchronously.
	 */
	public Preference.OnPreferenceClickListener override_reset_item_view = new Preference.OnPreferenceClickListener() 
	{

		@Override
		public boolean onPreferenceClick(Preference preference) 
		{
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("content_font_size").apply();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("content_font_color").apply();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("content_background_color").apply();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("preference_keep_screen_on").apply();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("preference_local_topic_display_size").apply();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("preference_ip_direct_address_cache").apply();
			
			// Returning false reports the click as not consumed, so the preference's default click
			// handling still runs; the other listeners do the same.
			return false;
		}
	};
	
	/**
	 * Empties the topic and image stores through their loaders' truncateLocal, then deletes the
	 * plain files directly inside the app cache directory; subdirectories and their contents are
	 * kept.
	 */
	public Preference.OnPreferenceClickListener override_clear_cache = new Preference.OnPreferenceClickListener() 
	{

		@Override
		public boolean onPreferenceClick(Preference preference) 
		{
			new TopicLoader(EditPreferences.this, 0L).truncateLocal();
			new ImageLoader(EditPreferences.this, "", false).truncateLocal();
			// Any exception here, including a NullPointerException if list() returns null, is
			// ignored, and the success toast is still shown.
			try
			{
				File cacheDir = getCacheDir();
				if ( cacheDir != null )
				{
					if ( cacheDir.isDirectory() )
					{
						String files[] = cacheDir.list();
						for ( String file : files )
						{
							File f = new File( cacheDir, file );
							// The result of delete() is not checked, so a file that cannot be
							// removed is simply left in place.
							if ( f.isFile() )
								f.delete();
						}
					}
				}
				
			} catch (Exception e) {}
			
			Toast.makeText(EditPreferences.this, 
				getString(R.string.dialog_clear_cache_successful), 
				Toast.LENGTH_SHORT)
				.show();
			
			return false;
		}
	};
	
	public Preference.OnPreferenceClickListener override_clear_search = new Preference.OnPreferenceClickListener() 
	{

		@Override
		public boolean onPreferenceClick(Preference preference) 
		{
			clearSearch();
			
			return false;
		}
	};
	
	public Preference.OnPreferenceClickListener override_check_update = new Preference.OnPreferenceClickListener() 
	{
		
		@Override
		public boolean onPreferenceClick(Preference preference) 
		{
			checkUpdate();
			
			return false;
		}
	};
	
	public Preference.OnPreferenceClickListener override_about = new Preference.OnPreferenceClickListener() 
	{
		
		@Override
		public boolean onPreferenceClick(Preference preference) 
		{
			showAbout();
			
			return false;
		}
	};
	
	/**
	 * Builds the about dialog from R.layout.about, inflated with no parent because the AlertDialog
	 * hosts the view.
	 */
	public void showAbout()
	{
		View about = getLayoutInflater().inflate(R.layout.about, null, false);
		
		TextView credits = about.findViewById(R.id.about_credits);
	    // Sets one fixed color, the default of the view's color state list, so the credits text no
	    // longer changes color by state.
	    credits.setTextColor(credits.getTextColors().getDefaultColor());
		
		try 
		{ 
			PackageManager pm = getPackageManager(); 
		    PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
		    TextView version = about.findViewById(R.id.about_version);
		    // For example, a versionName of "2.1" shows as the app_version string, a space and
		    // "2.1". If the package lookup fails, the view keeps its text from the layout.
		    version.setText(getString(R.string.app_version) + " " + pi.versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.v("net.ralrera.skyuptown", e.toString());
		} 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	    builder.setIcon(R.mipmap.ic_launcher);
  	    builder.setTitle(R.string.app_name);
  	    builder.setView(about);
  	    AlertDialog dialog = builder.create(); 
  	    dialog.show();
	}
		
}
