/*
 * One screen pushed onto a TabStack, holding its title, key, arguments and fragment; TabStack.push
 * sets index to the entry's position.
 */
package com.evlalor.cashew.activity;

import android.os.Bundle;

import com.evlalor.cashew.activity.fragment.BaseCashewFragment;

public final class TabEntry {
	int index = -1;
	public String title;
	public String key;
	public Bundle args;
	public BaseCashewFragment fragment;
	
	public TabEntry(String title, String key, BaseCashewFragment fragment) {
		this.title = title;
		this.key = key;
		this.args = null;
		this.fragment = fragment;
	}
	
	@Override
	public final boolean equals(Object o) {
		// Equal only to a TabStack whose url matches this key; comparing two entries is always
		// false.
		if (o instanceof TabStack)
			return key.equals(((TabStack) o).url);
		return false;
	}
}
