package com.ralleto.platform.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralleto.platform.android.view.DPTZPreviewView;
import com.torlalix.torlalix.R;

/**
 * Holds the single-camera views (GL surface and preview). Once initComponents names the preview,
 * each layout pass gives it the heights of the title overlay and of the toolbar, which the
 * preview keeps the fitted image clear of.
 */
public class SingleCameraLayout extends RelativeLayout {
	private DPTZPreviewView preview;

	public SingleCameraLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initComponents(int previewId) {
		preview = (DPTZPreviewView) findViewById(previewId);
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (preview != null) {
			// Measuring is done for the whole window before any layout, so the overlays' sizes are
			// known here. Hidden overlays keep the last height.
			View root = getRootView();
			View title = root.findViewById(R.id.dptz_textview);
			View toolbar = root.findViewById(R.id.camera_dptz_toolbar_layout);
			if (title != null && title.getVisibility() == VISIBLE)
				preview.titlebarheight = title.getMeasuredHeight();
			if (toolbar != null && toolbar.getVisibility() == VISIBLE)
				preview.toolbarheight = toolbar.getMeasuredHeight();
		}
		super.onLayout(changed, l, t, r, b);
	}
}
