package me.calbevel.easymark.widget;

/**
 * Subclass of SearchSpan, so queries for SearchSpan also return these spans.
 */
public class SearchCurrentSpan extends SearchSpan {

	public SearchCurrentSpan(int color) {
		super(color);
	}
}
