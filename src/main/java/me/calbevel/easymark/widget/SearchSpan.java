/*
 * A BackgroundColorSpan subtype, so its ranges can be fetched by class.
 */
package me.calbevel.easymark.widget;

import android.text.style.BackgroundColorSpan;

public class SearchSpan extends BackgroundColorSpan {

	public SearchSpan(int color) {
		super(color);
	}
}
