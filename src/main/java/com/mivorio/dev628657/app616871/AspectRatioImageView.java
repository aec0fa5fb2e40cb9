/*
 * An ImageView that can shrink the space it is offered to a fraction of a chosen ancestor's size,
 * then size itself from its drawable's intrinsic aspect ratio along the axes selected by the
 * adjust attribute. The constructor reads the adjust flags, the ancestor id and the two ratios
 * once from styled attributes. onMeasure combines these with the incoming measure specs and the
 * padding, then hands exact specs to ImageView.
 */
package com.mivorio.dev628657.app616871;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit mask: 0x1 enables height adjustment and 0x2 enables width
		// adjustment, so a value of 3 fits the drawable inside both bounds.
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1.0, and when both stay at 1.0 onMeasure skips the ancestor
		// lookup even if parentId is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		double w = 0.0;
		double h = 0.0;
		
		int pw = getPaddingLeft() + getPaddingRight();
		int ph = getPaddingTop() + getPaddingBottom();
		
		// w and h are the content box, the spec sizes minus padding; the spec mode is not
		// consulted.
		w = MeasureSpec.getSize(widthMeasureSpec) - pw;
		h = MeasureSpec.getSize(heightMeasureSpec) - ph;
		
		if(parentId != View.NO_ID && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			ViewParent p = getParent();
			// the view hierarchy's root parent is not a View, so stop there
			while(p instanceof View) {
				View pv = (View)p;
				if(pv.getId() == parentId) {
					ViewGroup.LayoutParams lp = pv.getLayoutParams();
					if(lp != null) {
						// A fixed positive layout width is preferred; MATCH_PARENT, WRAP_CONTENT
						// or 0 fall back to the ancestor's last measured width. Example: an
						// ancestor 400 px wide with widthRatio 0.5 and padding 20 gives plw = 180.
						double plw = lp.width > 0 ? lp.width : pv.getMeasuredWidth();
						plw *= widthRatio;
						plw -= pw;
						
						double plh;
						if(lp.height > 0) 
							plh = lp.height * heightRatio - ph;
						else {
							plh = pv.getMeasuredHeight() * heightRatio - ph;
						}
						
						// These caps can only shrink w and h; a non-positive cap, such as one from
						// an unmeasured ancestor, leaves them unchanged.
						if(plw > 0 && w > plw) w = plw;
						if(plh > 0 && h > plh) h = plh;
					}
					
					// The walk stops at the first ancestor with a matching id; if none matches, it
					// ends at the root and w and h stay as the specs gave them.
					break;
				} else {
					p = pv.getParent();
				}
			}	
		}
		
		Drawable d = getDrawable();
		
		if(d != null) {
			if (adjustHeight && adjustWidth) { // adjust to fit into the given width & height
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				
				if (dw > 0.0 && dh > 0.0) {
					// The scale follows the tighter axis. Example: with w = h = 300 and a 600x400
					// drawable, s = min(0.5, 0.75) = 0.5, which gives 300x200.
					double s = Math.min(Math.abs(w / dw), Math.abs(h / dh));
					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					dw = s * dw + 0.5;
					dh = s * dh + 0.5;
					
					// Padding is added back because these specs size the whole view, not just the
					// content.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)dw + pw, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec((int)dh + ph, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) { // adjust height to match width
				double dw = d.getIntrinsicWidth();
				
				if (dw > 0.0) {
					double dh = d.getIntrinsicHeight();
					
					// Example: with w = 200 and a 400x300 drawable, dh = 150.5, which casts to
					// 150; the height becomes 150 + ph EXACTLY while the width spec passes through
					// unchanged.
					dh = w * dh / dw + 0.5;
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)dh + ph, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) { // adjust width to match height
				double dh = d.getIntrinsicHeight();
				
				if (dh > 0.0) {
					double dw = d.getIntrinsicWidth();
					
					dw = h * dw / dh + 0.5;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)dw + pw, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);			
		}
	}

}
