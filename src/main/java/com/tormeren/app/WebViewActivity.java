package com.tormeren.app;

import android.webkit.WebView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * Shows the page given in the URL extra (about, terms).
 */
@EActivity(R.layout.web_view_activity)
public class WebViewActivity extends MenuBaseActivity {

	@Extra String URL;

	@ViewById WebView webView;

	@AfterViews
	void afterViews() {
		webView.loadUrl(URL);
	}
}
