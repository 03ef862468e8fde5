/*
 * Loads the comments of one post and renders them to HTML. The constructor sends the post id as
 * the "id" parameter and gives the handler the same id. getResult executes the request, then
 * builds the view by filling the comment.html asset template once per comment and joining the
 * pieces.
 */
package net.ralrera.anbound.loader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;

import net.ralrera.anbound.auxiliary.Constants;
import net.ralrera.anbound.auxiliary.Helper;
import net.ralrera.anbound.json.CommentListHandler;
import net.ralrera.anbound.model.Comment;
import net.ralrera.anbound.model.CommentList;
import net.ralrera.framework.communication.Encryptor;
import net.ralrera.framework.communication.ExtendedNameValuePair;
import net.ralrera.framework.communication.RequestBuilder;

public class CommentListLoader extends BaseLoader implements Loader<CommentList>
{
	public RequestBuilder<CommentList, CommentListHandler> builder;
	private boolean isEncrypted = true;
	private boolean isGzipped = true;
	private long postId;
	private Context _context;
	private String baseUrl;
	
	public CommentListLoader(Context context, long postId)
	{
		super(context);
		_context = context;
		this.postId = postId;
		baseUrl = Constants.getCommentUrl();
		
		builder = new RequestBuilder<CommentList, CommentListHandler>(
			context, baseUrl, isEncrypted, isGzipped, 
			new Encryptor("YOURLONGSTRINGABCDEFGABCDEFG1234", true, true)
		);
		builder.setHandler(new CommentListHandler(this.postId));
		builder.addParam(new ExtendedNameValuePair("id", String.valueOf(this.postId)));
		onCreate(builder);
	}

	@Override
	public CommentList getResult()
	{
		CommentList result;
		try {
			result = builder.execute();
		} catch (Exception e) {
			Log.v("net.ralrera.skyuptown", e.toString());
			// The fallback list still carries the post id, and it falls through to get an empty
			// view below.
			result = new CommentList(this.postId);
		}
		
		result.setView(createView(result));
		return result;
	}

	private String createView(CommentList list)
	{
		String view = "";
		Iterator<Comment> it = list.iterator();
		while (it.hasNext()) {
			Comment item = it.next();
			String html = "";
			try {
				// The template is reread from the assets for every comment; if it cannot be
				// opened, that entry contributes an empty string.
				html = Helper.readTextFile(_context.getAssets().open("layout/comment.html"));
			} catch (IOException e) {
				Log.v("net.ralrera.skyuptown", e.toString());
			}
			// Only the author is HTML-escaped, and a null author becomes empty; the content is
			// inserted as the handler produced it.
			String author = item.getAuthor() == null ? "" : TextUtils.htmlEncode(item.getAuthor());
			view = view + html.replace("%AUTHOR%", author).replace("%CONTENT%", item.getContent());
		}
		return view;
	}
}
