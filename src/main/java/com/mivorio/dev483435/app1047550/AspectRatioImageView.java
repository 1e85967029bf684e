/*
 * Sizes an image view so its drawable keeps its own aspect ratio, with the width, the height or
 * both driving the result. The constructor reads the driving flags, an optional ancestor view id
 * and two multipliers from styled attributes once. onMeasure then may cap the offered space by
 * that ancestor's size, scales the drawable's intrinsic size into the space and hands exact
 * measure specs to ImageView. Padding is taken off before the math and added back to the specs.
 */
package com.mivorio.dev483435.app1047550;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean widthDriven;
	private final boolean heightDriven;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
	
	    this(context, attrs, 0);
	
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs,
	        int defStyle) {
	
	    super(context, attrs, defStyle);
	    
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    
	    // Both flags come from one integer attribute read as a bit set: bit 1 makes width drive
	    // and bit 2 height, so 3 sets both and 0 leaves ImageView to measure as usual.
	    widthDriven = (a.getInt(0, 0) & 1) == 1;
	    heightDriven = (a.getInt(0, 0) & 2) == 2;
	    // -1 means no ancestor was named, and onMeasure then skips the ancestor cap.
	    parentId = a.getResourceId(2, -1);
	    widthRatio = a.getFloat(3, 1);
	    heightRatio = a.getFloat(1, 1);
	    
	    a.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec,
	        final int heightMeasureSpec) {
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// left padding and right padding
	    int wideBy = getPaddingLeft() + getPaddingRight();
	    // top padding and bottom padding
	    int talBy = getPaddingTop() + getPaddingBottom();
	
	    double wide = MeasureSpec.getSize(widthMeasureSpec) - wideBy;
	    double tall = MeasureSpec.getSize(heightMeasureSpec) - talBy;
	    
	    // Only the first ancestor with the id is used. Example: its layout width is 400,
	    // widthRatio is 0.5 and left plus right padding is 20, so parentWidth is 180 and an
	    // offered content width of 300 is cut to 180; a cap of zero or less leaves the offered
	    // size alone.
	    if ((parentId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
			// walk up the ancestry until we find the view with the configured id, then apply the width/height multiplier to
	    	// that parent's width & height before using that to constrain the desired size.
	    	View v = (getParent() instanceof View) ? (View)getParent() : null;
	    	while (v != null) {
	    		if (v.getId() == parentId) {
	    			ViewGroup.LayoutParams parentLayoutParams = v.getLayoutParams();
	    			if (parentLayoutParams != null) {
	    				double parentWidth;
	    				if (parentLayoutParams.width > 0) {
	    					parentWidth = parentLayoutParams.width * widthRatio - wideBy;
	    				} else {
	    					parentWidth = v.getMeasuredWidth() * widthRatio - wideBy;
	    				}
	    				double parentHeight;
	    				if (parentLayoutParams.height > 0) {
	    					parentHeight = parentLayoutParams.height * heightRatio - talBy;
	    				} else {
	    					parentHeight = v.getMeasuredHeight() * heightRatio - talBy;
	    				}
	    				if ((parentWidth > 0) && (wide > parentWidth)) {
	    					wide = parentWidth;
	    				}
	    				if ((parentHeight > 0) && (tall > parentHeight)) {
	    					tall = parentHeight;
	    				}
	    				
	    			}
	    			break;
	    		}
	    	
	    		v = (v.getParent() instanceof View) ? (View)v.getParent() : null;
	    	}
	    }
		
		Drawable d = getDrawable();
		if (d != null) {
			if (widthDriven && heightDriven) {
				double dWidth = d.getIntrinsicWidth();
				double dHeight = d.getIntrinsicHeight();
				if ((dWidth > 0) && (dHeight > 0)) {
					// The smaller scale keeps the whole drawable inside both limits: with 300 by
					// 400 to fill and a 100 by 50 drawable the scales are 3 and 8, giving 300 by
					// 150 plus padding, rounded to the nearest pixel by adding .5 before the cast.
					double scale = Math.min(Math.abs(wide / dWidth), Math.abs(tall / dHeight));
					dWidth *= scale;
					dHeight *= scale;
	    			super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dWidth + .5) + wideBy, MeasureSpec.EXACTLY),
	    					MeasureSpec.makeMeasureSpec((int)(dHeight + .5) + talBy, MeasureSpec.EXACTLY));
					return;
				}
			} else if (widthDriven) {
				double dWidth = d.getIntrinsicWidth();
				if (dWidth > 0) {
					// Height follows from the content width: 300 wide with a 100 by 50 drawable
					// gives 150. The incoming width spec is passed on unchanged, so only the
					// height is forced exact.
					double dHeight = wide * d.getIntrinsicHeight() / dWidth;
	                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(dHeight + .5) + talBy, MeasureSpec.EXACTLY));
	            	return;
	            }
			} else if (heightDriven) {
				double dHeight = d.getIntrinsicHeight();
				if (dHeight > 0) {
					double dWidth = tall * d.getIntrinsicWidth() / dHeight;
	                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dWidth + .5) + wideBy, MeasureSpec.EXACTLY), heightMeasureSpec);
	            	return;
	            }
			}
		}
		 
	    // Reached when there is no drawable, no driving flag is set, or the intrinsic size the
	    // chosen mode needs is not positive.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
