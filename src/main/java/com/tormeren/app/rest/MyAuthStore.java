package com.tormeren.app.rest;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.api.Scope;
import com.tormeren.app.WeHostelApplication;

//this EBean comes from androidannotation

@EBean(scope = Scope.Singleton)
public class MyAuthStore {
	
	//userName goes here
	public String getUsername() {
        // The setting api_username, read by WeHostelApplication at start.
        return WeHostelApplication.getAPI_Username();
    }

    /**
     * The setting api_password, read by WeHostelApplication at start.
     */
    public String getPassword() {
        return WeHostelApplication.getAPI_Password();
    }
}
