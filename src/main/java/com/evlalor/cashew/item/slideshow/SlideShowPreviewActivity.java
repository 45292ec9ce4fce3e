/*
 * Lists the images for the keyword URI and item index from the launching intent through a
 * GridSlideshowAdapter, which is loaded right after it is set. Tapping an image opens
 * SlideShowActivity at that position with the same extras and finishes this activity, so the two
 * screens replace each other instead of stacking.
 */
package com.evlalor.cashew.item.slideshow;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListActivity;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.tool.MiscUtils;

public class SlideShowPreviewActivity extends SherlockListActivity {
	/**
	 * Extra keys shared with SlideShowActivity, which reads all three from its intent.
	 */
	public static final String	EXTRA_KWURI				= "kwUri";
	public static final String	EXTRA_ITEMINDEX			= "itemIndex";
	public static final String	EXTRA_INITIALPOSITION	= "initialPosition";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// shall we keep on?
		if (!AppConfig.hasResultSet()) {
			// Without a result set the activity closes before building any view.
			finish();
			return;
		}

		getSupportActionBar().hide();

		setContentView(R.layout.slideshow_preview);

		// get extras
		Intent extras = getIntent();
		final String kwUri = extras.getStringExtra(EXTRA_KWURI);
		final int itemIndex = extras.getIntExtra(EXTRA_ITEMINDEX, -1);

		// create adapter
		GridSlideshowAdapter preAdapter = new GridSlideshowAdapter(kwUri, itemIndex);
		setListAdapter(preAdapter);

		// load adapter
		preAdapter.load();

		// provide click listener, to open the slideshow activity
		preAdapter.setClickListener(new GridSlideshowAdapter.OnImageClickListener() {
			public void onImageClick(int position) {
				Intent intent = new Intent(SlideShowPreviewActivity.this, SlideShowActivity.class);
				intent.putExtras(SlideShowPreviewActivity.this.getIntent());
				// Put after the copied extras so the tapped position overrides any initial
				// position already carried in this intent.
				intent.putExtra(EXTRA_INITIALPOSITION, position);
				startActivity(intent);
				finish();
			}
		});
	}
	
	public void onDestroy() {
		super.onDestroy();

		MiscUtils.recycleView(findViewById(R.id.SlideshowpreviewRootView));
		System.gc();
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}
}
