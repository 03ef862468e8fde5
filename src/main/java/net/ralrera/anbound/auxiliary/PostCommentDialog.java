/*
 * Collects a comment's author and text in a dialog and hands both to the SubmitListener given to
 * the constructor. The author field is prefilled from the stored author name. Submitting stores a
 * non-empty author again before calling the listener and dismissing.
 */
package net.ralrera.anbound.auxiliary;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.ralrera.anbound.R;

public class PostCommentDialog extends Dialog {
	
	public static interface SubmitListener
	{
		public void submit(String author, String content);
	}
	
	private Context _context;
	private SubmitListener submitListener;
	/**
	 * These fields are null until onCreate has run.
	 */
	public EditText author, content;
	
	public PostCommentDialog(Context context, SubmitListener submitListener)
	{
		super(context);
		
		this._context = context;
		this.submitListener = submitListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_comment_dialog);
        setTitle(R.string.dialog_post_comment_title);
        
        author = findViewById(R.id.post_comment_author);
        author.setHint(R.string.dialog_post_comment_author_hint);
        String storedAuthor = PreferenceManager.getDefaultSharedPreferences(_context).getString("stored_comment_author", "");
        if (storedAuthor.length() > 0) {
        	author.setText(storedAuthor);
        }
        
        content = findViewById(R.id.post_comment_content);
        content.setHint(R.string.dialog_post_comment_content_hint);
        
        Button submit = findViewById(R.id.post_comment_submit);
        submit.setOnClickListener(new OKListener());
	}
	
	private class OKListener implements android.view.View.OnClickListener 
	{

		@Override
		public void onClick(View v) {
			// An empty author field does not erase the stored name.
			if (author.getText().toString().length() > 0) {
				// commit writes synchronously on the UI thread, so the name is saved before the
				// listener runs.
				PreferenceManager.getDefaultSharedPreferences(_context)
					.edit().putString("stored_comment_author", author.getText().toString()).commit();
			}
			// Both texts are passed even when empty; the listener gets them unchecked.
			submitListener.submit(author.getText().toString(), content.getText().toString());
	        dismiss();
		}
		
	}

}
