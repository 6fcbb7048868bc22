// Stand-in for the Facebook SDK's WebDialog feed dialog (sharing): a plain dialog showing what it
// would post, with Share (android.R.id.button1) and Cancel (android.R.id.button2). Share answers
// the OnCompleteListener with a Bundle holding a "post_id" made on the device; Cancel, or backing
// out of the dialog, answers with a FacebookOperationCanceledException.
package com.facebook.widget;

import java.util.UUID;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {

		private final Context context;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.parameters = parameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, parameters, listener);
		}
	}

	private final OnCompleteListener listener;
	private boolean answered;

	WebDialog(Context context, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.listener = listener;
		setTitle("Share on Facebook");

		StringBuilder post = new StringBuilder();
		for (String key : new String[] {"name", "caption", "description", "link", "picture"}) {
			if (parameters != null && parameters.getString(key) != null) {
				post.append(post.length() > 0 ? "\n" : "").append(parameters.getString(key));
			}
		}
		TextView text = new TextView(context);
		text.setId(android.R.id.message);
		text.setText(post);

		Button share = new Button(context);
		share.setId(android.R.id.button1);
		share.setText("Share");
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle values = new Bundle();
				values.putString("post_id", "local_" + UUID.randomUUID());
				dismiss();
				answer(values, null);
			}
		});

		Button cancel = new Button(context);
		cancel.setId(android.R.id.button2);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				answer(null, new FacebookOperationCanceledException("cancelled"));
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				answer(null, new FacebookOperationCanceledException("cancelled"));
			}
		});

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(text);
		layout.addView(share);
		layout.addView(cancel);
		setContentView(layout);
	}

	private void answer(Bundle values, FacebookException error) {
		if (answered) {
			return;
		}
		answered = true;
		Log.i("WebDialog", error == null ? "posted " + values.getString("post_id") : "cancelled");
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}
}
