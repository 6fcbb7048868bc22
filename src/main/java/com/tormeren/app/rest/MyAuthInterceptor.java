package com.tormeren.app.rest;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.api.Scope;

import java.io.IOException;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Signs every request of the RestTemplate with HTTP Basic from MyAuthStore's user name and
 * password. MyAuthInterceptor_ injects nothing, so the store is created here.
 */
@EBean(scope = Scope.Singleton)
public class MyAuthInterceptor implements ClientHttpRequestInterceptor {

	private final MyAuthStore authStore = new MyAuthStore();

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
		request.getHeaders().setAuthorization(new HttpBasicAuthentication(authStore.getUsername(), authStore.getPassword()));
		return execution.execute(request, body);
	}
}
