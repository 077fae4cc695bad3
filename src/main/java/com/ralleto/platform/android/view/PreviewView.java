package com.ralleto.platform.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.event.CameraListener;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.liveviewer.event.PacketEvent;

/**
 * A view that shows a camera's frames or a message. Events may come from any thread: the last one
 * is kept and drawn on the UI thread. Subclasses draw through the hooks; each hook runs between a
 * save and a restoreToCount of the canvas.
 */
public abstract class PreviewView extends View implements CameraPacketListener, CameraListener {
	protected int canvasWidth;
	protected int canvasHeight;
	protected int canvasHeightWithoutTitle;
	protected int titleHeight;
	protected Paint textPaint;
	public boolean isStreaming;

	private final Paint focusPaint;
	private String text;
	private int[] pixels;
	private int pixelWidth;
	private int pixelHeight;
	private Bitmap buffer;
	private Canvas bufferCanvas;

	public PreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
		focusPaint = new Paint();
		focusPaint.setColor(Color.YELLOW);
		focusPaint.setStyle(Paint.Style.STROKE);
		focusPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	@Override
	public void PacketReceive(CameraStreamingHandle source, PacketEvent event) {
		synchronized (this) {
			if (event.type == 0) {
				text = event.text;
				isStreaming = false;
			} else if (event.decodeBuf != null) {
				// The handle reuses its buffer for the next frame, so the pixels are copied.
				if (pixels == null || pixels.length != event.decodeBuf.length)
					pixels = new int[event.decodeBuf.length];
				System.arraycopy(event.decodeBuf, 0, pixels, 0, pixels.length);
				pixelWidth = event.width;
				pixelHeight = event.height;
				text = null;
				isStreaming = true;
			}
		}
		postInvalidate();
	}

	@Override
	public void CameraConnectFail(CameraStreamingHandle source, int status) {
		PacketReceive(source, new PacketEvent(null, 0, "Connection lost"));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		canvasWidth = w;
		canvasHeight = h;
		canvasHeightWithoutTitle = h - titleHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getWidth() <= 0 || getHeight() <= 0)
			return;
		// The hooks draw on an off-screen canvas of the view's size: they set the canvas matrix,
		// which on the window's canvas would drop the view's own offset.
		if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
			buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(buffer);
		}
		bufferCanvas.drawColor(Color.BLACK);
		int count = bufferCanvas.save();
		try {
			synchronized (this) {
				if (text != null)
					drawText(bufferCanvas, text);
				else if (pixels != null)
					drawBitmap(bufferCanvas, pixels, pixelWidth, pixelHeight);
			}
		} finally {
			bufferCanvas.restoreToCount(count);
		}
		if (isFocused()) {
			count = bufferCanvas.save();
			drawFocusRect(bufferCanvas, focusPaint);
			bufferCanvas.restoreToCount(count);
		}
		canvas.drawBitmap(buffer, 0, 0, null);
	}

	/** Draws an encoded (JPEG) image. */
	protected abstract void drawBitmap(Canvas canvas, byte[] data);

	/** Draws decoded ARGB pixels of width x height. */
	protected abstract void drawBitmap(Canvas canvas, int[] data, int width, int height);

	protected abstract void drawText(Canvas canvas, String str);

	protected abstract void drawFocusRect(Canvas canvas, Paint focusPaint);
}
