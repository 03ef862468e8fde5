/*
 * Checks the two ways the app reaches the portal when its host name cannot resolve: an HTTP proxy
 * configured in preferences, and IP Direct, which reads an address from a file the portal serves
 * and caches it in preferences with a next-update time. The proxy test shows bad settings yield an
 * empty topic list and the right ones the five topics. The after-hook clears the portal's IP
 * Direct override, since the portal object is shared by all tests.
 */
package net.ralrera.anbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicReference;

import net.ralrera.anbound.auxiliary.Constants;
import net.ralrera.anbound.auxiliary.IpDirect;
import net.ralrera.anbound.loader.TopicListLoader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConnectionTest extends AppTestBase {

    /** A portal address that no resolver knows: only the proxy or IP Direct reach the portal. */
    private void portalBehindUnknownHost() {
        // Keeps the portal's port but swaps the host for one under .invalid, a name that never
        // resolves; replaceAll drops everything up to the last colon, so a base ending in :8080
        // gives 8080.
        System.setProperty(Constants.PORTAL_PROPERTY, "http://portal.invalid:" + portal.base().replaceAll(".*:", ""));
    }

    /** IpDirect refreshes only off the main thread, as the loaders call it. */
    private static String ipDirectHost() throws Exception {
        AtomicReference<String> host = new AtomicReference<>();
        // Runs getHost on a separate thread and joins it, so the result is read only after the
        // lookup ends; the AtomicReference carries it back.
        Thread loader = new Thread(() -> host.set(new IpDirect(RuntimeEnvironment.getApplication(),
                "YOURLONGSTRINGABCDEFGABCDEFG1234").getHost()));
        loader.start();
        loader.join();
        return host.get();
    }

    @After
    public void restoreIpDirectFile() {
        // Without this reset, a file contents set by one test would be served in the next.
        portal.ipDirectHost = null;
    }

    @Test
    public void proxyCarriesRequestsWithItsCredentials() throws Exception {
        portalBehindUnknownHost();
        // Proxy enabled with an empty port: the request cannot reach the portal, and the loader
        // returns an empty list instead of throwing.
        prefs().edit().putBoolean("preference_proxy_enable", true).putString("preference_proxy_port", "").apply();
        assertEquals(0, new TopicListLoader(RuntimeEnvironment.getApplication(), false).getResult().size());

        prefs().edit().putString("preference_proxy_host", "127.0.0.1")
                .putString("preference_proxy_port", portal.base().replaceAll(".*:", ""))
                .putString("preference_proxy_username", "reader").putString("preference_proxy_password", "wrong")
                .apply();
        // Right proxy host and port but a wrong password still gives zero topics, so the
        // credential check is what blocks it.
        assertEquals(0, new TopicListLoader(RuntimeEnvironment.getApplication(), false).getResult().size());

        prefs().edit().putString("preference_proxy_password", "secret").apply();
        // With the matching password the latest-topics screen lists all five topics through the
        // proxy.
        RalreraViewer viewer = start(RalreraViewer.class, new Intent());
        assertEquals(5, rows((ListView) viewer.findViewById(R.id.ListViewArticles)).size());
    }

    @Test
    public void ipDirectSendsRequestsToTheAddressFromItsFile() throws Exception {
        portalBehindUnknownHost();
        prefs().edit().putBoolean("preference_ip_direct_enable", true).apply();
        RalreraViewer viewer = start(RalreraViewer.class, new Intent());
        assertEquals(5, rows((ListView) viewer.findViewById(R.id.ListViewArticles)).size());
        assertEquals("127.0.0.1", prefs().getString("preference_ip_direct_address_cache", null));
        assertTrue(prefs().getLong("preference_ip_direct_address_cache_next_update_time", 0)
                > System.currentTimeMillis());
    }

    @Test
    public void ipDirectKeepsAnUnexpiredAddressAndRejectsABadFile() throws Exception {
        // An address whose refresh time is an hour ahead is returned as it is.
        long later = System.currentTimeMillis() + 3600000;
        prefs().edit().putString("preference_ip_direct_address_cache", "10.1.2.3")
                .putLong("preference_ip_direct_address_cache_next_update_time", later).commit();
        assertEquals("10.1.2.3", ipDirectHost());

        // With the refresh time passed, a file naming a host instead of an IP address is refused:
        // the cached address is kept and the refresh time stays zero instead of moving forward.
        prefs().edit().putLong("preference_ip_direct_address_cache_next_update_time", 0).commit();
        portal.ipDirectHost = "localhost";
        assertEquals("10.1.2.3", ipDirectHost());
        assertEquals(0, prefs().getLong("preference_ip_direct_address_cache_next_update_time", -1));
    }
}
