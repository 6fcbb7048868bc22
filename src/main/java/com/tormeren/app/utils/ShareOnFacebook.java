/*
 * Shares a story to Facebook from a title-less Activity. It reads the body, subject and image
 * intent extras and opens the active Facebook SDK Session, which may show the login UI. Once the
 * session is open, it shows a feed WebDialog built from fixed name, caption and link values plus
 * those extras. The dialog result is reported in a toast, and the activity then finishes.
 * onActivityResult passes login results back to the session so opening can complete.
 */
package com.tormeren.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

public class ShareOnFacebook extends Activity {

	/**
	 * Each field stays null when its extra is missing. The description then becomes the text "null
	 * - null".
	 */
	String body, subject, image;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A window feature must be requested before any content view is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (getIntent()!=null) {
        	body = getIntent().getStringExtra("body");
        	subject = getIntent().getStringExtra("subject");
        	image = getIntent().getStringExtra("image");
        }

        // Runs on every session state change. The dialog is shown only when the state is open, so
        // a closed or failed login shows nothing.
        Session.StatusCallback statusCallback = new Session.StatusCallback() {
            public void call(Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                	publishDialog(session);
                }
            }
        };

        // With the login UI allowed, this may launch a login flow whose result returns through
        // onActivityResult.
        Session.openActiveSession(this, true, statusCallback);
        
        getIntent().getStringExtra("facebookMessage");
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the active session finish opening, which in turn fires
        // statusCallback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
    
    public void publishDialog(Session session) {
        Bundle params = new Bundle();
        params.putString("name", "Stayfinder for Android");
        params.putString("caption", "Find a hostel or hotel right from your phone.");
        // Joins the two extras, for example subject "Room" and body "Two nights" give "Room - Two
        // nights".
        params.putString("description", subject + " - " + body);
        params.putString("link", "https://stayfinder.example/?h=23784&n=3");
        params.putString("picture", image);

        // Builds from the active session that openActiveSession set, not from the session
        // parameter.
        WebDialog feedDialog = (
            new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(),params))
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                @Override
                public void onComplete(Bundle values, FacebookException error) {
                    // There are three outcomes: no error (posted or cancelled), cancellation by
                    // the close button, or any other failure.
                    if (error == null) {
                        // When the story is posted, echo the success
                        // and the post Id.
                        final String postId = values.getString("post_id");
                        // A missing post_id with no error is treated as the user cancelling.
                        if (postId != null) {
                        	Toast.makeText(getApplicationContext(), "Posted story, id: " + postId, Toast.LENGTH_SHORT).show();
                        	
                        } else {
                            // User clicked the Cancel button
                            Toast.makeText(getApplicationContext(), 
                                    "Publish cancelled", 
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else if (error instanceof FacebookOperationCanceledException) {
                        // User clicked the "x" button
                        Toast.makeText(getApplicationContext(), 
                                "Publish cancelled", 
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Generic, ex: network error
                        Toast.makeText(getApplicationContext(), 
                                "Error posting story", 
                                Toast.LENGTH_SHORT).show();
                    }
                    
                    // Runs for every outcome, so each launch of this activity handles exactly one
                    // share.
                    finish();
                }
            }).build();
        
        feedDialog.show();
    }
    
    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
