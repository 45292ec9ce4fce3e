/*
 * Shows the images for a keyword URI and item index, both read from the launching intent, as a
 * full-screen horizontal slideshow that opens at the page given by the initial-position extra. The
 * list button switches to SlideShowPreviewActivity with the same extras and finishes this
 * activity, and on stop the shown page is written back into the intent.
 */
package com.evlalor.cashew.item.slideshow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.tool.MiscUtils;

public class SlideShowActivity extends SherlockActivity {
	private SlideShowLayout layout;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// shall we keep on?
		if (!AppConfig.hasResultSet()) {
			finish();
			return;
		}

		getSupportActionBar().hide();

		setContentView(R.layout.slideshow);

		// get extras
		Intent extras = getIntent();
		String kwUri = extras.getStringExtra(SlideShowPreviewActivity.EXTRA_KWURI);
		int initialPos = extras.getIntExtra(SlideShowPreviewActivity.EXTRA_INITIALPOSITION, 0);
		// Defaults to -1 when the extra is absent.
		int itemIndex = extras.getIntExtra(SlideShowPreviewActivity.EXTRA_ITEMINDEX, -1);

		// forget initial position
		extras.removeExtra(SlideShowPreviewActivity.EXTRA_INITIALPOSITION);

		// create adapter
		SingleImageAdapter adapter = new SingleImageAdapter(kwUri, itemIndex);

		// configure layout
		layout = (SlideShowLayout) findViewById(R.id.slideshow);
		// The layout reads this during its first layout pass, so it must be set before the view is
		// laid out.
		layout.setInitialPosition(initialPos);
		layout.setAdapter(adapter);

		// handle button
		final Button buttonList = (Button) findViewById(R.id.button_list);
		buttonList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SlideShowActivity.this, SlideShowPreviewActivity.class);
				intent.putExtras(SlideShowActivity.this.getIntent());
				startActivity(intent);
				finish();
			}
		});
	}

	public void onDestroy() {
		super.onDestroy();

		MiscUtils.recycleView(findViewById(R.id.SlideshowRootView));
		System.gc();
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();

		// Extras copied from this intent, as the list button does, then carry the shown page; with
		// a view width of 1000 pages sit 1100 apart, so a scroll of 2300 rounds to index 2.
		getIntent().putExtra(SlideShowPreviewActivity.EXTRA_INITIALPOSITION, layout.getCurrentIndex());
	}
}
