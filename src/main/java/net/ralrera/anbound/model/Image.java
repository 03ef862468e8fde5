package net.ralrera.anbound.model;

/**
 * An image named by its url; content is its data URI once loaded, view the page that shows it.
 */
public class Image {
	
	private String url;
	
	private String content = "";
	
	private String view = "";
	
	public Image(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getView() {
		return view;
	}
	
	public void setView(String view) {
		this.view = view;
	}
}
