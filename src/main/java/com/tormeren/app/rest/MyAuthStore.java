package com.tormeren.app.rest;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.api.Scope;

//this EBean comes from androidannotation

@EBean(scope = Scope.Singleton)
public class MyAuthStore {
	
	//userName goes here
	public String getUsername() {
        // Constant: every call returns the same string. Nothing is read from storage.
        return "HG2";
    }

    /**
     * Constant value, the same on every call.
     */
    public String getPassword() {
        return "42";
    }
}
