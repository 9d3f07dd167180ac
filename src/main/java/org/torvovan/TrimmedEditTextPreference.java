/*
 * An edit-text preference that strips leading and trailing whitespace on every path: when text is
 * set, when it is persisted and when a persisted value is read back, so a value that was saved
 * untrimmed still comes back trimmed; null passes through unchanged.
 */
package org.torvovan;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * 	Remove initial and trailing blanks in the selected name
 */
public class TrimmedEditTextPreference extends EditTextPreference {

	public TrimmedEditTextPreference(Context context) {
		super(context);
	}

	public TrimmedEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TrimmedEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setText(String text) {
		if(text == null) {
			super.setText(null);
		} else {
			super.setText(text.trim());
		}
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		String r = super.getPersistedString(defaultReturnValue);
		return r==null?null:r.trim();
	}

	@Override
	protected boolean persistString(String value) {
		return value==null?super.persistString(null):super.persistString(value.trim());
	}
}
