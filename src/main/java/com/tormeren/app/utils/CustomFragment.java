/*
 * Declares an empty support-library Fragment subclass that adds nothing to Fragment.
 */
package com.tormeren.app.utils;

import android.support.v4.app.Fragment;

public class CustomFragment extends Fragment {

}
