/*
 * Builds LinearLayout and RelativeLayout containers and their LayoutParams in code. Each params
 * helper creates the params, sets them on the given view at once and returns the same object, so
 * the caller can still adjust it afterwards, for example by adding margins.
 */
package com.pelvirel.android.utils;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class LayoutHelper {
	
	public static LinearLayout linearLayout(Context context, int orientation, int gravity) {
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(gravity);
		layout.setOrientation(orientation);
		
		return layout;
	}
	
	public static LinearLayout.LayoutParams linearParamsWrapContent(View view) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		
		return params;
	}
	
	public static RelativeLayout relativeLayout(Context context, int gravity) {
		RelativeLayout layout = new RelativeLayout(context);
		layout.setGravity(gravity);
		
		return layout;
	}
	
	public static RelativeLayout.LayoutParams relativeParams(View view, int w, int h) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		view.setLayoutParams(params);
		
		return params;
	}
	
	/**
	 * Each rule is added with the one-argument addRule, so only rules that need no anchor view fit
	 * here, such as ALIGN_PARENT_BOTTOM or CENTER_HORIZONTAL. A null or empty rules array leaves
	 * plain wrap-content params.
	 */
	public static RelativeLayout.LayoutParams relativeParamsWrapContent(View view, int... rules) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (rules != null) {
			for (int i = 0; i < rules.length; i++) {
				params.addRule(rules[i]);
			}
		}
		
		view.setLayoutParams(params);
		return params;
	}
	
	public static RelativeLayout.LayoutParams relativeParamsMatchParent(View view) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		
		return params;
	}
}
