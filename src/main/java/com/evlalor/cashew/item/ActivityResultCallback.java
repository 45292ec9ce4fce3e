/*
 * Declares three callbacks an implementer receives: an activity result tied to a fragment, a
 * dismissal, and a fragment change.
 */
package com.evlalor.cashew.item;

import android.content.Intent;

import com.evlalor.cashew.activity.fragment.BaseCashewFragment;

public interface ActivityResultCallback
{
	void onActivityResult(BaseCashewFragment fragment, int requestCode, int resultCode, Intent intent);
	void onDismissed();
	void onFragmentChanged(BaseCashewFragment fragment);
}
