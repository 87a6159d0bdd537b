/*
 * Builds a scanner screen in code: a full-screen RelativeLayout holding either a layered frame
 * animation or a plain large spinner, plus a bottom column with a tip label and an NFC-enable
 * button. With animation on, the frames load in a background LoadBitmapTask. animationStatus_
 * tracks that load, so a startProgressingAnimation call made during loading is held until
 * onLoadFinished. Playback starts no sooner than 500 ms after the window last gained focus.
 * Callers take the root from getContentView and reach the two bottom views by tag.
 */
package com.pelvirel.android.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvirel.android.graphics.LoadBitmapTask;
import com.pelvirel.android.utils.ActivityHelper;
import com.pelvirel.android.utils.LayoutHelper;
import com.pelvirel.android.utils.SystemHelper;

import java.util.ArrayList;

@Deprecated
public class ScannerUIView implements LoadBitmapTask.LoadBitmapTaskHandler
{
	/**
	 * Status moves INITIALIZED to LOADING when the load starts, to WAITLOADING if playback is
	 * requested during loading, to READY in onLoadFinished, and to PLAYING once playback is
	 * scheduled.
	 */
	private static final int ANIMATION_STATUS_INITIALIZED = 0;
	private static final int ANIMATION_STATUS_LOADING = 1;
	private static final int ANIMATION_STATUS_WAITLOADING = 2;
	private static final int ANIMATION_STATUS_READY = 3;
	private static final int ANIMATION_STATUS_PLAYING = 4;
	
	//view tags, to identify views
	public static final int TAG_TEXTVIEW_TIP = 1;
	/**
	 * Set on the views with setTag and accepted by getViewByTag.
	 */
	public static final int TAG_BUTTON_ENABLENFC = 2;
	
	protected boolean uiAnimation_;
	protected RelativeLayout contentView_;
	protected LinearLayout bottomView_;
	protected TextView tipText_;
	protected Button nfcEnableButton_;
	
	protected ViewGroup animationView_;
	protected ImageView coreStaticView_;
	protected ImageView coreBeehiveView_;
	protected ImageView coreCircleView_;
	protected ImageView coreOutcoreView_;
	protected ImageView coreDotView_;
	protected ImageView topBarBack_;
	protected ImageView topBarTitle_;
	protected ProgressBar progressBar_;
	
	protected LoadBitmapTask loadTask_;
	protected int animationStatus_;
	/**
	 * Time in ms of the last focus gain; 0 means no focus has been recorded, so the full delay is
	 * used.
	 */
	protected long windowShowedTime_;
	
	
	protected AnimationSet coreOutcoreAnim_;
	
	/**
	 * The listener is attached only to the NFC button. With animation off, only progressBar_ is
	 * created and the animation views stay null; with it on, progressBar_ stays null.
	 */
	public ScannerUIView(Context context, View.OnClickListener onclickListener, boolean enableAnimation)
	{
		uiAnimation_ = enableAnimation;
		
		animationStatus_ = ANIMATION_STATUS_INITIALIZED;
		
		contentView_ = LayoutHelper.relativeLayout(context, Gravity.NO_GRAVITY);
		LayoutHelper.relativeParamsMatchParent(contentView_);
		
		if(uiAnimation_)
			initAnimationView(context);
		else
			initProgressBar(context);
		
		initBottomView(context, onclickListener);
		
	}
	
	protected void initProgressBar(Context context)
	{
		// Hidden until startProgressingAnimation makes it visible.
		progressBar_ = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		progressBar_.setVisibility(View.GONE);
		LayoutHelper.relativeParamsWrapContent(progressBar_, new int[]{RelativeLayout.CENTER_IN_PARENT});
		contentView_.addView(progressBar_);
	}
	
	protected void initAnimationView(Context context)
	{
		coreStaticView_ = new ImageView(context);
		// Static first frame shown while bitmaps load; hidden when playback starts.
		coreStaticView_.setImageResource(ActivityHelper.getResourceId(context, "drawable", "scan_core_animation_core0001"));
		
		coreBeehiveView_ = new ImageView(context);
		coreCircleView_ = new ImageView(context);
		coreOutcoreView_ = new ImageView(context);
		coreDotView_ = new ImageView(context);
		topBarBack_ = new ImageView(context);
		topBarBack_.setImageResource(ActivityHelper.getResourceId(context, "drawable", "scan_gradient_shade"));
		topBarBack_.setScaleType(ImageView.ScaleType.FIT_XY);
		topBarTitle_ = new ImageView(context);
		topBarTitle_.setImageResource(ActivityHelper.getResourceId(context, "drawable", "scan_txt_seltavex"));
		
		// onLoadFinished reads the loaded bitmaps by position in the order the ids are added here.
		// Its counts are 23 beehive frames, 1 circle, 30 outcore frames and 30 dot frames, so
		// these lookups and those loops must change together.
		loadTask_ = new LoadBitmapTask(this, context.getResources());
		
		
		loadTask_.addResourceIdAll(ActivityHelper.getResourceIdByPrefix(context, "drawable", "beehive_bg_combo", 1, 22, 4));
		loadTask_.addResourceId(ActivityHelper.getResourceId(context, "drawable", "beehive"));
		loadTask_.addResourceId(ActivityHelper.getResourceId(context, "drawable", "circle"));
		loadTask_.addResourceIdAll(ActivityHelper.getResourceIdByPrefix(context, "drawable", "outcore", 1, 30, 4));
		loadTask_.addResourceIdAll(ActivityHelper.getResourceIdByPrefix(context, "drawable", "dot", 1, 30, 4));
		
		animationView_ = LayoutHelper.relativeLayout(context, Gravity.NO_GRAVITY);
		LayoutHelper.relativeParamsMatchParent(animationView_);
		
		LayoutHelper.relativeParamsWrapContent(coreBeehiveView_, new int[]{RelativeLayout.CENTER_IN_PARENT});
		animationView_.addView(coreBeehiveView_);
		LayoutHelper.relativeParamsWrapContent(coreCircleView_, new int[]{RelativeLayout.CENTER_IN_PARENT});
		animationView_.addView(coreCircleView_);
		LayoutHelper.relativeParamsWrapContent(coreOutcoreView_, new int[]{RelativeLayout.CENTER_IN_PARENT});
		animationView_.addView(coreOutcoreView_);
		LayoutHelper.relativeParamsWrapContent(coreDotView_, new int[]{RelativeLayout.CENTER_IN_PARENT});
		animationView_.addView(coreDotView_);
		
		LayoutHelper.relativeParamsWrapContent(coreStaticView_, new int[]{RelativeLayout.CENTER_IN_PARENT});
		contentView_.addView(coreStaticView_);
		// Add order sets stacking: the static core sits lowest, the animation layer above it, then
		// the top bar and title, and the bottom view last.
		contentView_.addView(animationView_);
		
		LayoutHelper.relativeParams(topBarBack_, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		contentView_.addView(topBarBack_);
		
		int titleBarMarginTop = 40;
		LayoutHelper.relativeParamsWrapContent(topBarTitle_, new int[]{RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL}).setMargins(0, titleBarMarginTop, 0, 0);
		contentView_.addView(topBarTitle_);
		
		animationView_.setVisibility(View.GONE);
		
		animationStatus_ = ANIMATION_STATUS_LOADING;
		loadTask_.execute();
		
	}
	
	@Override
	public void onLoadFinished(LoadBitmapTask task)
	{
		// Callbacks from any other task are ignored.
		if(task == loadTask_)
		{
			ArrayList<Bitmap> results = task.getResult();
			
			Resources res = task.getResources();
			
			int index = 0;
			// Integer division gives 41 ms per frame. A 30-frame loop therefore lasts 1230 ms and
			// the 23-frame beehive lasts 943 ms.
			int interval = 166 / 4;
			
			//beehive
			
			AnimationDrawable animBeehive = new AnimationDrawable();
			
			// 23 frames are read here; an index past the end of the results list would throw.
			for(int i = 0 ; i < 22 + 1 ; i++)
			{
				animBeehive.addFrame(new BitmapDrawable(res, results.get(index++)), interval);
			}
			
			// The beehive plays once and stops on its last frame, while the outcore and dot
			// drawables keep the default looping.
			animBeehive.setOneShot(true);
			coreBeehiveView_.setBackgroundDrawable(animBeehive);
			
			
			//circle
			coreCircleView_.setImageBitmap(results.get(index++));
			
			
			//outcore
			AnimationDrawable animOutcore = new AnimationDrawable();
			
			for(int i = 0 ; i < 30 ; i++)
			{
				animOutcore.addFrame(new BitmapDrawable(res, results.get(index++)), interval);
			}
			
			coreOutcoreView_.setBackgroundDrawable(animOutcore);
			
			// One full turn about the view's center every 5000 ms, repeating forever. The set's
			// linear interpolator is shared with its child, so the speed stays constant.
			RotateAnimation animRotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			animRotate.setDuration(5000);
			animRotate.setRepeatCount(Animation.INFINITE);
			
			coreOutcoreAnim_ = new AnimationSet(true);
			coreOutcoreAnim_.setInterpolator(new LinearInterpolator());
			coreOutcoreAnim_.addAnimation(animRotate);
			
			//dot
			
			AnimationDrawable animDot = new AnimationDrawable();
			
			for(int i = 0 ; i < 30 ; i++)
			{
				animDot.addFrame(new BitmapDrawable(res, results.get(index++)), interval);
			}
			
			coreDotView_.setBackgroundDrawable(animDot);
			
			
			// Starts playback that was requested while bitmaps were still loading.
			if(animationStatus_ == ANIMATION_STATUS_WAITLOADING)
			{
				animationStatus_ = ANIMATION_STATUS_READY;
				startProgressingAnimation();
			}
			else
			{
				animationStatus_ = ANIMATION_STATUS_READY;
			}
		}
	}
	
	
	
	protected void initBottomView(Context context, View.OnClickListener onClickListener)
	{
		tipText_ = new TextView(context);
		tipText_.setTag(TAG_TEXTVIEW_TIP);
		tipText_.setTextColor(Color.WHITE);
		tipText_.setTextSize(24);
		
		nfcEnableButton_ = new Button(context);
		nfcEnableButton_.setTag(TAG_BUTTON_ENABLENFC);
		// Clearing the transformation method removes any all-caps transform, so the label shows
		// exactly as written.
		nfcEnableButton_.setTransformationMethod(null);
		nfcEnableButton_.setTextSize(16);
		nfcEnableButton_.setTextColor(Color.WHITE);
		nfcEnableButton_.setText("Or, Enable NFC Scanning");
		nfcEnableButton_.setOnClickListener(onClickListener);
		
		GradientDrawable buttonbg = new GradientDrawable();
		buttonbg.setColor(Color.TRANSPARENT);
		buttonbg.setCornerRadius(7);
		buttonbg.setStroke(1, Color.WHITE);
		
		nfcEnableButton_.setBackgroundDrawable(buttonbg);
		
		// 8 dp converted to pixels, used as the bottom margin of both the tip and the button.
		int defaultMarginBottom = SystemHelper.getPXFromDP(context, 8);
		
		bottomView_ = LayoutHelper.linearLayout(context, LinearLayout.VERTICAL, Gravity.CENTER_HORIZONTAL);
		LayoutHelper.relativeParamsWrapContent(bottomView_, new int[]{RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL});
		
		
		LayoutHelper.linearParamsWrapContent(tipText_).setMargins(0, 0, 0, defaultMarginBottom);
		bottomView_.addView(tipText_);
		LayoutHelper.linearParamsWrapContent(nfcEnableButton_).setMargins(0, 0, 0, defaultMarginBottom);
		bottomView_.addView(nfcEnableButton_);
		
		contentView_.addView(bottomView_);
		
	}
	
	public ViewGroup getContentView()
	{
		return contentView_;
	}
	
	public void setTipText(String text)
	{
		tipText_.setText(text);
	}
	
	/**
	 * Returns null for any tag other than the two constants.
	 */
	public View getViewByTag(int tag)
	{
		View result = null;
		
		switch(tag)
		{
		case TAG_TEXTVIEW_TIP:
			result = tipText_;
			break;
		case TAG_BUTTON_ENABLENFC:
			result = nfcEnableButton_;
			break;
		}
		
		return result;
	}
	
	/**
	 * Without animation this only shows the spinner. Otherwise the delay is 500 ms minus the time
	 * since focus was gained. For example, focus gained 200 ms ago gives a 300 ms wait, while
	 * focus more than 500 ms ago starts playback at once.
	 */
	public void startProgressingAnimation()
	{
		
		if(!uiAnimation_)
		{
			progressBar_.setVisibility(View.VISIBLE);
			return;
		}
		
		if(animationStatus_ == ANIMATION_STATUS_PLAYING)
			return;
		
		if(animationStatus_ != ANIMATION_STATUS_READY)
		{
			animationStatus_ = ANIMATION_STATUS_WAITLOADING;
			return;
		}
		
		// Setting PLAYING before the delayed start makes a second call during the delay return
		// early instead of posting again.
		animationStatus_ = ANIMATION_STATUS_PLAYING;
		
		long current = System.currentTimeMillis();
		long startdelaytime = 500;	//default is 0.5s
		
		if(windowShowedTime_ != 0)
			startdelaytime -= current - windowShowedTime_;
		
		if(startdelaytime > 0)
		{
			animationView_.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					startProgressingAnimationInternal();
				}
			}, startdelaytime);
		}
		else
			startProgressingAnimationInternal();
	}
	
	/**
	 * Must run only after onLoadFinished has set the backgrounds, since each cast expects an
	 * AnimationDrawable.
	 */
	protected void startProgressingAnimationInternal()
	{
		coreStaticView_.setVisibility(View.GONE);
		animationView_.setVisibility(View.VISIBLE);
		((AnimationDrawable)coreBeehiveView_.getBackground()).start();
		((AnimationDrawable)coreOutcoreView_.getBackground()).start();
		coreOutcoreView_.startAnimation(coreOutcoreAnim_);
		((AnimationDrawable)coreDotView_.getBackground()).start();
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Only focus gains are recorded, and only when animation is enabled.
		if(uiAnimation_ && hasFocus)
		{
			windowShowedTime_ = System.currentTimeMillis();
		}
	}
}
