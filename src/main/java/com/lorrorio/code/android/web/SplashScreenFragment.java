/*
 * An abstract splash fragment that shows either a message or a progress value from
 * JsonSplashScreenOptions. Its TextView and ProgressBar must be injected with the setters first,
 * and either one may be missing.
 */
package com.lorrorio.code.android.web;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrorio.code.android.web.bridge.JsonSplashScreenOptions;

public abstract class SplashScreenFragment extends HidableFragment {

	private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger(SplashScreenFragment.class.getName());

	protected ProgressBar progressBar;
	protected TextView textView;
	protected boolean displayed;

	/**
	 * Text takes priority: when it is present, progress is ignored and the bar is made INVISIBLE,
	 * which keeps its layout space. Progress is a fraction scaled by the bar's maximum, so max 100
	 * and 0.42 give 42. Missing views are only logged, and options with neither value change
	 * nothing.
	 */
	public void update(final JsonSplashScreenOptions options) {
		if(options.text != null) {
			if(textView != null) {
				textView.setText(options.text);
				if(progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			} else {
				log.warning("[SPLASH] no TextView to display " + options.text);
			}
		}
		else if(options.progress != null) {
			if(progressBar != null) {
				if(textView != null) {
					textView.setText("");
				}
				progressBar.setProgress((int)(progressBar.getMax() * options.progress));
				progressBar.setVisibility(View.VISIBLE);
			} else {
				log.warning("[SPLASH] no ProgressBar to set progress to " + options.progress);
			}
		}
	}

	public void hideProgressBar() {
		if(progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}		
	}

	public void setTextView(final TextView textView) {
		this.textView = textView;
	}

	public void setProgressBar(final ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * Hides the bar before the fragment is torn down.
	 */
	@Override
	public void onDestroy() {
		if(progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		super.onDestroy();
	}
}
