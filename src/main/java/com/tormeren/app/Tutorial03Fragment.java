/*
 * Last tutorial page, a survey of how the user found the app. After view binding, top and bottom
 * get decoded tutorial backgrounds. Tapping skip, top or bottom records a skip event and finishes
 * the host activity without sending the survey. Each answer button passes a fixed label to onSend,
 * which starts a worker-thread post of that label with platform and version fields, records an
 * answered event and opens MainActivity_ without waiting for the post.
 */
package com.tormeren.app;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@EFragment(R.layout.tutorial_03_fragment)
public class Tutorial03Fragment extends Fragment {
	@ViewById
	LinearLayout top;
	@ViewById
	RelativeLayout bottom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@SuppressWarnings("deprecation")
	@AfterViews
	void afterViews() {

		if (Build.VERSION.SDK_INT >= 16) {
			top.setBackground(new BitmapDrawable(getResources(), Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.tutorial_top_03, 200, 150)));
		} else {
			top.setBackgroundDrawable(new BitmapDrawable(getResources(), Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.tutorial_top_03, 200, 150)));
		}

		if (Build.VERSION.SDK_INT >= 16) {
			// The bottom image is decoded with larger size arguments, 520 by 830, than the 200 by
			// 150 used for the top.
			bottom.setBackground(new BitmapDrawable(getResources(), Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.tutorial_bottom_03, 520, 830)));
		} else {
			bottom.setBackgroundDrawable(new BitmapDrawable(getResources(), Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.tutorial_bottom_03, 520, 830)));
		}
	}

	@Click({ R.id.skip, R.id.top, R.id.bottom })
	void next() {
		WeHostelApplication.getMixPanel().track("On Survey: Skip", null);
		// Ends the host activity; no survey request is made on this path.
		getActivity().finish();
	}

	@Click(R.id.facebook)
	void onFacebook() {
		// The label string is the referral value sent, and several differ from their button ids:
		// spotify sends "SpotifyPandora" and addinapp sends "AdInApp".
		onSend("Facebook");
	}

	@Click(R.id.twitter)
	void onTwitter() {
		onSend("Twitter");
	}

	@Click(R.id.spotify)
	void onSpotify() {
		onSend("SpotifyPandora");
	}

	@Click(R.id.addinapp)
	void onAppad() {
		onSend("AdInApp");
	}

	@Click(R.id.email)
	void onEmail() {
		onSend("Email");
	}

	@Click(R.id.cardposter)
	void onCard() {
		onSend("CardPoster");
	}

	@Click(R.id.news)
	void onNews() {
		onSend("News");
	}

	@Click(R.id.ambassador)
	void onAmbassador() {
		onSend("Ambassador");
	}

	@Click(R.id.friend)
	void onFriend() {
		onSend("Friend");
	}

	void onSend(String selected) {
		// Only schedules the request, so MainActivity_ starts at once; this fragment's own
		// activity is not finished here.
		doSomethingInBackground(selected);
		WeHostelApplication.getMixPanel().track("On Survey: Answered", null);
		MainActivity_.intent(getActivity()).start();
	}

	@RestService
	RestClient restClient;

	@Bean
	Utils utils;

	@Background
	void doSomethingInBackground(String selected) {
		try {
			// Fields are kept in insertion order. referral holds the label, and the app version is
			// sent twice, under app_version and under tacv.
			MultiValueMap<String, String> mvMap = new LinkedMultiValueMap<String, String>();
			mvMap.add("referral", selected);
			mvMap.add("platform", "Android");
			mvMap.add("app_version", utils.getAppVersion(getActivity()));
			mvMap.add("tacp", "android");
			mvMap.add("tacv", utils.getAppVersion(getActivity()));
			restClient.downloadSources(mvMap);
		} catch (RestClientException e) {
			// Failures are only logged at debug level; by then the user has already moved on to
			// MainActivity_.
			Log.d("REST", "Error sending survey");
		}
	}

	/**
	 * Gives restClient its root URL and authInterceptor as its only interceptor before the survey
	 * post can use it.
	 */
	@AfterInject
	void initAuth() {
		restClient.setRootUrl(WeHostelApplication.getAPI_URL());
		RestTemplate restTemplate = restClient.getRestTemplate();
		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(authInterceptor);
		restTemplate.setInterceptors(interceptors);
	}

	@Bean
	MyAuthInterceptor authInterceptor;
}
