/*
 * Static helpers for searching htmlparser trees and cleaning up their text. Each overload that
 * takes a selector string wraps it in a CssNodeFilter and delegates to the matching NodeFilter
 * overload. The Parser variant runs the filter over the parser's input. The CompositeTag variants
 * gather matches from the tag's subtree into a fresh NodeList. The remaining helpers walk up the
 * parent chain to the nearest matching ancestor, decode and trim entity-escaped text, and
 * concatenate a tag's children as inner HTML.
 */
package com.pelroza.html;

import com.pelroza.utils.StringUtils;

import org.apache.commons.lang.StringEscapeUtils;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.tags.CompositeTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.util.SimpleNodeIterator;

public class HtmlUtils
{
	private HtmlUtils()
	{
	}

	public static Node findFirst(Parser parser, String cssSelector) throws ParserException
	{
		return findFirst(parser, new CssNodeFilter(cssSelector));
	}

	public static Node findFirst(Parser parser, NodeFilter filter) throws ParserException
	{
		// Returns the first match in document order, or null rather than an exception when nothing
		// matches.
		NodeList list = parser.parse(filter);
		if (list.size() > 0) return list.elementAt(0);
		return null;
	}

	public static NodeList findAll(CompositeTag tag, String selector)
	{
		return findAll(tag, new CssNodeFilter(selector));
	}

	public static NodeList findAll(CompositeTag tag, NodeFilter filter)
	{
		NodeList list = new NodeList();
		// The result is a new list on every call, so callers may modify it freely.
		tag.collectInto(list, filter);
		return list;
	}

	public static Node findFirst(CompositeTag tag, String selector)
	{
		return findFirst(tag, new CssNodeFilter(selector));
	}

	public static Node findFirst(CompositeTag tag, NodeFilter filter)
	{
		NodeList list = new NodeList();
		tag.collectInto(list, filter);
		// This is the same collection as findAll but keeps only the head. The whole subtree is
		// still walked even when the first node already matches.
		if (list.size() > 0) return list.elementAt(0);
		else return null;
	}

	public static Node findAncestor(Node node, String selector)
	{
		return findAncestor(node, new CssNodeFilter(selector));
	}

	public static Node findAncestor(Node node, CssNodeFilter filter)
	{
		// The starting node itself is never tested, only its ancestors. Recursion climbs one
		// parent per call and returns null once the root's missing parent is reached. For example,
		// with a span inside div.x inside body and the selector ".x", the div is returned.
		if (node == null) return null;

		Node parent = node.getParent();
		if (parent != null && !filter.accept(parent)) return findAncestor(parent, filter);
		return parent;
	}

	public static String trimUnescape(String s)
	{
		if (s == null) return null;
		s = StringEscapeUtils.unescapeHtml(s);
		// unescapeHtml turns &nbsp; into U+00A0, which is not ordinary whitespace, so it is mapped
		// to a plain space before trimming.
		s = s.replace('\u00A0', ' ');
		return StringUtils.trimAll(s);
	}

	public static String getInnerHtml(TagNode tagNode)
	{
		StringBuilder buffer = new StringBuilder();
		SimpleNodeIterator e = tagNode.getChildren().elements();
		while (e.hasMoreNodes())
		{
			// Only the children are rendered, in order, so the tag's own start and end tags are
			// left out of the result.
			buffer.append(e.nextNode().toHtml(true));
		}
		return buffer.toString();
	}

}
