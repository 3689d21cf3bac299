/*
 * A RecyclerView that drops its adapter whenever it is removed from the window; the three
 * constructors only pass their arguments to the superclass.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	@SuppressWarnings("unused")
	public DetachingRecyclerView(final Context context) {
		super(context);
	}

	@SuppressWarnings("unused")
	public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("unused")
	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Swapping in a null adapter with removeAndRecycleExistingViews set to true recycles the
		// current item views and leaves the view holding no adapter.
		swapAdapter(null, true);
	}
}
