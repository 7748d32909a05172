/*
 * Inflates the splash screen layout and binds its progress bar and text view to the fields that
 * SplashScreenFragment exposes.
 */
package com.lorrorio.code.gartevan.android.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrorio.code.android.web.SplashScreenFragment;
import com.lorrorio.code.gartevan.android.R;

import java.util.logging.Logger;

public class GartevanSplashScreenFragment extends SplashScreenFragment {
	private static final Logger log = Logger
			.getLogger(GartevanSplashScreenFragment.class.getName());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.splashscreen, container, false);

        // progressBar and textView are not declared here, so assigning them is how this subclass
        // gives its own views to the base class.
        progressBar = (ProgressBar) view.findViewById(R.id.splash_progress_bar);
        textView = (TextView) view.findViewById(R.id.splash_text);
        
        return view;
    }
    
}
