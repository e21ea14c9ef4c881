package com.dorsalio.mdfsdas.sarewe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that can be set by configuration parameters to have its width
 * and/or height grow or shrink in proportion to each other and/or to any other
 * view in the layout hierarchy so that the smallest of any of these specified
 * adjustments is taken to prevent clipping.
 * 
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int ratioTargetId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView( Context context, AttributeSet attrs ) {
		this( context, attrs, 0 );
	}

	public AspectRatioImageView( Context context, AttributeSet attrs,
			int defStyle ) {
		super( context, attrs, defStyle );
		// Attribute values are read in the theme's context, so a style passed as defStyle supplies
		// defaults that attributes in the layout override.
		TypedArray attributes = context.obtainStyledAttributes( attrs, CustomAttrs.Styleable.AspectRatioImageView, defStyle, 0 );
		// styleable indices: 0 = adjust flags, 1 = height ratio, 2 = ratio target, 3 = width ratio
		adjustWidth  = ( attributes.getInt( 0, 0 ) & WIDTH  ) == WIDTH;
		adjustHeight = ( attributes.getInt( 0, 0 ) & HEIGHT ) == HEIGHT;
		// A missing target attribute yields -1, which matches NO_TARGET and turns off the target
		// lookup.
		ratioTargetId = attributes.getResourceId( 2, -1 );
		widthRatio	 = attributes.getFloat( 3,	 1.0f );
		heightRatio	 = attributes.getFloat( 1, 1.0f );
		attributes.recycle();
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		
		int   widthSpecMode = MeasureSpec.getMode( widthMeasureSpec );
		int   heightSpecMode = MeasureSpec.getMode( heightMeasureSpec );
		int   widthSize = MeasureSpec.getSize( widthMeasureSpec );
		int   heightSize = MeasureSpec.getSize( heightMeasureSpec );
		
		int      horizontalPadding = getPaddingLeft() + getPaddingRight();
		int      verticalPadding = getPaddingTop() + getPaddingBottom();
		double	intrinsicWidth, intrinsicHeight;
		// The limits are content sizes without padding; padding is added back only after scaling,
		// so a 100 px spec with 10 px padding on each side scales into 80 px.
		double	widthLimit = MeasureSpec.getSize( widthMeasureSpec ) - horizontalPadding;
		double  heightLimit = MeasureSpec.getSize( heightMeasureSpec ) - verticalPadding;

		// A ratio of 1.0 on both axes skips the lookup entirely, so a target is only consulted
		// when it would scale something.
		if ( ratioTargetId != NO_TARGET && ( widthRatio != 1.0 || heightRatio != 1.0 ) ) {
			View ratioTarget = null;
			View ancestor = getParent() instanceof View ? (View)getParent() : null;
			// Only ancestors are searched, up to the root, whose parent is no view; a target that
			// is a sibling or a child is never found and the spec limits stand.
			while ( ancestor != null && ancestor.getId() != ratioTargetId ) {
				ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null;
			}
			if ( ancestor != null && ancestor.getId() == ratioTargetId ) {
				ratioTarget = ancestor;
				// successfully found target
				ViewGroup.LayoutParams lp = ratioTarget.getLayoutParams();
				if ( lp != null ) {
					// A fixed layout size wins over the measured size, because an ancestor may not
					// be measured yet while its children are.
					double resolvedWidth = ( lp.width > 0 ) ? lp.width : ratioTarget.getMeasuredWidth();
					double resolvedHeight = ( lp.height > 0 ) ? lp.height : ratioTarget.getMeasuredHeight();
					double widthCandidate = resolvedWidth * widthRatio - horizontalPadding;
					double heightCandidate = resolvedHeight * heightRatio - verticalPadding;
					// A candidate can only shrink a limit, never grow it, and a non-positive
					// candidate from large padding is ignored.
					if ( widthCandidate > 0 && widthLimit > widthCandidate ) {
						widthLimit = widthCandidate;
					}
					if ( heightCandidate > 0 && heightLimit > heightCandidate ) {
						heightLimit = heightCandidate;
					}
				}
			}
		}
		
		
		final Drawable image = getDrawable();
		
		if ( image != null ) {
			if ( adjustWidth && adjustHeight ) { // shrink or grow both
				
				intrinsicWidth  = image.getIntrinsicWidth();
				intrinsicHeight = image.getIntrinsicHeight();
				
				/*
				 *  Invalid dimensions from drawable - throw up hands and let parent view decide
				 */
				if ( intrinsicWidth <= 0.0 || intrinsicHeight <= 0.0 ) {
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
					return;
				}

				// Taking the smaller factor keeps the aspect ratio and fits both limits; for a
				// 200x100 image in 300x90 the factor is 0.9, giving 180x90. An unspecified spec,
				// as in a scrolling parent, sets no limit; with neither set the size stays.
				double factor = Math.min( widthSpecMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs( widthLimit / intrinsicWidth ),
						                  heightSpecMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs( heightLimit / intrinsicHeight ) );
				if ( factor == Double.MAX_VALUE ) {
					factor = 1.0;
				}
				
				widthLimit  = intrinsicWidth * factor + 0.5;	// +0.5 to round int
				heightLimit = intrinsicHeight * factor + 0.5; 	// +0.5 to round int
				int height  = (int)heightLimit + verticalPadding;
				int width   = (int)widthLimit + horizontalPadding;
				super.onMeasure( MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY ), 
						         MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY ) );
				return;
			}
			if ( adjustWidth ) { // no height
				final double drawableHeight = image.getIntrinsicHeight();
				
				/*
				 * Same safety policy as above
				 */
				intrinsicWidth  = image.getIntrinsicWidth();
				if ( intrinsicWidth <= 0.0 ) {
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
					return;
				}

				// Height follows the width limit; a 400x200 drawable in a 300 px limit gives
				// 300*200/400 + 0.5, truncated to 150.
				intrinsicHeight = widthLimit * drawableHeight / intrinsicWidth + 0.5;	// +0.5 to round int
				int height = (int)intrinsicHeight + verticalPadding;
				super.onMeasure( widthMeasureSpec, 
						         MeasureSpec.makeMeasureSpec( height, 
							         MeasureSpec.EXACTLY ) );
				return;
			}
			if ( adjustHeight ) { // no width
				final double drawableWidth = image.getIntrinsicWidth();
				
				/*
				 * Same safety policy as above
				 */
				intrinsicHeight = image.getIntrinsicHeight();
				if ( intrinsicHeight <= 0.0 ) {
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
					return;
				}

				// Width follows the height limit in the same way, with the same rounding by adding
				// 0.5 before truncation.
				intrinsicWidth = heightLimit * drawableWidth / intrinsicHeight + 0.5;
				int width = (int)intrinsicWidth + horizontalPadding;
				super.onMeasure( MeasureSpec.makeMeasureSpec( width, 
						         MeasureSpec.EXACTLY ),
						         heightMeasureSpec );
				return;
			}
		}
		// No drawable or no adjust flag leaves measuring to the stock ImageView.
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		return;
	    
	}
	
	/**
	 * Bit flag indication that the component may resize its width
	 */
	static final byte WIDTH		= 0x1;
	/**
	 * Bit flag indication that the component may resize its height
	 */
	static final byte HEIGHT 	= 0x2;

	static final int NO_TARGET = -1;
}
