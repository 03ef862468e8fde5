package net.ralrera.anbound.auxiliary;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Named entries kept as files at the top of the app's cache folder, which the settings' clear
 * cache empties.
 */
public class Cache {
	
	private File dir;
	
	public Cache(Context context)
	{
		dir = context.getCacheDir();
	}
	
	public void write(String name, String content)
	{
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			out.write(content.getBytes());
			out.close();
		} catch (Exception e) {
			Log.v("net.ralrera.skyuptown", e.toString());
		}
	}
	
	/**
	 * Null when the entry is absent or unreadable.
	 */
	public String read(String name)
	{
		try {
			return Helper.readTextFile(new FileInputStream(new File(dir, name)));
		} catch (Exception e) {
			return null;
		}
	}
	
	public void writeSerializable(String name, Serializable object)
	{
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, name)));
			out.writeObject(object);
			out.close();
		} catch (Exception e) {
			Log.v("net.ralrera.skyuptown", e.toString());
		}
	}
	
	/**
	 * Null when the entry is absent, unreadable or written more than maxAge milliseconds ago.
	 */
	public Object readSerializable(String name, long maxAge)
	{
		File f = new File(dir, name);
		if (!f.isFile() || System.currentTimeMillis() - f.lastModified() > maxAge) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.v("net.ralrera.skyuptown", e.toString());
			return null;
		}
	}
	
	public boolean exist(String name)
	{
		return new File(dir, name).isFile();
	}
	
	public void removeAll(String prefix)
	{
		String[] names = dir.list();
		if (names == null) {
			return;
		}
		for (String name : names) {
			if (name.startsWith(prefix)) {
				new File(dir, name).delete();
			}
		}
	}
}
