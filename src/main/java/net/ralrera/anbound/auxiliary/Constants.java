package net.ralrera.anbound.auxiliary;

/**
 * The portal's addresses. Their base is the system property net.ralrera.anbound.portal, by
 * default the portal itself, so that a run can point the app at another host.
 */
public final class Constants {
	
	public static final String PORTAL_PROPERTY = "net.ralrera.anbound.portal";
	
	private static String base()
	{
		return System.getProperty(PORTAL_PROPERTY, "http://www.newsportal.example");
	}
	
	public static String getListUrl() { return base() + "/api/list"; }
	
	public static String getPostUrl() { return base() + "/api/post"; }
	
	public static String getCommentUrl() { return base() + "/api/comments"; }
	
	public static String getSubmitCommentUrl() { return base() + "/api/comments/add"; }
	
	public static String getCategoryUrl() { return base() + "/api/categories"; }
	
	public static String getHotTagUrl() { return base() + "/api/hot_tags"; }
	
	public static String getColumnAuthorUrl() { return base() + "/api/column_authors"; }
	
	public static String getImageUrl() { return base() + "/api/image"; }
	
	public static String getImageLoadUrl() { return base() + "/api/image_load"; }
	
	public static String getVersionUrl() { return base() + "/version.txt"; }
	
	public static String getApkUrl() { return base() + "/download/anbound.apk"; }
}
