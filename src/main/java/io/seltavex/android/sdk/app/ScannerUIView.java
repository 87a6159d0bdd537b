/*
 * Builds the scanner screen in code as one RelativeLayout, creating a top title bar, a centred
 * core animation and a bottom tip area with an NFC button, each only when its bit is set in the
 * display flag. The caller attaches getContentView(), forwards window focus changes and drives the
 * screen through setViewStatus(). The core area shows a static frame until the ACTIVATING status
 * arrives. It then swaps in a layered animation, started no sooner than 500 ms after the window
 * last gained focus. destroy() cancels a pending start and detaches the drawables.
 */
package io.seltavex.android.sdk.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvirel.android.nfc.NfcData;
import com.pelvirel.android.utils.ActivityHelper;
import com.pelvirel.android.utils.LayoutHelper;
import com.pelvirel.android.utils.SystemHelper;

import java.util.ArrayList;

/**
 * should access this class in UI thread
 *
 */
public class ScannerUIView implements View.OnClickListener 
{
	public static final int DISPLAY_FLAG_TITLE = 1; //0000000 0000000 0000000 0000001
	public static final int DISPLAY_FLAG_CORE =  2; //0000000 0000000 0000000 0000010
	public static final int DISPLAY_FLAG_TIP =   4;

	/**
	 * Equals 7, so all three parts are built.
	 */
	public static final int DISPLAY_FLAG_ALL =  DISPLAY_FLAG_TITLE | DISPLAY_FLAG_CORE | DISPLAY_FLAG_TIP;
	
	/**
	 * animationStatus_ becomes READY once the core views are built and PLAYING on the first start;
	 * later start requests are then ignored.
	 */
	private static final int ANIMATION_STATUS_INITIALIZED = 0;
	private static final int ANIMATION_STATUS_LOADING = 1;
	private static final int ANIMATION_STATUS_WAITLOADING = 2;
	private static final int ANIMATION_STATUS_READY = 3;
	private static final int ANIMATION_STATUS_PLAYING = 4;

	/**
	 * Values understood by setViewStatus(); any other string is stored but changes nothing on
	 * screen.
	 */
	public static final String STATUS_INITIALIZED = "INITIALIZED";
	public static final String STATUS_SCANNING = "SCANNING";
	public static final String STATUS_ACTIVATING = "ACTIVATING";

	private static final int TAG_TEXTVIEW_TIP = 1;
	private static final int TAG_BUTTON_ENABLENFC = 2;

    private ScannerActivity activity_;
	protected LinearLayout bottomView_;

	protected ProgressBar progressBar_;
	protected TextView tipText_;
	protected Button nfcEnableButton_;
	
	private RelativeLayout contentView_;

	private ImageView topBarBack_;    
	private ImageView topBarTitle_;

	private ImageView coreStaticView_;
	private ImageView coreBeehiveView_;
	private ImageView coreCircleView_;
	private ImageView coreOutcoreView_;
	private ImageView coreDotView_;

	private ArrayList<Bitmap> bitmaps_;
	private AnimationSet coreOutcoreAnim_;

	private ViewGroup animationView_;
	/**
	 * Kept so removeAllResource() can cancel a start that is still queued on animationView_.
	 */
	private Runnable delayedAnimationStart_;

	private int animationStatus_;

	private String status_;

	private int displayFlag_;
	
	/**
	 * Stays 0 until the window first gains focus, which makes startProgressingAnimation() wait the
	 * full 500 ms.
	 */
	private long windowShowedTime_;
	
	public ScannerUIView(ScannerActivity activity, int displayFlag)
	{
		this.activity_ = activity;
		this.status_ = STATUS_INITIALIZED;
		this.displayFlag_ = displayFlag;

		initView();
	}

	protected void initView()
	{
        contentView_ = LayoutHelper.relativeLayout(activity_, Gravity.NO_GRAVITY);
        LayoutHelper.relativeParamsMatchParent(contentView_);
        
		animationStatus_ = ANIMATION_STATUS_INITIALIZED;
		
		initAnimationView(activity_);
		
		initBottomView(activity_);
	}
	
	private void initAnimationView(Context context) 
	{
		// Without the CORE flag the core views and animationView_ stay null, so every method that
		// touches them checks the flag first.
		if (hasDisplayFlag(DISPLAY_FLAG_CORE))
		{
	        coreStaticView_ = new ImageView(context);
	        coreStaticView_.setImageResource(ActivityHelper.getResourceId(context, "drawable", "scan_core_animation_core0001"));

	        coreBeehiveView_ = new ImageView(context);
			coreCircleView_ = new ImageView(context);
			coreOutcoreView_ = new ImageView(context);
			coreDotView_ = new ImageView(context);
			
			LayoutHelper.relativeParamsWrapContent(coreStaticView_, RelativeLayout.CENTER_IN_PARENT);
			
			animationView_ = LayoutHelper.relativeLayout(context, Gravity.NO_GRAVITY);
			LayoutHelper.relativeParamsMatchParent(animationView_);
	        LayoutHelper.relativeParamsWrapContent(coreBeehiveView_, RelativeLayout.CENTER_IN_PARENT);
	        animationView_.addView(coreBeehiveView_);

			LayoutHelper.relativeParamsWrapContent(coreCircleView_, RelativeLayout.CENTER_IN_PARENT);
	        animationView_.addView(coreCircleView_);

			LayoutHelper.relativeParamsWrapContent(coreOutcoreView_, RelativeLayout.CENTER_IN_PARENT);
	        animationView_.addView(coreOutcoreView_);

			LayoutHelper.relativeParamsWrapContent(coreDotView_, RelativeLayout.CENTER_IN_PARENT);
	        animationView_.addView(coreDotView_);
			
	        // Add order sets drawing order: the animation layer sits above the static frame, the
	        // title bar is drawn over the core, and the bottom view is added last.
	        contentView_.addView(coreStaticView_);
			contentView_.addView(animationView_);
			
			// Hidden until playback starts; until then only the static frame shows.
			animationView_.setVisibility(View.GONE);

			coreBeehiveView_.setBackgroundResource(ActivityHelper.getResourceId(activity_, "drawable", "pco_corelayer1_anim"));
			coreCircleView_.setImageResource(ActivityHelper.getResourceId(activity_, "drawable", "circle"));
			coreOutcoreView_.setBackgroundResource(ActivityHelper.getResourceId(activity_, "drawable", "pco_corelayer3_anim"));
			coreDotView_.setBackgroundResource(ActivityHelper.getResourceId(activity_, "drawable", "pco_corelayer4_anim"));

			// The cast needs the anim resource's root to be a set. It is loaded once here and
			// reused on each start.
			coreOutcoreAnim_ =  (AnimationSet) AnimationUtils.loadAnimation(activity_, ActivityHelper.getResourceId(activity_, "anim", "pco_corelayer3_animation"));

			animationStatus_ = ANIMATION_STATUS_READY;
		}
		
		if (hasDisplayFlag(DISPLAY_FLAG_TITLE))
		{
			topBarBack_ = new ImageView(context);
			topBarBack_.setImageResource(ActivityHelper.getResourceId(context, "drawable", "scan_gradient_shade"));
			topBarBack_.setScaleType(ImageView.ScaleType.FIT_XY);
	        
			topBarTitle_ = new ImageView(context);
			topBarTitle_.setImageResource(ActivityHelper.getResourceId(context, "drawable", "scan_txt_seltavex"));
	        
			// LayoutParams margins are in pixels, so this top margin is 40 px on every density,
			// unlike the dp-converted bottom margin below.
			int titleBarMarginTop = 40;
			LayoutHelper.relativeParams(topBarBack_, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			LayoutHelper.relativeParamsWrapContent(topBarTitle_, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL).setMargins(0, titleBarMarginTop, 0, 0);
			contentView_.addView(topBarBack_);
			contentView_.addView(topBarTitle_);
		}
	}
	
	private void initBottomView(final ScannerActivity activity)
	{
		// Without the TIP flag tipText_ and nfcEnableButton_ stay null, which is why setTipText()
		// and setNfcButtonVisibility() check the flag.
		if (hasDisplayFlag(DISPLAY_FLAG_TIP))
		{
			this.tipText_ = new TextView(activity);
			// Integer tags are read back and unboxed in onClick().
			this.tipText_.setTag(TAG_TEXTVIEW_TIP);
			this.tipText_.setTextColor(Color.WHITE);
			this.tipText_.setTextSize(24);
	        
			this.nfcEnableButton_ = new Button(activity);
			this.nfcEnableButton_.setTag(TAG_BUTTON_ENABLENFC);
	        // Clearing the transformation method keeps the label in its own case instead of any
	        // caps transformation from the button style.
	        this.nfcEnableButton_.setTransformationMethod(null);
	        this.nfcEnableButton_.setTextSize(16);
	        this.nfcEnableButton_.setTextColor(Color.WHITE);
	        this.nfcEnableButton_.setText("Or, Enable NFC Scanning");
	        this.nfcEnableButton_.setOnClickListener(this);
	        
	        GradientDrawable btnDrawable = new GradientDrawable();
	        // A transparent fill, so only the white 1 px rounded stroke shows.
	        btnDrawable.setColor(Color.TRANSPARENT);
	        btnDrawable.setCornerRadius(7);
	        btnDrawable.setStroke(1, Color.WHITE);
	        
	        nfcEnableButton_.setBackgroundDrawable(btnDrawable);
	        
	        // 8 dp is converted to pixels so the spacing keeps the same physical size on any
	        // screen density.
	        int defaultMarginBottom = SystemHelper.getPXFromDP(activity, 8);
	        
			this.bottomView_ = LayoutHelper.linearLayout(activity, LinearLayout.VERTICAL, Gravity.CENTER_HORIZONTAL);
			LayoutHelper.relativeParamsWrapContent(this.bottomView_, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL);
			LinearLayout.LayoutParams params = LayoutHelper.linearParamsWrapContent(tipText_);
			params.setMargins(0, 0, 0, defaultMarginBottom);
			
			bottomView_.addView(tipText_);
	
			params = LayoutHelper.linearParamsWrapContent(nfcEnableButton_);
			params.setMargins(0, 0, 0, defaultMarginBottom);
			
			bottomView_.addView(nfcEnableButton_);
	
			this.contentView_.addView(bottomView_);
		}
	}

	private void startProgressingAnimation()
	{
		if (hasDisplayFlag(DISPLAY_FLAG_CORE))
		{
			// Playback is started at most once, so repeated ACTIVATING statuses do not restart it.
			if (this.animationStatus_ == ANIMATION_STATUS_PLAYING) return;
			
			// A request made before the views are READY is only recorded as WAITLOADING; nothing
			// is played.
			if (this.animationStatus_ != ANIMATION_STATUS_READY)
			{
				animationStatus_ = ANIMATION_STATUS_WAITLOADING;
			}
			else
			{
				animationStatus_ = ANIMATION_STATUS_PLAYING;
				
				// The wait is 500 ms minus the time since focus was gained. Focus 200 ms ago gives
				// a 300 ms delay; 600 ms ago gives -100, so playback starts at once.
				long duration = 500;
				long now = System.currentTimeMillis();
				if (windowShowedTime_ != 0)
				{
					duration -= (now - windowShowedTime_);
				}
				
				if (duration > 0)
				{
					// The runnable is saved so removeAllResource() can remove it if the view is
					// destroyed first.
					this.animationView_.postDelayed(delayedAnimationStart_ = new Runnable()
					{
						@Override
						public void run() 
						{
							startProgressingAnimationInternal();
						}
					}, duration);
				}
				else
				{
					startProgressingAnimationInternal();
				}
			}
		}
	}

	private void startProgressingAnimationInternal()
	{
		// The static frame is swapped out for the animated layers; the backgrounds must be
		// AnimationDrawables or the casts below fail.
		this.coreStaticView_.setVisibility(View.GONE);
		this.animationView_.setVisibility(View.VISIBLE);

		((AnimationDrawable) coreBeehiveView_.getBackground()).start();
		((AnimationDrawable) coreOutcoreView_.getBackground()).start();
		// The outer layer runs both its frame animation and this view animation set at the same
		// time.
		coreOutcoreView_.startAnimation(this.coreOutcoreAnim_);
		((AnimationDrawable) coreDotView_.getBackground()).start();
	}

	/**
	 * A playback start still waiting is dropped, and backgrounds and images are cleared so the views
	 * drop their drawables. The bitmap list is recycled only if it was filled, and is then set to
	 * null so a second call does nothing.
	 */
	private void removeAllResource()
	{
		if (hasDisplayFlag(DISPLAY_FLAG_CORE))
		{
			// The pending start is cancelled before the backgrounds are cleared, since it would
			// otherwise call start() on the null backgrounds.
			this.animationView_.removeCallbacks(delayedAnimationStart_);
			this.coreBeehiveView_.setBackgroundDrawable(null);
			this.coreCircleView_.setImageBitmap(null);
			this.coreOutcoreView_.setBackgroundDrawable(null);
			this.coreDotView_.setBackgroundDrawable(null);
			
			if (this.bitmaps_ != null)
			{
				for(Bitmap bmp : bitmaps_)
				{
					bmp.recycle();
				}
				
				this.bitmaps_ = null;
			}
		}
	}
	
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		if (hasFocus)
		{
			// Only gaining focus updates the time, so the 500 ms wait counts from the most recent
			// time the window was shown.
			windowShowedTime_ = System.currentTimeMillis();
		}	
	}

	@Override
	public void onClick(View v) 
	{
		// Only the NFC button registers this listener; its tag is unboxed here.
		int tag = (Integer) v.getTag();

		switch (tag) 
		{
		case TAG_BUTTON_ENABLENFC:
			NfcData.openNfcSettings(this.activity_);
			break;
		}
	}

	public void setViewStatus(String status)
	{
		// The status is stored before the switch. A null status throws NullPointerException at the
		// String switch.
		status_ = status;

		switch (status) 
		{
		case STATUS_ACTIVATING:
			setTipText("Activating Code...");
			startProgressingAnimation();
			break;

		case STATUS_SCANNING:
			setTipText("Scan a Seltavex Code");
			// The button is hidden first, so it only stays visible when the device supports NFC
			// but has it turned off.
			setNfcButtonVisibility(View.GONE);

			if (NfcData.isNfcSupported(activity_))
			{
				if (NfcData.isNfcEnabled(activity_))
				{
					setTipText("Scan a Seltavex Code or use NFC");
				}
				else
				{
					setNfcButtonVisibility(View.VISIBLE);
				}
			}
			break;
		}
	}

	public void destroy()
	{
		removeAllResource();
	}

	public String getViewStatus()
	{
		return this.status_;
	}

	public ViewGroup getContentView()
	{
		return this.contentView_;
	}

	private boolean hasDisplayFlag(int flag)
	{
		// A display flag of 3 (TITLE | CORE) masked with TIP (4) gives 0, so the tip area counts
		// as absent.
		return (this.displayFlag_ & flag) != 0;
	}

	private void setTipText(String text)
	{
		if (hasDisplayFlag(DISPLAY_FLAG_TIP))
		{
			this.tipText_.setText(text);
		}
	}

	private void setNfcButtonVisibility(int visibility)
	{
		if (hasDisplayFlag(DISPLAY_FLAG_TIP))
		{
			this.nfcEnableButton_.setVisibility(visibility);
		}
	}
}
