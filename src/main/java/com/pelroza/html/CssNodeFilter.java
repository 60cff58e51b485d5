/*
 * Passes a CSS selector string straight to htmlparser's CssSelectorNodeFilter and adds no
 * behaviour of its own.
 */
package com.pelroza.html;

import org.htmlparser.filters.CssSelectorNodeFilter;

/**
 * Accepts the nodes that match a CSS selector, by htmlparser's own selector filter.
 */
public class CssNodeFilter extends CssSelectorNodeFilter
{
	public CssNodeFilter(String selector)
	{
		super(selector);
	}
}
