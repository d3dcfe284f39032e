/*
 * Gives the splash fragment its view, inflated from splash_layout, and nothing else.
 */
package com.lantenex.android.dti;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Opaque splash that covers the welcome panel until WelcomeActivity removes it.
 */
public class SplashScreenFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passing false leaves attaching to the fragment manager; attaching here as well would
		// make its own add fail, because the view would already have a parent.
		return inflater.inflate(R.layout.splash_layout, container, false);
	}
}
