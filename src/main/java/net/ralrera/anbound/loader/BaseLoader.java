/*
 * Base for the network loaders: it keeps the context and the default shared preferences, and
 * onCreate applies the user's network settings to a subclass's request builder. Each loader calls
 * onCreate at the end of its constructor, once its builder, handler and parameters exist.
 */
package net.ralrera.anbound.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.ralrera.anbound.auxiliary.IpDirect;
import net.ralrera.framework.communication.RequestBuilder;

abstract public class BaseLoader
{
	private Context _context;
	private SharedPreferences prefs;
	
	protected BaseLoader(Context context)
	{
		_context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(_context);
	}

	protected void onCreate(RequestBuilder builder)
	{
		if (prefs.getBoolean("preference_ipv6_enable", false) == true) {
			// This sets a JVM-wide system property, so once set it stays in force for every later
			// connection in the process, not only for this builder.
			System.setProperty("java.net.preferIPv6Addresses", "true");
		}
		
		if (prefs.getBoolean("preference_proxy_enable", false) == true) {
			int port = 0;
			try {
				port = Integer.valueOf(prefs.getString("preference_proxy_port", "0")).intValue();
			} catch (NumberFormatException e) {
				// An empty or non-numeric port counts as unset, 0, as a missing one does.
			}
			builder.setProxy(
				prefs.getString("preference_proxy_host", ""),
				port,
				prefs.getString("preference_proxy_username", ""),
				prefs.getString("preference_proxy_password", "")				
			);
		}
		
		if (prefs.getBoolean("preference_ip_direct_enable", false) == true) {
			IpDirect dns = new IpDirect(_context, "YOURLONGSTRINGABCDEFGABCDEFG1234");
			String ip = dns.getHost();
			// A null host leaves the builder on its normal addressing, so direct-IP mode then has
			// no effect.
			if (ip != null) {
				if (prefs.getBoolean("preference_ip_direct_ssl_enable", false) == true) {
					builder.setIpDirect(ip, true, IpDirect.ipDirectSSLPortLow, IpDirect.ipDirectSSLPortHigh);
				} else {
					builder.setIpDirect(ip);
				}				
			}
		}
	}
}
