/*
 * Immutable pair of two int resource ids, one for a description and one for an icon.
 */
package com.tormeren.app.domain;

public class MenuItem{
	public final int descriptionRes;
	public final int iconRes;

	public MenuItem(int descriptionRes, int iconRes){
		this.descriptionRes = descriptionRes;
		this.iconRes = iconRes;
	}
}
