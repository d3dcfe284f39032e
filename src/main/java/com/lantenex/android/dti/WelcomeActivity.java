/*
 * Shows a start screen that checks network reachability, then offers either to open the web portal
 * or to retry. onCreate stacks three fragments: a view-less network checker, the welcome info
 * screen, and a splash screen. The splash is added last, so it covers the welcome screen until the
 * timer or onPause removes it. onResume makes this activity the listener of the checker and of the
 * welcome screen and starts a connection test. The checker's onComplete stores the result and
 * rewrites the screen text, the screen's button calls onAction, and onStop detaches both
 * listeners.
 */
package com.lantenex.android.dti;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends FragmentActivity implements
                                                         NetworkCheckerFragment.OnCompletionListener,
                                                         InfoScreenFragment.OnActionListener {
	
	private final static String TAG = "WelcomeActivity";
	
	private FragmentManager mFragmentManager = null;

	private NetworkCheckerFragment mNetworkChecker = null;
	private SplashScreenFragment mSplashScreen = null;
	private InfoScreenFragment mWelcomeScreen = null;

	private Timer mTimer = null;

	/**
	 * Holds the last test result. It is reset to false whenever a test starts, so the button
	 * retries until onComplete reports success.
	 */
	private boolean mConnectionAvailable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFragmentManager = getSupportFragmentManager();
		
		mConnectionAvailable = false;
		
        // Each add method looks its fragment up by tag first, so fragments restored by the
        // FragmentManager are reused instead of added a second time.
        addNetworkChecker();
		addWelcomeScreen(); // --> set network result in completion listener
		addSplashScreen();
		startSplashTimer();
	}
	
	private void addNetworkChecker() {
		mNetworkChecker = (NetworkCheckerFragment)mFragmentManager.findFragmentByTag(Dti.FRAGMENT_NETWORK_TAG);
		if (mNetworkChecker == null) {
    		mNetworkChecker = new NetworkCheckerFragment();

    		FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.add(mNetworkChecker, Dti.FRAGMENT_NETWORK_TAG); // no content view (id = 0)
            ft.commit();
		}
	}
	
	private void addWelcomeScreen() {
        mWelcomeScreen = (InfoScreenFragment)mFragmentManager.findFragmentByTag(Dti.FRAGMENT_WELCOME_TAG);
        if (mWelcomeScreen == null) {
            mWelcomeScreen = new InfoScreenFragment();           
            mWelcomeScreen.setTitleVisible(true);
    		mWelcomeScreen.setButtonVisible(true);
    		mWelcomeScreen.setButtonEnabled(true);
    		// Runs before the screen is shown, while mConnectionAvailable is still false, so the
    		// first message and button label are the error ones until onComplete reports success.
    		updateWelcomeScreen();
            
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.add(android.R.id.content, mWelcomeScreen, Dti.FRAGMENT_WELCOME_TAG);
            ft.commit();
        }
	}
	
	/**
	 * Picks the message and button labels from mConnectionAvailable. For example, a result of true
	 * from the checker gives the success message and a button that opens the portal.
	 */
	private void updateWelcomeScreen() {
		mWelcomeScreen.setTitleRes(R.string.welcome_title_text);
		if (mConnectionAvailable) {
			mWelcomeScreen.setTextRes(R.string.welcome_success_message_text);
			mWelcomeScreen.setButtonRes(R.string.welcome_success_button_text);
		}
		else {
			mWelcomeScreen.setTextRes(R.string.welcome_error_message_text);
			mWelcomeScreen.setButtonRes(R.string.welcome_error_button_text);
		}
	}
	
	private void addSplashScreen() {
        mSplashScreen = (SplashScreenFragment)mFragmentManager.findFragmentByTag(Dti.FRAGMENT_SPLASH_TAG);
        if (mSplashScreen == null) {
            mSplashScreen = new SplashScreenFragment();
            
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.add(android.R.id.content, mSplashScreen, Dti.FRAGMENT_SPLASH_TAG);
            ft.commit();
        }
	}
	
	/**
	 * Removes the fragment held in mSplashScreen. It is reached from both the timer task and
	 * onPause.
	 */
	private void removeSplashScreenFragment() {
		mFragmentManager.beginTransaction().remove(mSplashScreen).commit();
	}

	private void startSplashTimer() {
		mTimer = new Timer();
		// The splash is removed SPLASH_MIN_TIME_MILLIS after onCreate, on the main thread.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeSplashScreenFragment();
					}
				});
			}
		}, Dti.SPLASH_MIN_TIME_MILLIS);
	}

	private void cancelSplashTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Listeners are attached before checkConnectionStatus, so a test that finishes right away
		// still reaches this activity.
		if (mNetworkChecker != null) {
			mNetworkChecker.setCompletionListener(this);
		}
		
		if (mWelcomeScreen != null) {
			mWelcomeScreen.setOnActionListener(this);
		}
		
		checkConnectionStatus();
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling first keeps a pending timer task from removing the splash after the activity
		// has paused.
		cancelSplashTimer();
		removeSplashScreenFragment();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (mNetworkChecker != null) {
			mNetworkChecker.removeCompletionListener();
		}
		
		if (mWelcomeScreen != null) {
			mWelcomeScreen.removeOnActionListener();
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}	
	
	/**
	 * Requires onCreate to have set mNetworkChecker and mWelcomeScreen. It shows the loading
	 * state, then starts a test unless one is already running. In both cases onComplete later
	 * clears the loading state.
	 */
	private void checkConnectionStatus() {
		mConnectionAvailable = false;
		mWelcomeScreen.setProgressLoading(true);
		
		int status = mNetworkChecker.getConnectionTestStatus();
		switch (status) {
		case NetworkCheckerFragment.CONNECTION_STATUS_IN_PROGRESS:
			// no new test is started for this status
			break;
		default:
			mNetworkChecker.startConnectionTest();
			break;
		}
	}

	private void openWebPortal() {
		Uri portalUri = Uri.parse(Dti.WISE_URL);
		Intent webIntent = new Intent(Intent.ACTION_VIEW, portalUri);
		startActivity(webIntent);
	}

	@Override
	public void onComplete(boolean result) {
		mConnectionAvailable = result;
		mWelcomeScreen.setProgressLoading(false);
		updateWelcomeScreen();
	}

	@Override
	public void onAction() {
		if (mConnectionAvailable) {
			openWebPortal();
		}
		else {
			checkConnectionStatus();
		}
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
}
