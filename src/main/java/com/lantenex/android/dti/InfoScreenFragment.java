/*
 * Shows a retained info screen with a title, body text, one action button and a progress bar,
 * configured through setter calls that may come before or after the view exists. Each setter
 * stores its value in a field and calls the matching update method, which writes to a widget only
 * once onCreateView has found it. onCreateView then replays all stored state, so values set early
 * are applied when the view is built. Button clicks go to the registered OnActionListener, and
 * while progress is loading the button is blanked and disabled.
 */
package com.lantenex.android.dti;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class InfoScreenFragment extends Fragment {
	public static final String TAG = "InfoScreenFragment";
	public static final boolean LOG = false;
	
	private TextView mText;
	private TextView mTitle;
	private Button mButton;
	private ProgressBar mProgress;
	private OnActionListener mOnActionListener;
	
	/**
	 * Resource ids start at -1 and the update methods apply them only when positive, so an unset
	 * or zero id leaves the layout's own text in place.
	 */
	private int mTextRes = -1;
	private int mTitleRes = -1;
	private int mButtonRes = -1;

	private boolean mButtonEnabled = true;
	private boolean mButtonVisible = true;
	private boolean mTitleVisible = true;
	private boolean mProgressLoading = false;

	public interface OnActionListener {
		void onAction();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Retaining the instance keeps the stored ids, flags and listener across activity
		// recreation, and onCreateView applies them to the new views.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.info_layout_new, container, false);
		mText = (TextView) v.findViewById(R.id.info_text_textview_id);
		mTitle = (TextView) v.findViewById(R.id.info_title_textview_id);
		mButton = (Button) v.findViewById(R.id.info_button_id);
		mButton.setOnClickListener(onClickListener);
		mProgress = (ProgressBar) v.findViewById(R.id.info_progress_id);
		
		// Applies state set before the view existed; updateProgress runs last so that, while
		// loading, it overrides the button text and enabled state that updateButton has just set.
		updateTitle();
		updateText();
		updateButton();
		updateProgress();
		
		return v;
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks are ignored while no listener is registered, for example after
			// removeOnActionListener.
			if (mOnActionListener != null) {
				mOnActionListener.onAction();
			}
		}
		
	};
	
	public void removeOnActionListener() {
		mOnActionListener = null;
	}

	public void setOnActionListener(OnActionListener listener) {
		mOnActionListener = listener;
	}
	
	public void setTitleRes(int titleRes) {
		mTitleRes = titleRes;
		updateTitle();
	}
	
	public void setTitleVisible(boolean visible) {
		mTitleVisible = visible;
		updateTitle();
	}

	public void updateTitle() {
		if (mTitle != null) {
			if (mTitleRes > 0) {
				mTitle.setText(mTitleRes);
			}
			if (mTitleVisible) {
				mTitle.setVisibility(View.VISIBLE);
			} else {
				mTitle.setVisibility(View.GONE);
			}
		}
	}
	
	public void setTextRes(int textRes) {
		mTextRes = textRes;
		updateText();
	}
	
	public void updateText() {
		if (mText != null && mTextRes > 0) {
			mText.setText(mTextRes);
		}
	}

	public void setButtonRes(int buttonRes) {
		mButtonRes = buttonRes;
		updateButton();
	}
	
	public void setButtonEnabled(boolean enabled) {
		mButtonEnabled = enabled;
		updateButton();
	}

	public void setButtonVisible(boolean visible) {
		mButtonVisible = visible;
		updateButton();
	}

	public void updateButton() {
		if (mButton != null) {
			mButton.setEnabled(mButtonEnabled);
			if (mButtonRes > 0) {
				mButton.setText(mButtonRes);
			}
			if (mButtonVisible) {
				mButton.setVisibility(View.VISIBLE);
			} else {
				mButton.setVisibility(View.GONE);
			}
		}
	}
	
	public void setProgressLoading(boolean loading) {
		mProgressLoading = loading;
		updateProgress();
	}
	
	public void updateProgress() {
		if (mProgress != null) {
			if (mProgressLoading) {
				mProgress.setVisibility(View.VISIBLE);
				// While loading, a visible button is cleared and disabled, but its stored id and
				// enabled flag stay untouched, so the updateButton call in the else branch
				// restores them once loading stops.
				if (mButton != null && mButtonVisible) {
					mButton.setText("");
					mButton.setEnabled(false);
				}
			} else {
				mProgress.setVisibility(View.GONE);
				updateButton();
			}
		}
	}
}
