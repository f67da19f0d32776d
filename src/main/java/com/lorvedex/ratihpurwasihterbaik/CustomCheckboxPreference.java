/*
 * Checkbox preference whose constructors all pass straight to CheckBoxPreference. Its only change
 * happens at binding time: after the standard binding, it turns off single-line mode on the title
 * view so long titles wrap.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context){
		super(context);
	}
	
	public CustomCheckboxPreference(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public CustomCheckboxPreference(Context context,
	                                AttributeSet attrs,
	                                int defStyle){
		super(context, attrs, defStyle);
	}
	
	public CustomCheckboxPreference(Context context,
	                                AttributeSet attrs, int defStyle, int defStyleRes){
		
		super(context, attrs, defStyle, defStyleRes);
	}
	
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder){
		super.onBindViewHolder(holder);
		
		// The lookup returns null if the bound layout has no view with this id; the title is then
		// left as bound.
		TextView titleTextView = (TextView)holder.findViewById(android.R.id.title);
		
		// allow the title to wrap over several lines
		if(titleTextView != null){
			titleTextView.setSingleLine(false);
		}
	}
}
