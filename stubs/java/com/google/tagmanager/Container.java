// Stand-in for Google Tag Manager v3 Container: an opened tag container, with nothing in it here.
package com.google.tagmanager;

public class Container {

	Container() {
	}
}
