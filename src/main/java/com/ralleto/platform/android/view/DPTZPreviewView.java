/*
 * Draws camera frames in a preview area. Each frame is fitted inside the canvas with one uniform
 * scale and centred, and a live matrix adds zoom and pan on top. Frames arrive either as
 * compressed bytes or as ARGB pixel arrays. The first frame after a reset computes the default fit
 * matrix, the padding and the clip rectangle. Later frames reuse them until a change in canvas or
 * frame size forces a recompute. The getters report scale and translation relative to that fit,
 * and touch events go to a listener instead of being handled here.
 */
package com.ralleto.platform.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ralleto.platform.android.event.TouchListener;

public class DPTZPreviewView extends PreviewView {
	/**
	 * Holds the top gap, the left gap, the top gap minus the title height divided by the scale,
	 * and the left gap again. Only one of the top or left gaps is nonzero, depending on which axis
	 * limits the fit.
	 */
	private int[] internalPadding = new int[4];
	private Rect clipRect;
	
	/**
	 * Live drawing matrix: the default fit plus any zoom and pan.
	 */
	private Matrix transform = new Matrix();
	/**
	 * Null means no fit exists for the current frame size yet, so the next drawBitmap builds one.
	 */
	private Matrix defaultTransform;
	private float[] currentValues = new float[9];
	/**
	 * Entries of the default fit. They are all zeros until the first fit, and getScale then treats
	 * them as having no baseline.
	 */
	private float[] defaultValues = new float[9];
	public  int toolbarheight;
	public  int titlebarheight;
	
	
	private int previewWidth;
	private int previewHeight;
	
	/**
	 * Size of the last pixel-array frame, used to detect a resolution change.
	 */
	private int bitmapWidth = 0;
	private int bitmapHeight = 0;
	
	/**
	 * Starts at 0, so the first pixel-array draw always runs onCanvasChanged.
	 */
	private float old_canvasHeight = 0;
	private float old_canvasWidth = 0;
	
	private float scaling=1;
	
	
	private TouchListener touchListener;

	public DPTZPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final int[] getPreviewPadding() {
		return internalPadding;
	}

	public final int getPreviewWidth() {
		return previewWidth;
	}

	public final int getPreviewHeight() {
		return previewHeight;
	}

	/**
	 * Zoom relative to the fit: a fit scale of 0.5 with a current scale of 1.0 gives 2.0. Before
	 * any fit, the raw scale is returned instead of dividing by zero.
	 */
	public final float getScale() {
		transform.getValues(currentValues);
		return (defaultValues[Matrix.MSCALE_X] == 0) ? currentValues[Matrix.MSCALE_X] : currentValues[Matrix.MSCALE_X] / defaultValues[Matrix.MSCALE_X];
	}

	public final void setScale(float scale) {
		transform.setScale(scale, scale);
	}
	/**
	 * postScale scales about the origin, so a factor of 2 also doubles the existing translation.
	 */
	public final void scale(float scale) {
		transform.postScale(scale, scale);
		scaling=scale;
		
	}

	public final float getTranslateX() {
		transform.getValues(currentValues);
		return currentValues[Matrix.MTRANS_X] - defaultValues[Matrix.MTRANS_X];
	}

	public final float getTranslateY() {
		transform.getValues(currentValues);
		return currentValues[Matrix.MTRANS_Y] - defaultValues[Matrix.MTRANS_Y];
	}

	public final void setTranslate(float x, float y) {
		transform.setTranslate(x, y);
	}
	
	public final void translate(float x, float y) {
		transform.postTranslate(x, y);
	}
	
	/**
	 * Uses the X scale for both axes because the fit scale is uniform.
	 */
	public final void restoreScaleTranslate() {
		transform.setScale(defaultValues[Matrix.MSCALE_X], defaultValues[Matrix.MSCALE_X]);
		transform.postTranslate(defaultValues[Matrix.MTRANS_X], defaultValues[Matrix.MTRANS_Y]);
	}
	
	public final void setTouchEventListener(TouchListener listener) {
		touchListener = listener;
	}

	/**
	 * Always returns true, so the view keeps receiving the rest of the gesture whether or not a
	 * listener is set.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchListener != null)
			touchListener.passTouchEvent(event);

		return true;
	}
	
	/**
	 * Resetting the live matrix to identity discards user zoom and pan, and the next draw
	 * recomputes the fit.
	 */
	public void onProfileChanged() {
		defaultTransform = null;
		defaultValues = new float[9];
        transform.reset();
	}
	
	/**
	 * Refits the stored frame size to the canvas, reserving the title and toolbar heights
	 * vertically, then snaps the live matrix back to the fit. Example: a 1080x1920 canvas with 200
	 * reserved and a 1280x720 frame gives ratios of about 2.39 and 0.84375, so the top gap is
	 * (1920-607.5)/2, which is 656. On the first frame the stored size is still 0, but the
	 * onProfileChanged call that follows discards this result.
	 */
	public void onCanvasChanged() {

		int bitmapPaddingHeight = 0;
		int bitmapPaddingWidth = 0;
		

		float ratioMinHW = ((float) canvasHeight-titlebarheight-toolbarheight) / bitmapHeight;
		float ratioMinWH = ((float) canvasWidth) / bitmapWidth;
		float ratioMin = Math.min(ratioMinHW, ratioMinWH);
		
		// The smaller ratio limits the fit, and the other axis gets equal gaps on both sides.
		if (ratioMinHW < ratioMinWH) {
			
			bitmapPaddingWidth = (int) (((float) canvasWidth - bitmapWidth * ratioMin) / 2);
		} else {
		
			bitmapPaddingHeight = (int) (((float) canvasHeight - bitmapHeight * ratioMin) / 2);
		}

		internalPadding[0] = bitmapPaddingHeight;
		internalPadding[1] = bitmapPaddingWidth;
		internalPadding[2] = bitmapPaddingHeight - (int)(titleHeight/ratioMin);
		internalPadding[3] = bitmapPaddingWidth;
		
		
		previewWidth = (int)((float)bitmapWidth * ratioMin);
		previewHeight = (int)((float)bitmapHeight * ratioMin);

		clipRect = new Rect(bitmapPaddingWidth, bitmapPaddingHeight,
				previewWidth + bitmapPaddingWidth, previewHeight + bitmapPaddingHeight);
		
		
		defaultTransform = new Matrix();
		defaultTransform.setScale(ratioMin, ratioMin);
		defaultTransform.postTranslate(bitmapPaddingWidth, bitmapPaddingHeight);
		defaultTransform.getValues(defaultValues);
		
		restoreScaleTranslate();
		
		
		
	}

	
	
	
	@Override
	protected void drawBitmap(Canvas canvas, byte[] data) {
		// A frame that cannot be decoded yields null and is skipped.
		Bitmap tmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (tmp != null) {
			int bitmapHeight = tmp.getHeight();
			int bitmapWidth = tmp.getWidth();
			if (bitmapHeight > 0 && bitmapWidth > 0) {
				if (defaultTransform == null) {
					int bitmapPaddingHeight = 0;
					int bitmapPaddingWidth = 0;

					float ratioMinHW = ((float) canvasHeightWithoutTitle
							/ bitmapHeight);
					float ratioMinWH = ((float) canvasWidth) / bitmapWidth;
					float ratioMin = Math.min(ratioMinHW, ratioMinWH);

					if (ratioMinHW < ratioMinWH) {
						bitmapPaddingWidth = (int) (((float) canvasWidth - bitmapWidth
								* ratioMin) / 2);
					} else {
						bitmapPaddingHeight = (int) (((float) canvasHeightWithoutTitle
								- bitmapHeight * ratioMin) / 2);
					}

					// Moves the fitted frame down by the title height at the fit scale.
					bitmapPaddingHeight = (int) (bitmapPaddingHeight + (float) titleHeight * ratioMin);

					internalPadding[0] = bitmapPaddingHeight;
					internalPadding[1] = bitmapPaddingWidth;
					internalPadding[2] = bitmapPaddingHeight - (int)(titleHeight/ratioMin);
					internalPadding[3] = bitmapPaddingWidth;
					
					previewWidth = (int) ((float) bitmapWidth * ratioMin);
					previewHeight = (int) ((float) bitmapHeight * ratioMin);

					defaultTransform = new Matrix();

					defaultTransform.setScale(ratioMin, ratioMin);
					defaultTransform.postTranslate(bitmapPaddingWidth,
							bitmapPaddingHeight);
					
					defaultTransform.getValues(defaultValues);
					
					// Applied onto the live matrix, so it equals the default fit only when that
					// matrix was identity.
					transform.preScale(ratioMin, ratioMin);
					transform.postTranslate(bitmapPaddingWidth,
							bitmapPaddingHeight);
					
					
					
					clipRect = new Rect(bitmapPaddingWidth,
							bitmapPaddingHeight, previewWidth
									+ bitmapPaddingWidth, previewHeight
									+ bitmapPaddingHeight);
	
				}
				
				// Keeps the black fill and any zoomed content inside the fitted frame area.
				canvas.clipRect(clipRect);
					
				canvas.drawColor(Color.BLACK);
				
				canvas.setMatrix(transform);
					
				canvas.drawBitmap(tmp, 0, 0, null);
				
				canvas.restore();
				
				// Each frame gets a fresh bitmap, which is released right after it is drawn.
				tmp.recycle();
			}
		}
	}

	@Override
	protected void drawBitmap(Canvas canvas, int[] inBuf, int width, int height) {
		if (width <= 0 || height <= 0)
			return;

		Bitmap tmp = Bitmap.createBitmap(inBuf, width, height, Bitmap.Config.ARGB_8888);
		
				
		// The canvas check runs before the frame-size check, so when both change, the frame-size
		// reset still wins.
		if (old_canvasWidth != canvasWidth || old_canvasHeight != canvasHeight ) {
			onCanvasChanged();
			
			old_canvasWidth = canvasWidth;
			old_canvasHeight = canvasHeight;
		}
		
		
		
		
		if (bitmapWidth != width || bitmapHeight != height) {
			bitmapWidth = width;
			bitmapHeight = height;
			
			onProfileChanged();
		}
		
		
		if (tmp != null && height > 0 && width > 0) {
			
			if (defaultTransform == null) {
				int bitmapPaddingHeight = 0;
				int bitmapPaddingWidth = 0;

				// Same fit as onCanvasChanged, but combined onto the live matrix.
				float ratioMinHW = ((float) canvasHeight-titlebarheight-toolbarheight) / height;
				float ratioMinWH = ((float) canvasWidth) / width;
				float ratioMin = Math.min(ratioMinHW, ratioMinWH);
				
				if (ratioMinHW < ratioMinWH) {
					bitmapPaddingWidth = (int) (((float) canvasWidth - width * ratioMin) / 2);
				} else {
					bitmapPaddingHeight = (int) (((float) canvasHeight - height * ratioMin) / 2);
				}

				internalPadding[0] = bitmapPaddingHeight;
				internalPadding[1] = bitmapPaddingWidth;
				internalPadding[2] = bitmapPaddingHeight - (int)(titleHeight/ratioMin);
				internalPadding[3] = bitmapPaddingWidth;
				
				
				previewWidth = (int)((float)width * ratioMin);
				previewHeight = (int)((float)height * ratioMin);

				defaultTransform = new Matrix();

				defaultTransform.setScale(ratioMin, ratioMin);
				defaultTransform.postTranslate(bitmapPaddingWidth, bitmapPaddingHeight);
				defaultTransform.getValues(defaultValues);
				
				transform.preScale(ratioMin, ratioMin);
				transform.postTranslate(bitmapPaddingWidth, bitmapPaddingHeight);
				clipRect = new Rect(bitmapPaddingWidth, bitmapPaddingHeight,
						previewWidth + bitmapPaddingWidth, previewHeight + bitmapPaddingHeight);
			}
			
			canvas.clipRect(clipRect);
			
			canvas.drawColor(Color.BLACK);
			
			canvas.setMatrix(transform);
			
			try {
			canvas.save();
			
			canvas.drawBitmap(tmp, 0, 0, null);
			
			canvas.restore();
			
			}catch (Exception e)
			{
				e.printStackTrace();
			}
			
			tmp.recycle();
		}
	}

	@Override
	protected void drawText(Canvas canvas, String str) {
		Rect bounds = new Rect();
		textPaint.getTextBounds(str, 0, str.length(), bounds);
		// Centres the text horizontally, with the baseline at mid-height pushed down by
		// titleHeight.
		canvas.drawText(str, ((float) canvasWidth - bounds.width()) / 2,
				(float) canvasHeight / 2 + titleHeight, textPaint);
	}
	
	@Override
	protected void drawFocusRect(Canvas canvas, Paint focusPaint) {
	}
}
