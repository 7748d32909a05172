/*
 * Shows an error message and description with two buttons: reload and clear data. setError stores
 * the text and updates the views only once they exist, so text set before the view is built is
 * still applied in onCreateView. Reload blanks the text, hides this fragment and asks the activity
 * to load the configured host URL. Clear data opens a confirmation dialog whose Yes button sends
 * the CLEAR_JS_DATA_MESSAGE action, which Hookz registers for. setActivity must be called first,
 * or both buttons do nothing.
 */
package com.lorrorio.code.gartevan.android.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorrorio.code.android.web.HidableFragment;
import com.lorrorio.code.android.web.bridge.WebViewControls;
import com.lorrorio.code.gartevan.android.R;
import com.lorrorio.code.gartevan.android.GartevanPublicActivity;

import net.gartevan.android.control.ApplicationConfig;
import net.gartevan.android.control.Broadcasts;

public class ErrorFragment extends HidableFragment
        implements View.OnClickListener {

	public static final String CLEAR_JS_DATA_MESSAGE = "net.gartevan.android.intent.action.CLEAR_JS_DATA_MESSAGE";

	GartevanPublicActivity joulActivity;
	TextView messageView;
	TextView descView;
	Button reloadWebView;
	ImageButton clearData;
	
	/**
	 * The last values passed to setError, kept so that onCreateView can apply them when the view
	 * is inflated after setError was called.
	 */
	String text, desc;

	/**
	 * Built once by lazyClearDataDialog and reused after that; it stays null until an activity has
	 * been set.
	 */
	AlertDialog clearDataDialog;

	public ErrorFragment setActivity(GartevanPublicActivity activity) {
		this.joulActivity = activity;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.error, container, false);
		reloadWebView = (Button) v.findViewById(R.id.reloadWebView);
		clearData = (ImageButton) v.findViewById(R.id.clear);
		messageView = (TextView) v.findViewById(R.id.errorText);
		descView = (TextView) v.findViewById(R.id.errorDescription);
		
		reloadWebView.setOnClickListener(this);
		clearData.setOnClickListener(this);
		
		if (text != null) messageView.setText(text);
		if (desc != null) descView.setText(desc);
		
		// prepare dialog
		lazyClearDataDialog();
		
		return v;
	}

	/**
	 * A null argument leaves the current view text as it is, and the views are only touched after
	 * onCreateView has bound them.
	 */
	public void setError(String err, String desc) {
		this.text = err;
		this.desc = desc;
		if (text != null && messageView != null)
			messageView.setText(err);
		if (this.desc != null && descView != null)
			descView.setText(this.desc);
	}

	public void onReloadWebView() {
		if (joulActivity == null) return;
		
		// Empty, non-null strings, so both the stored and the shown text are blanked before the
		// fragment is hidden.
		setError("","");
		this.hide(joulActivity.getFragmentManager());
		
		joulActivity.messageUnique(
				GartevanPublicActivity.LOAD_URL_MESSAGE, new WebViewControls(
						ApplicationConfig.get().getHostUrl()));
	}
	
	public void onClearData() {
		if (lazyClearDataDialog() != null) clearDataDialog.show();
	}
	
	protected AlertDialog lazyClearDataDialog() {
		if (clearDataDialog != null) return clearDataDialog; 
		// Without an activity there is no context for the builder, so this returns null and
		// onClearData shows nothing. A later call tries again.
		if (joulActivity == null) return null;
		
		clearDataDialog = new AlertDialog.Builder(joulActivity)
		.setMessage(R.string.should_we_erase_data)
		.setTitle(R.string.erase_data_title)
		.setNegativeButton(com.lorrorio.code.android.R.string.no, null)
		.setPositiveButton(com.lorrorio.code.android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Broadcasts.send(new Intent(CLEAR_JS_DATA_MESSAGE));
						dialog.dismiss();
					}
				}).create();
		
		clearDataDialog.hide();
		
		return clearDataDialog;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.reloadWebView) {
			onReloadWebView();
		} else if (v.getId() == R.id.clear) {
			onClearData();
		}
	}
}
