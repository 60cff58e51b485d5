/*
 * Node filter that accepts only link tags whose link text equals the given string exactly, with
 * case counting.
 */
package com.pelroza.html;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.tags.LinkTag;

public class LinkTextFilter implements NodeFilter
{
	private String text;

	public LinkTextFilter(String text)
	{
		this.text = text;
	}

	@Override
	public boolean accept(Node node)
	{
		return node instanceof LinkTag
			&& text.equals(((LinkTag) node).getLinkText());
	}
}
