/*
 * Measures an ImageView so its size follows the drawable's aspect ratio. Each measure pass starts
 * from the spec sizes less padding. It may shrink those sizes to a ratio of an ancestor view
 * chosen by resource id. Then, depending on the adjust bits, it fixes the width, the height or
 * both with exact specs derived from the drawable's intrinsic size. The settings are read once
 * from XML attributes in the constructor and stay fixed after that.
 */
package com.Dalmevo.music.miiiido;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Id of an ancestor whose size, times the ratios, caps the available space; View.NO_ID turns
	 * the cap off.
	 */
	private final int referenceViewId;
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Multipliers on the reference view's width and height; both default to 1.0, and when both are
	 * exactly 1.0 no ancestor is searched at all.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		// The attributes come from XML and the style; the TypedArray is recycled only after the
		// last value has been read from it.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set: bit 1 turns on adjustWidth and bit 2 turns on
        // adjustHeight. With both set, the drawable is fitted inside both bounds.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
    	adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
    	referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
    	widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    	heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    	a.recycle();
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
		final int pW = getPaddingLeft() + getPaddingRight();
		final int pH = getPaddingTop() + getPaddingBottom();
		
		// Space available to the content is the spec size minus padding on that axis.
		double refWidth = MeasureSpec.getSize(widthMeasureSpec) - pW;
		double refHeight = MeasureSpec.getSize(heightMeasureSpec) - pH;
    	
    	// Determine reference view's potential width/height
    	if ((referenceViewId != View.NO_ID) &&
    		((widthRatio != 1.0) || (heightRatio != 1.0)))
    	{
			ViewParent parent = this.getParent();
	    	// Walks up the parents that are views and stops at the first one whose id matches. If
	    	// none matches, the spec sizes stand.
	    	while (parent instanceof View)
	    	{
	    		final View view = (View) parent;
	    		if (view.getId() == referenceViewId)
	    		{
	    			ViewGroup.LayoutParams lp = view.getLayoutParams();
	    			
	    			if (lp != null)
	    			{
		    			// Uses the layout param size when it is a fixed positive value, otherwise
		    			// the ancestor's last measured size. Example: lp.width 400, widthRatio 0.5
		    			// and padding 20 give 180.
		    			final double width = ((lp.width > 0) ? lp.width : view.getMeasuredWidth()) * widthRatio - pW;
		    			
		    			double height;
		    			if (lp.height > 0)
		    				height = lp.height * heightRatio - pH;
		    			else // Measure height
		    				height = view.getMeasuredHeight() * heightRatio - pH;
	    				
		    			// Only a positive, smaller value replaces the spec size, so the ancestor
		    			// can shrink the space but never grow it; with the example above and a
		    			// spec of 300 less 20, refWidth drops from 280 to 180.
		    			if ((width > 0) && (refWidth > width))
	    					refWidth = width;
		    			if ((height > 0) && (refHeight > height))
	    					refHeight = height;
	    			}
	    			// Only the first matching ancestor counts, even when its layout params are
	    			// null.
	    			break;
	    		}
	    		parent = view.getParent();
	    	}
    	}
    	
        final Drawable d = this.getDrawable();
        if (d != null)
        {
	    	if (adjustWidth && adjustHeight)
	    	{
	        	double dWidth = d.getIntrinsicWidth();
	        	double dHeight = d.getIntrinsicHeight();
	        	
	        	// A drawable without an intrinsic size reports a value of 0 or less and falls back
	        	// to default measuring.
	        	if ((dWidth > 0) && (dHeight > 0))
	        	{
	        		// Fitting inside both bounds takes the smaller scale. Example: a 200x100
	        		// drawable in 300x300 gives scaleX 1.5, scaleY 3 and scale 1.5, so the view is
	        		// 300x150 plus padding.
	        		final double scaleX = Math.abs(refWidth / dWidth);
	        		final double scaleY = Math.abs(refHeight / dHeight);
	        		final double scale = Math.min(scaleX, scaleY);
	        	
	        		// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel;
	        		// EXACTLY makes the parent class use these sizes as given.
	        		super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((dWidth * scale) + 0.5)) + pW, MeasureSpec.EXACTLY),
				    		        MeasureSpec.makeMeasureSpec(((int) ((dHeight * scale) + 0.5)) + pH, MeasureSpec.EXACTLY));
	            }
	        	else
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    	else if (adjustWidth)
	    	{
	    		double dWidth = d.getIntrinsicWidth();
	    		if (dWidth > 0)
	    		{
	    			// Height-to-width ratio; the int is widened, so this divides as a double.
	    			// Example: a 160x90 drawable with refWidth 320 gives a height of 180 plus
	    			// vertical padding, while the width spec passes through unchanged.
	    			double scale = (d.getIntrinsicHeight() / dWidth);
	    			
	    			super.onMeasure(widthMeasureSpec,
	    					MeasureSpec.makeMeasureSpec(((int) ((refWidth * scale) + 0.5)) + pH, MeasureSpec.EXACTLY));
	            }
	    		else
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    	else if (adjustHeight)
	    	{
	    		double dHeight = d.getIntrinsicHeight();
	    		if (dHeight > 0)
	    		{
	    			// Width-to-height ratio applied to refHeight; here the height spec passes
	    			// through unchanged.
	    			double scale = (d.getIntrinsicWidth() / dHeight);
	    			
	    			super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((refHeight * scale) + 0.5)) + pW, MeasureSpec.EXACTLY),
	    					        heightMeasureSpec);
	            }
	    		else
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    	else
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
