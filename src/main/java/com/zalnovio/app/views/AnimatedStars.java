/*
 * Builds a RelativeLayout that inflates a star layout and plays a zoom-and-fade animation on three
 * of its star images as soon as it is constructed. Both constructors store the context and call
 * init, which finds the images, loads and times their animations, starts them, and attaches
 * listeners that chain each zoom-in to a fade-out and each fade-out back to a zoom-in. Per-star
 * counters shared with those listeners limit the repeats to num.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalnovio.app.R;

public class AnimatedStars extends RelativeLayout {
	
	@SuppressWarnings("unused")
	private ImageView star1, star2, star3, star4;
	/**
	 * num caps how many times each star's zoom-in is restarted, and each counter records the
	 * restarts so far; with num = 1 each star plays zoom-in then fade-out twice and then stops.
	 */
	private int num = 1, counter2, counter3, counter4;
	private Animation zoomIn1, fadeOut1, zoomIn2, fadeOut2, zoomIn3, fadeOut3, zoomIn4, fadeOut4;
	/**
	 * Kept so init can reach the layout inflater and load the animation resources.
	 */
	private Context context;
	
	
	public AnimatedStars(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public AnimatedStars(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	
	Animation.AnimationListener zoomIn1Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	};
		
	
	Animation.AnimationListener fadeOut1Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	};
	
	// Each star alternates zoom-in and fade-out; the fade-out restarts the zoom-in up to num times.
	Animation.AnimationListener zoomIn2Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// Starting the fade on end means it begins only after the zoom, including its start
			// offset, has finished.
			star2.startAnimation(fadeOut2);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	};
	
	Animation.AnimationListener fadeOut2Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// The check comes before the increment, so with counter2 starting at 0 the zoom
			// restarts exactly num times before the chain ends here.
			if(counter2 < num) {
				star2.startAnimation(zoomIn2);
				counter2++;
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	};
	
	Animation.AnimationListener zoomIn3Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			star3.startAnimation(fadeOut3);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	};
	
	Animation.AnimationListener fadeOut3Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// Same cap as star2, but with this star's own counter, so each star stops
			// independently.
			if(counter3 < num) {
				star3.startAnimation(zoomIn3);
				counter3++;
			}		
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	};
	
	Animation.AnimationListener zoomIn4Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			star4.startAnimation(fadeOut4);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	};
	
	Animation.AnimationListener fadeOut4Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			if(counter4 < num) {
				star4.startAnimation(zoomIn4);
				counter4++;
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	};
	
	
	private void init() {	
		// Inflated with attachToRoot false so the returned view is the layout's own root, which
		// the cast relies on; it is added to this view at the end of init.
		RelativeLayout starScreen = (RelativeLayout) ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.scratch_stars, this, false);	
		star2 = starScreen.findViewById(R.id.star2_animation);
		star3 = starScreen.findViewById(R.id.star3_animation);
		star4 = starScreen.findViewById(R.id.star4_animation);
 
		// Each star gets its own Animation objects, even for the shared fade_out resource, because
		// listeners are set per object.
		zoomIn2 = AnimationUtils.loadAnimation(context, R.anim.zoom_in_85);
		fadeOut2 = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		zoomIn3 = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
		fadeOut3 = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		zoomIn4 = AnimationUtils.loadAnimation(context, R.anim.zoom_in_70);
		fadeOut4 = AnimationUtils.loadAnimation(context, R.anim.fade_out);
	
		// Different offsets and zoom durations keep the stars out of step; star2's cycle lasts 250
		// + 600 + 600 = 1450 ms, and the offset applies again on each restart, so with num = 1 it
		// ends after about 2900 ms.
		zoomIn2.setStartOffset(250);
		zoomIn2.setDuration(600);
		fadeOut2.setDuration(600);
		zoomIn3.setStartOffset(100);
		zoomIn3.setDuration(500);
		fadeOut3.setDuration(600);
		zoomIn4.setStartOffset(300);
		zoomIn4.setDuration(750);
		fadeOut4.setDuration(600);
		
		star2.setAnimation(zoomIn2);	
		star2.setAnimation(fadeOut2);
		star3.setAnimation(zoomIn3);	
		star3.setAnimation(fadeOut3);
		star4.setAnimation(zoomIn4);	
		star4.setAnimation(fadeOut4);
		
		// Reset before the first start so every fade-out counts restarts from zero.
		counter2 = 0; counter3 = 0; counter4 = 0;
		
		
		star2.startAnimation(zoomIn2);	
		star3.startAnimation(zoomIn3);	
		star4.startAnimation(zoomIn4);	
		
		
		// Listeners are set right after starting; startAnimation only schedules the animation for
		// a later drawing pass, so they are in place before any end callback fires.
		zoomIn2.setAnimationListener(zoomIn2Listener);
		fadeOut2.setAnimationListener(fadeOut2Listener);
		zoomIn3.setAnimationListener(zoomIn3Listener);
		fadeOut3.setAnimationListener(fadeOut3Listener);
		zoomIn4.setAnimationListener(zoomIn4Listener);
		fadeOut4.setAnimationListener(fadeOut4Listener);
		
		addView(starScreen);
	}
	
	
}
