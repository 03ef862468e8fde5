package net.ralrera.anbound.auxiliary;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * One piece of HTML as WebFormatter.html2text walks it: type 0 text, 1 comment, 2 tag, 3 script.
 * Text gives itself, its entities decoded and, outside pre, its white space folded to one space.
 * A line-breaking tag gives a line break; comments, scripts and other tags give nothing.
 */
public class Token {
	
	private static final Pattern TAG_NAME = Pattern.compile("^<\\s*(/?)\\s*([a-zA-Z0-9]*)");
	private static final Pattern LINE_BREAKING =
			Pattern.compile("br|p|div|li|tr|pre|hr|h[1-6]|ul|ol|table|blockquote|dt|dd");
	
	private int length;
	private String text = "";
	private boolean isPre;
	
	public Token(int type, char[] buf, int start, int end, boolean isPre)
	{
		length = end - start;
		this.isPre = isPre;
		String raw = new String(buf, start, length);
		
		if (type == 0) {
			text = StringEscapeUtils.unescapeHtml4(isPre ? raw : raw.replaceAll("\\s+", " "));
		} else if (type == 2) {
			Matcher m = TAG_NAME.matcher(raw);
			if (m.find()) {
				String name = m.group(2).toLowerCase(Locale.ROOT);
				if (name.equals("pre")) {
					this.isPre = m.group(1).isEmpty();
				}
				if (LINE_BREAKING.matcher(name).matches()) {
					text = "\n";
				}
			}
		}
	}
	
	public int getLength()
	{
		return length;
	}
	
	public String getText()
	{
		return text;
	}
	
	/**
	 * Whether what follows this token is inside pre.
	 */
	public boolean isPreTag()
	{
		return isPre;
	}
}
