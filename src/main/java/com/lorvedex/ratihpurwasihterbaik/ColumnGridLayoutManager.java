/*
 * Grid layout manager that sets its column count from the RecyclerView's measured width. On attach
 * it computes a span count from the given count. If the view has no width yet, it waits for the
 * first global layout and computes again. Each setSpanCount call also copies the value into
 * columnCount.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Last value passed to setSpanCount, kept in step by the override below.
	 */
	protected      int              columnCount;
	/**
	 * Emptied on detach, so computeSpanCount then falls back to the count it was given.
	 */
	protected      WeakReference<RecyclerView> recyclerViewRef = new WeakReference <>(null);
	/** The count given for the reference width; each recompute starts from it. */
	private final  int              givenColumnCount;
	
	public ColumnGridLayoutManager(Context context, int columns){
		super(context, columns);
		givenColumnCount = columns;
	}
	
	protected final int computeSpanCount(int columns){
		RecyclerView recyclerView = recyclerViewRef.get();
		if(recyclerView == null){
			return columns;
		}
		
		// A width of 0 means the view has not been laid out yet, so a one-time listener computes
		// again once it has a size; the given count is used until then.
		if(recyclerView.getWidth() == 0){
			recyclerView.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			return columns;
		}
		
		Context context = recyclerView.getContext();
		
		int recyclerWidth = 0;
		
		if(ScreenUtils.shouldAdjustColumns(context)){
			recyclerWidth = recyclerView.getWidth();
			
			int columnWidth = ScreenUtils.getReferenceWidth(context) / columns;
			 
			// Tries up to nine counts from columns upward and stops once the difference starts
			// growing. Example: with columns 2 and a reference width of 800, the target is 400; a
			// 1300-wide view gives diffs 250, 33 and 75 for 2, 3 and 4 columns, so 3 is returned.
			int  columnCount       = columns;
			int  lastDiff          = Integer.MAX_VALUE;
			int  currentDiff       = Integer.MAX_VALUE;
			
			// pick the column count whose width is closest to the reference column width
			for(int i = 0; i < 9; i++){
				int workingColumnCount = columns + i;
				int spanWidth = recyclerWidth / workingColumnCount;
				int diff = Math.abs(spanWidth - columnWidth);
				if(diff < currentDiff){
					currentDiff = diff;
					columnCount = workingColumnCount;
				}else if(diff > lastDiff){
					return columnCount;
				}
				
				lastDiff = diff;
			}
			
			return columnCount;
		}else{
			recyclerWidth = recyclerView.getWidth();
		}
		
		return columns;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view){
		super.onAttachedToWindow(view);
		
		recyclerViewRef = new WeakReference <>(view);
		// The search starts at the given count and only goes upward, so the count never falls below
		// it.
		setSpanCount(computeSpanCount(givenColumnCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler){
		super.onDetachedFromWindow(view, recycler);
		
		recyclerViewRef = new WeakReference <>(null);
	}
	
	@Override
	public void setSpanCount(int spanCount){
		super.setSpanCount(spanCount);
		columnCount = spanCount;
	}
	
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		
		public ColumnLayoutListener(RecyclerView view){
			recyclerView = view;
		}
		
		@Override
		public final void onGlobalLayout(){
			// The listener removes itself first so it runs only once; below Jelly Bean the older
			// method name is used.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				recyclerView.getViewTreeObserver()
					.removeGlobalOnLayoutListener(ColumnLayoutListener.this);
			}else{
				recyclerView.getViewTreeObserver()
					.removeOnGlobalLayoutListener(ColumnLayoutListener.this);
			}
			
			((GridLayoutManager)(recyclerView.getLayoutManager()))
				.setSpanCount(computeSpanCount(givenColumnCount));
		}
	}
}
