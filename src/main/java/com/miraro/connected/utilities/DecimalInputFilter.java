package com.miraro.connected.utilities;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts only a decimal number with at most the given digits before and after the separator
 * ('.' or ',').
 */
public class DecimalInputFilter implements InputFilter {

	private final Pattern pattern;

	public DecimalInputFilter(int digitsBeforeZero, int digitsAfterZero) {
		pattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}([.,][0-9]{0," + digitsAfterZero + "})?");
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
		if (pattern.matcher(result).matches()) {
			return null;
		}
		// Rejects the change by replacing the new text with the text it would replace.
		return dest.subSequence(dstart, dend);
	}
}
