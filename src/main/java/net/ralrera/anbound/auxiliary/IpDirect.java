/*
 * Supplies an address for direct connections, cached in default preferences with the time it
 * should be refreshed. getHost first calls tryUpdate. Off the main thread, and when no address is
 * cached or the refresh time has passed, tryUpdate starts a thread to download encrypted data,
 * waits for it, then interrupts it. updateIpDirectAddress decrypts that data, keeps the address
 * and refresh time from its fields, and sets the updated flag that the waiting loop polls.
 */
package net.ralrera.anbound.auxiliary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import net.ralrera.framework.communication.Encryptor;

public final class IpDirect {
	
	/**
	 * volatile because the download thread sets it while the thread in tryUpdate reads it.
	 */
	private transient volatile boolean updated = false;
	
	public final static int ipDirectSSLPortLow = 30000;
	public final static int ipDirectSSLPortHigh = 50000;

	// The file's host is a setting, so that a run can point it at another host.
	private final static String data_url =
			System.getProperty("net.ralrera.anbound.storage", "https://storage.example") + "/ip_direct_v2.txt";
	private final static String echo_host = "echo.example";
	private final static String echo_host_raw = "203.0.113.45";
	private final static int echo_port = 6112;
	private Encryptor encryptor;
	
	private SharedPreferences prefs;
	
	public final static String TAG = "IpDirect";
	
	private Thread threads[] = new Thread[3];
	
	public IpDirect(Context context, String hashKey) 
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		encryptor = new Encryptor(hashKey, true, false);
	}
	
	// Reset address if it is out of date
	private void tryUpdate()
	{
		// On the main thread no network work or waiting is done, and the cached value, possibly
		// stale or null, is used.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			return;
		
		String address = prefs.getString("preference_ip_direct_address_cache", null);
		// With no stored time, the default 0 counts as expired.
		Long nextUpdateTime = prefs.getLong("preference_ip_direct_address_cache_next_update_time", 0);
		if (address == null || System.currentTimeMillis() > nextUpdateTime) {
			updated = false;
			
			this.update();
			int retryTime = 0;
			// Polls up to 30 times at 500 ms, about 15 s in total, for the background fetch to
			// store a new address, and stops once the fetch has ended without one.
			while (!updated && threads[2].isAlive() && (retryTime++) < 30) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					break;
				}
			}
			
			// A fetch still running is interrupted, so if it later returns data, its isInterrupted
			// check drops the data instead of storing an address.
			updated = false;
			for (Thread t : threads) {
				if (t != null && !t.isInterrupted())
					t.interrupt();
			}
		}
	}

	private String echo(String host, int port) throws IOException
	{
		InetAddress address = InetAddress.getByName(host);
		
		DatagramSocket udpSocket = new DatagramSocket();
		udpSocket.setSoTimeout(5000);
		byte[] data = "get".getBytes();
		DatagramPacket packet = new DatagramPacket(
				data, 
				data.length, 
				address, 
				port);
		
		udpSocket.send(packet);
		
		data = new byte[128];
		DatagramPacket remoteData = new DatagramPacket(data, data.length, address, port);
		
		udpSocket.receive(remoteData);
		udpSocket.close();
		
		return new String(remoteData.getData());
	}

	public String getHost()
	{
		tryUpdate();
		// May return null when no address has ever been stored.
		return prefs.getString("preference_ip_direct_address_cache", null);
	}
	
	private void updateIpDirectAddress(final String data)
	{
		if (data == null)
			return;

		try {
			String decrypted = encryptor.decrypt(data);
			// Expects "address|seconds". Characters other than digits and dots are stripped from
			// the address, and a seconds field of 600 is stored as 600000, which is later compared
			// with System.currentTimeMillis(). A missing field or an empty address throws, and
			// nothing is stored.
			String[] fields = decrypted.split("\\|");
			
			// Try to fix the data
			fields[0] = fields[0].replaceAll("[^0-9\\.]", "");
			if (!fields[0].matches("[0-9\\.]+"))
				throw new Exception();
			
			String host = fields[0];
			Long nextUpdateTime = Long.valueOf(fields[1]) * 1000;

			prefs.edit().putString("preference_ip_direct_address_cache", host).apply();
			prefs.edit().putLong("preference_ip_direct_address_cache_next_update_time", nextUpdateTime).apply();
		
			updated = true;
		} catch (Exception e) {
			Log.v(TAG, e.toString());
		}
	}

	/**
	 * Starts the download thread and keeps it in threads[2], so tryUpdate can poll isAlive() on
	 * it.
	 */
	private void update() {
		threads[1] = threads[0] = null;
		
		// Fetch the encrypted address data in the background
		threads[2] = new Thread( new Runnable()
				{
					public void run() 
					{
						String data = null;
						try {
							data = Helper.download(data_url);
						} catch (IOException e) {}
						// A failed download leaves data null, and nothing is stored.
						if (data == null || Thread.currentThread().isInterrupted())
							return;
						IpDirect.this.updateIpDirectAddress(data);
					}
				});
		threads[2].start();
	}

}
