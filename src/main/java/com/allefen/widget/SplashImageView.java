/*
 * Scales the image so it covers the whole view, keeping its aspect ratio, pinned to the top edge
 * and centred horizontally. The matrix is recomputed when the frame changes and when a new image
 * is set, but only after the first frame change.
 */
package com.allefen.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SplashImageView extends ImageView {

	/**
	 * Stays false until a layout gives the view a frame, so image setters called earlier skip the
	 * matrix while the size is still zero.
	 */
	private boolean frameSet = false;
	
	public SplashImageView(Context context) {
		this(context, null);
	}

	public SplashImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SplashImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
        
		if( changed ) {
			frameSet = true;
			updateImageMatrix(r - l, b - t);
        }
		return changed;
	}

	/*
	 * Scales the drawable so it fills the view and centres it horizontally.
	 * Only applied once the frame has been set.
	 */
	private void updateImageMatrix(int width, int height) {
		if( frameSet ) {
			Drawable d = getDrawable();
        	if( d != null ) {
				Matrix matrix = imageMatrix;
				float iWidth = d.getIntrinsicWidth();
				float iHeight = d.getIntrinsicHeight();
				// Taking the larger ratio makes the image cover both sides: a 100x100 drawable in
				// a 200x400 view gets max(4, 2) = 4, becoming 400x400 with the width overflow
				// cropped.
				float scale = Math.max(height / iHeight, width / iWidth);

				// Shifting left by half the intrinsic width before scaling, then right by half the
				// view width, lands the image centre at the view centre while its top stays at y =
				// 0.
				matrix.setTranslate(-iWidth / 2, 0);
				matrix.postScale(scale, scale, 0, 0);
				matrix.postTranslate(width / 2f, 0);
				setImageMatrix(matrix);
			}
		}
	}

	@Override
	public void setImageDrawable(Drawable d) {
		super.setImageDrawable(d);
		updateImageMatrix(getWidth(), getHeight());
	}
	
	@Override
	public void setImageResource(int rid) {
		super.setImageResource(rid);
		updateImageMatrix(getWidth(), getHeight());
	}
	
	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		updateImageMatrix(getWidth(), getHeight());
	}

	/**
	 * setTranslate replaces the whole matrix, so reusing this instance carries nothing over from
	 * earlier calls.
	 */
	private Matrix imageMatrix = new Matrix();
}
