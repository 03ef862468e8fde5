/*
 * Static helpers: a hex MD5 of a string, reading a whole stream as text, downloading a URL as
 * text, and joining longs with a delimiter.
 */
package net.ralrera.anbound.auxiliary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Helper {
	
	public static String md5(String string) 
	{
	    MessageDigest digest;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	    } catch (NoSuchAlgorithmException e) {
	        // An empty string signals that MD5 is unavailable.
	        return "";
	    }
	    digest.reset();
	    digest.update(string.getBytes());
	    byte[] hash = digest.digest();
	    int len = hash.length;
	    // Each digest byte becomes two lowercase hex digits, high nibble first, so 0x0a gives "0a"
	    // and MD5's 16 bytes give 32 characters. getBytes uses the platform default charset.
	    StringBuilder sb = new StringBuilder(len << 1);
	    for (int i = 0; i < len; i++) {
	        sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
	        sb.append(Character.forDigit(hash[i] & 0x0f, 16));
	    }
	    return sb.toString();
	}
	
	public static String readTextFile(InputStream inputStream) throws IOException 
	{
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
        }
        outputStream.close();
        inputStream.close();
        // Decodes with the platform default charset; both streams are closed only when reading
        // succeeds.
        return outputStream.toString();
	}
	
	public static String download(String url) throws MalformedURLException, IOException
	{
		URL updateURL = new URL(url);
		URLConnection conn = updateURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();

		InputStreamReader isr = new InputStreamReader(is);		
		String all = "";

		char[] buf = new char[1024 * 4];
		int count;
		try {
			while (true) {
				count = isr.read(buf);
				// read returns -1 at end of stream, which ends the loop.
				if (count <= 0)
					break;
				all += String.copyValueOf(buf, 0, count);
				buf = new char[1024 * 4];
			}
		} finally {
			// Closed on a failed read too.
			is.close();
		}
		return all;
	}

	/**
	 * Joins {3, 7} with "," into "3,7"; a null or empty array gives "".
	 */
	public static final String implode(long[] ary, String delim) {
		if (ary == null)
			return "";
	    String out = "";
	    for (int i = 0; i < ary.length; i++) {
	    	if (i != 0) out += delim;
	    	out += String.valueOf(ary[i]);
	    }
	    return out;
	}
			
}
