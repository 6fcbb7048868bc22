/*
 * Shows the reviews of one property. onCreate starts a worker-thread fetch keyed by the property's
 * provider, its id and the app version. On success, the UI-thread step fills the list through a
 * ReviewAdapter built from the same array, or shows the empty view when none come back. afterViews
 * sets the title, the plural count label from the reviewQty extra and a one-second rating
 * animation, and makes each row tap open ReviewDetailActivity_ with that row's review. initAuth
 * points the REST client at the API root and attaches the auth interceptor once injection is done.
 */
package com.tormeren.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.Window;
import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.tormeren.app.adapter.ReviewAdapter;
import com.tormeren.app.domain.Property;
import com.tormeren.app.domain.Review;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.ProgressBarAnimation;
import com.tormeren.app.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@EActivity(R.layout.reviews_activity)
public class ReviewsActivity extends MenuBaseActivity {
	
	@Bean
	MyAuthInterceptor authInterceptor;

	@ViewById
	TextView empty;
	@ViewById
	ListView listView;

	@ViewById
	ProgressBar ratingNew;
	
	@ViewById
	TextView reviewsQty;

	/**
	 * Required: afterViews and the fetch dereference it and its rating with no null check.
	 */
	@Extra
	Property property;

	/**
	 * Feeds only the count label; the list size comes from the fetched array.
	 */
	@Extra
	int reviewQty;

	/**
	 * Null until the fetch succeeds, then shared by the adapter and the row click listener.
	 */
	Review[] reviews;

	AQuery aq;

	@RestService
	RestClient restClient;

	@Bean
	Utils utils;

	private Context getActivity() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this precedes
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		aq = new AQuery(this);
		doSomethingInBackground();
		
		WeHostelApplication.getMixPanel().track("On Reviews: Load", null);
	}
	
	

	@AfterViews
	public void afterViews() {
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions line up with this array because the adapter's items are
				// Arrays.asList(reviews), a list view over the same array.
				ReviewDetailActivity_.intent(getActivity()).property(property).review(reviews[position]).start();
			}
		});
		
		getSupportActionBar().setTitle(property.getName());

		Resources res = getResources();
		// reviewQty both picks the plural form and is formatted into it, so 1 and 5 select
		// different entries of R.plurals.reviews.
		String reviewsNum = res.getQuantityString(R.plurals.reviews, reviewQty, reviewQty);
		reviewsQty.setText(reviewsNum);

		// Animate the rating
		if (property.getRating().getAverage_rating() != 0 && property.getRating().getStar_rating() != 0) {
			// Both ratings are nonzero here, so the average rating is animated from 0 over one
			// second, as in the list.
			ProgressBarAnimation anim = new ProgressBarAnimation(ratingNew, 0, property.getRating().getAverage_rating());
			anim.setDuration(1000);
			ratingNew.startAnimation(anim);
		} else {
			// When either rating is zero, the star rating is used instead, scaled by 20, so a star
			// rating of 4 animates to 80.
			ProgressBarAnimation anim = new ProgressBarAnimation(ratingNew, 0, property.getRating().getStar_rating() * 20);
			anim.setDuration(1000);
			ratingNew.startAnimation(anim);
		}
	}

	@Click
	public void writeReview() {
		WriteReviewActivity_.intent(this).property(property).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater();
		return true;
	}

	@UiThread
	void doSomethingElseOnUiThread() {
		// Reached only after a successful fetch; it turns the spinner off before showing the
		// results.
		utils.progressBarIndeterminate(this, false);
		ReviewAdapter reviewAdapter = new ReviewAdapter();
		reviewAdapter.setContext(this);
		reviewAdapter.setItems(Arrays.asList(reviews));
		reviewAdapter.setAQuery(aq);
		listView.setAdapter(reviewAdapter);
		
		// An empty array hides the list and shows the empty text; otherwise both keep their layout
		// visibility.
		if (reviews.length == 0) {
			listView.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		}
	}

	@Background
	void doSomethingInBackground() {
		utils.progressBarIndeterminate(this, true);
		// If this call fails, the UI step below never runs: the list stays unfilled and a toast
		// tells why.
		try {
			reviews = restClient.getReviews(property.getProvider(), property.getProperty_id(), utils.getAppVersion(this));
			doSomethingElseOnUiThread();
		} catch (RestClientException e) {
			utils.progressBarIndeterminate(this, false);
			utils.showToast(this, R.string.restError);
		}
	}
	
	/**
	 * Replaces the template's interceptor list with a new one holding only authInterceptor, so
	 * every call through restClient passes through it.
	 */
	@AfterInject
	void initAuth() {
		restClient.setRootUrl(WeHostelApplication.getAPI_URL());
		RestTemplate restTemplate = restClient.getRestTemplate();
		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(authInterceptor);
		restTemplate.setInterceptors(interceptors);
	}
}
