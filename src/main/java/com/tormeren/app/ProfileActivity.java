/*
 * Signs the user in through Facebook single sign-on when the activity is created, then shows the
 * name returned by the Graph API "me" request on a label and a button. The FacebookHandle created
 * in auth_facebook_sso is shared by that request and by onActivityResult, which passes the sign-in
 * result back to it. AQuery calls facebookCb by name when the request finishes.
 */
package com.tormeren.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.androidquery.AQuery;
import com.androidquery.auth.FacebookHandle;
import com.androidquery.callback.AjaxStatus;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tormeren.app.adapter.MenuListAdapter;

import org.json.JSONObject;

@EActivity(R.layout.profile_activity)
public class ProfileActivity extends MenuBaseActivity {
	
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Permissions are passed as one comma-separated string.
	 */
	private static String PERMISSIONS = "read_stream,user_photos,user_likes";
	
	@ViewById
	TextView userName;
	
	@ViewById
	TextView labelText;
	
	@ViewById
	Button myButton;
	
    /**
     * Request code for the sign-in activity; onActivityResult matches it to route the result to
     * the handle.
     */
    private final int ACTIVITY_SSO = 1000;

    private AQuery aq;

    private FacebookHandle handle;


    @Bean
    MenuListAdapter adapter;

    String label;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        aq = new AQuery(this);
        auth_facebook_sso();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflater is fetched but nothing is inflated; returning true still lets the options
        // menu show.
        getSupportMenuInflater();
	        
        return true;

    }
    @AfterViews
    void afterViews() {
        
    }
    
    @Click
    void myButtonClicked() {
        
    } 

    public void onPageSelected(int position) {

        // Keeps the action bar tab in step with the page index; position must be a valid tab
        // index.
        ActionBar.Tab tab = getSupportActionBar().getTabAt(position);
        getSupportActionBar().selectTab(tab);

    }
    
    /* Facebook autentificare cu  SSO */

    public void auth_facebook_sso(){
        
        /* Give facebook application id and permissions.
         * AQuery internally creates a Facebook API object and authorize with the permissions. */
        
        handle = new FacebookHandle(this, APP_ID, PERMISSIONS);
       
        // Starts the single sign-on flow with ACTIVITY_SSO as its request code.
        handle.sso(ACTIVITY_SSO);
        		
        /* Choose a url for graph.facebook.com, JSONObject as return type, assign a callback. */
        String url = "https://graph.facebook.com/me";

        
        Dialog pd = new Dialog(this);
        pd.setTitle("Loading...");
        
        /* Provides AQuery the Facebook handle, and a progress dialog for the duration of the request. */
        
        aq.auth(handle).progress(pd).ajax(url, JSONObject.class, this, "facebookCb");
        
    }

    public void facebookCb(String url, JSONObject jo, AjaxStatus status){
        
        handle.getToken();
        
        // jo is null when the request failed, and then both views keep their current text.
        if(jo != null){
            String name = jo.optString("name");
            
            myButton.setText(name);
            userName.setText(name);
        } 
    }
    
    
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode){
            
            case ACTIVITY_SSO:
                
                if(handle != null){
                //Passes the result to the handle to finish login
                handle.onActivityResult(requestCode, resultCode, data);                
                }
                
            break;
        
        }

        
    }
    
    @Background
    void doSomethingInBackground() {
    	

    	// Hands off to the UI-thread method, which has an empty body.
    	doSomethingElseOnUiThread();
       
    }
    
    @UiThread
    void doSomethingElseOnUiThread() {
    }


}
