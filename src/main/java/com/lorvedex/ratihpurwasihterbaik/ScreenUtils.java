/*
 * Both lookups read from the given context's resources on every call and cache nothing, and the
 * class cannot be instantiated.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.content.Context;

/**
 * Screen settings read from resources, so a configuration can change them.
 */
public final class ScreenUtils {
	private ScreenUtils(){
	}
	
	/**
	 * Whether grids fit their column count to the view's width.
	 */
	public static boolean shouldAdjustColumns(Context context){
		return context.getResources().getBoolean(R.bool.adjust_columns);
	}
	
	/**
	 * The width, in pixels, that a grid's given column count was chosen for.
	 */
	public static int getReferenceWidth(Context context){
		// getDimensionPixelSize converts the dimension to whole pixels for the current density.
		return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
	}
}
