/*
 * Submits a comment. The constructor prepares an encrypted request to the comment-submission URL,
 * and post adds the post id, the author and the separately encrypted content as parameters, then
 * executes the request. The nested handler and getResult both return null, so success means only
 * that post finished without an exception.
 */
package net.ralrera.anbound.loader;

import android.content.Context;
import android.util.Log;

import net.ralrera.anbound.R;
import net.ralrera.anbound.auxiliary.Constants;
import net.ralrera.anbound.model.Comment;
import net.ralrera.framework.communication.Encryptor;
import net.ralrera.framework.communication.ExtendedNameValuePair;
import net.ralrera.framework.communication.Parsable;
import net.ralrera.framework.communication.RequestBuilder;

public class CommentLoader extends BaseLoader implements Loader<Comment>
{
	public RequestBuilder<Comment, CommentHandler> builder;
	private boolean isEncrypted = true;
	private Comment comment;
	private Context _context;
	private String baseUrl;
	
	public CommentLoader(Context context, Comment comment)
	{
		super(context);
		_context = context;
		this.comment = comment;
		baseUrl = Constants.getSubmitCommentUrl();
		
		builder = new RequestBuilder<Comment, CommentHandler>(
			context, baseUrl, isEncrypted, true, 
			new Encryptor("YOURLONGSTRINGABCDEFGABCDEFG1234", true, true)
		);
		builder.setHandler(new CommentHandler());
		onCreate(builder);
	}

	public boolean post()
	{
		return this.post(comment);
	}
	
	public boolean post(Comment comment)
	{
		builder.addParam(new ExtendedNameValuePair("data[Query][id]", String.valueOf(comment.getPostId()), 2));

		// Only an exactly empty author is replaced with the localized anonymous name, and the
		// replacement is written back into the comment object; a null author is passed on
		// unchanged.
		if ("".equals(comment.getAuthor())) {
			comment.setAuthor(_context.getString(R.string.dialog_post_comment_author_anonymous));
		}

		builder.addParam(new ExtendedNameValuePair("data[Comment][author]", comment.getAuthor(), 2));
		
		try {
			// The content alone gets its own Encryptor on top of the request encryption. A failure
			// while building this parameter makes post return false before any request is sent.
			builder.addParam(new ExtendedNameValuePair(
				"data[Comment][content]", comment.getContent(), 
				new Encryptor("YOURLONGSTRINGABCDEFGABCDEFG1234", true, true), 2
			));
		} catch (Exception e) {
			Log.v("net.ralrera.skyuptown", e.toString());
			return false;
		}
		
		try {
			builder.execute();
		} catch (Exception e) {
			Log.v("net.ralrera.skyuptown", e.toString());
			return false;
		}

		return true;
	}
	
	private class CommentHandler implements Parsable<Comment>
	{
		@Override
		public Comment parse(String content)
		{
			return null;
		}
	}

	@Override
	public Comment getResult()
	{
		return null;
	}
}
