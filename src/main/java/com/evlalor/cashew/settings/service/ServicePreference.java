/*
 * Base for settings rows tied to an outside service, hosted by either a settings fragment or a
 * settings activity. Each constructor stores one host and nulls the other; after detach clears
 * both, getActivity returns null and startIntent must not be called.
 */
package com.evlalor.cashew.settings.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.preference.Preference;

import com.evlalor.cashew.settings.app.AppSettingsActivity;
import com.evlalor.cashew.settings.app.AppSettingsFragment;

public abstract class ServicePreference extends Preference {

	protected AppSettingsFragment fragment;
	protected AppSettingsActivity activity;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ServicePreference(AppSettingsFragment fragment) {
		super(fragment.getActivity());
		this.fragment = fragment;
		this.activity = null;
		// refresh runs inside the base constructor, before subclass fields are set, so overrides
		// must not depend on their own fields.
		refresh();
	}

	public ServicePreference(AppSettingsActivity activity) {
		super(activity);
		this.activity = activity;
		this.fragment = null;
		refresh();
	}

	@SuppressLint("NewApi")
	public Activity getActivity() {
		return fragment != null ? fragment.getActivity() : activity;
	}

	@SuppressLint("NewApi")
	public void startIntent(Intent intent) {
		if (fragment != null)
			fragment.startActivityForResult(intent, 100);
		else
			activity.startActivityForResult(intent, 100);
	}

	public void detach() {
		this.fragment = null;
		this.activity = null;
	}

	public abstract void refresh();
}
