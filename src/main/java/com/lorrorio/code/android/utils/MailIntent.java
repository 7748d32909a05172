/*
 * Fluent builder for a send intent: each setter stores an extra and returns this, so calls chain.
 * The file-list constructor switches to the multiple-send action with a list of stream URIs.
 */
package com.lorrorio.code.android.utils;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.logging.Logger;

public class MailIntent extends Intent
{
	private static final Logger log = Logger.getLogger(MailIntent.class.getName());

	public MailIntent() {
		super(ACTION_SEND);
		setType("text/plain");
	}
	public MailIntent(String pType)	{
		super(ACTION_SEND);
		setType(pType);
	}
	public MailIntent(String pType, String[] files)	{
		super(ACTION_SEND_MULTIPLE);
		setType(pType);
		attachFiles(files);
	}

	public MailIntent to(String[] pAddr) {
		putExtra(EXTRA_EMAIL, pAddr);
		return this;
	}

	public MailIntent to(String pAddr) {
		putExtra(EXTRA_EMAIL, new String[]{pAddr});
		return this;
	}

	public MailIntent subject(String pSubject) {
		putExtra(EXTRA_SUBJECT, pSubject);
		return this;
	}

	public MailIntent attachFile(String pPath) {
		putExtra(EXTRA_STREAM, Uri.parse("file://"+pPath));
		return this;
	}

	public MailIntent body(String pText) {
		putExtra(EXTRA_TEXT, pText);
		return this;
	}

	/**
	 * Each path is also logged at SEVERE level, and an empty array yields an empty list.
	 */
	protected MailIntent attachFiles(String[] files)
	{
		ArrayList<Uri> uris = new ArrayList<Uri>(files.length);
		for (String file : files) {
			uris.add(Uri.parse("file://" + file));
			log.severe(file);
		}
		putParcelableArrayListExtra(EXTRA_STREAM, uris);

		return this;
	}

}
