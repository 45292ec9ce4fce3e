/*
 * Slides a view vertically from one offset to another over 500 ms with a slight overshoot, and
 * notifies an optional listener. A null view is ignored.
 */
package com.evlalor.cashew.tool;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

public final class ViewSlider{
	public static void slide (View view, int from, int to, Animation.AnimationListener listener) {
		if(view != null){
			AnimationSet set = new AnimationSet(false);
			TranslateAnimation animation = new TranslateAnimation(0, 0, from, to);
			OvershootInterpolator interpolator = new OvershootInterpolator();
			animation.setInterpolator(interpolator);
			set.addAnimation(animation);
			if (listener != null) {
				set.setAnimationListener(listener);
			}
			set.setDuration(500);
			// Fill before and after keep the view drawn at from before the start and at to after
			// the end. Only where it is drawn changes; its layout position stays the same.
			set.setFillBefore(true);
			set.setFillAfter(true);
			view.startAnimation(set);	
		}									
	}
}
