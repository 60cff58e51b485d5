/*
 * Checks HtmlUtils and LinkTextFilter against one fixed page. The first helpers parse that page
 * with a new Parser on every call. The cases cover selector search in document order, search
 * limited to a tag's contents, ancestor lookup, inner HTML, entity unescaping and exact link-text
 * matching.
 */
package com.pelroza.html;

import static org.junit.Assert.*;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.tags.CompositeTag;
import org.htmlparser.util.ParserException;
import org.junit.Test;

public class HtmlUtilsTest
{
	/**
	 * Both divs have class box. Only the first has id main, a p.x and a link; the second holds a
	 * plain p and a span.x.
	 */
	private static final String HTML = "<html><body><div id=\"main\" class=\"box\"><p class=\"x\">one</p>"
		+ "<a href=\"/a\">Next page</a></div><div class=\"box\"><p>two</p><span class=\"x\">three</span></div></body></html>";

	private static Node first(String selector) throws ParserException
	{
		return HtmlUtils.findFirst(Parser.createParser(HTML, null), selector);
	}

	private static Node first(NodeFilter filter) throws ParserException
	{
		return HtmlUtils.findFirst(Parser.createParser(HTML, null), filter);
	}

	@Test
	public void findFirstBySelectorInDocumentOrder() throws ParserException
	{
		assertEquals("one", first("p").toPlainTextString());
		// .box matches both divs, and the first in document order, the one with id main, wins.
		assertEquals("main", ((CompositeTag) first(".box")).getAttribute("id"));
		assertEquals("Next page", first("#main a").toPlainTextString());
		// The p.x in the first div is skipped because the selector asks for a span.
		assertEquals("three", first("div span.x").toPlainTextString());
		assertNull(first("table"));
	}

	@Test
	public void findWithinTagLooksOnlyInside() throws ParserException
	{
		// The adjacent-sibling selector picks the second div.
		CompositeTag second = (CompositeTag) first("div + div");
		assertEquals(1, HtmlUtils.findAll(second, "p").size());
		assertEquals("two", HtmlUtils.findFirst(second, "p").toPlainTextString());
		assertNull(HtmlUtils.findFirst(second, "a"));
	}

	@Test
	public void findAncestorSkipsTheNodeItself() throws ParserException
	{
		Node main = first("#main");
		assertSame(main, HtmlUtils.findAncestor(HtmlUtils.findFirst((CompositeTag) main, "p"), "div"));
		assertNull(HtmlUtils.findAncestor(main, ".box"));
	}

	@Test
	public void innerHtmlAndText() throws ParserException
	{
		assertEquals("<p class=\"x\">one</p><a href=\"/a\">Next page</a>", HtmlUtils.getInnerHtml((CompositeTag) first("#main")));
		// Non-breaking spaces are trimmed like other whitespace, and &amp; becomes &.
		assertEquals("a & b", HtmlUtils.trimUnescape("&nbsp; a &amp; b&nbsp;\n"));
		assertNull(HtmlUtils.trimUnescape(null));
	}

	@Test
	public void linkTextMustMatchExactly() throws ParserException
	{
		assertEquals("/a", ((org.htmlparser.tags.LinkTag) first(new LinkTextFilter("Next page"))).getLink());
		assertNull(first(new LinkTextFilter("Next")));
	}
}
