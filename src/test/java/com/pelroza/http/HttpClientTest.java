/*
 * Runs HttpClient against a loopback HttpServer that is started fresh for each test. /page serves
 * three forms, /redirect answers 302 to /echo, /echo writes the request back as text, and any
 * other path gives 404. Tests compare the echoed text, status, content type, charset and cookie
 * headers with exact expected strings.
 */
package com.pelroza.http;

import static org.junit.Assert.*;

import com.pelroza.collection.ListMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs HttpClient against a loopback server that echoes each request and serves one page of forms.
 */
public class HttpClientTest
{
	/**
	 * login has a nameless hidden input and a named submit button among its named fields; search
	 * has only an id and the relative action "echo"; prefs holds checked and unchecked checkboxes
	 * and radios.
	 */
	private static final String PAGE = "<html><body>"
		+ "<form name=\"login\" action=\"/echo\" method=\"post\"><input type=\"hidden\" name=\"token\" value=\"t\">"
		+ "<input type=\"text\" name=\"user\"><input type=\"hidden\" value=\"x\"><input type=\"submit\" name=\"go\" value=\"Go\"></form>"
		+ "<form id=\"search\" action=\"echo\" method=\"get\"><input name=\"q\"></form>"
		+ "<form name=\"prefs\" action=\"/echo\" method=\"post\">"
		+ "<input type=\"checkbox\" name=\"remember\" value=\"1\" checked><input type=\"checkbox\" name=\"news\" value=\"y\">"
		+ "<input type=\"radio\" name=\"size\" value=\"s\"><input type=\"radio\" name=\"size\" value=\"l\" checked=\"checked\">"
		+ "</form></body></html>";

	private HttpServer server;
	private String base;
	private HttpClient client = new HttpClient();

	{
		// JUnit 4 builds a new instance for each test, so every test gets a fresh client whose
		// user agent ends each echo line.
		client.setUserAgent("pelroza-test");
	}

	@Before
	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				String path = exchange.getRequestURI().getPath();
				String query = exchange.getRequestURI().getRawQuery();
				String text;
				String type = "text/html; charset=UTF-8";
				int code = 200;
				if (path.equals("/page")) text = PAGE;
				else if (path.equals("/redirect"))
				{
					exchange.getResponseHeaders().add("Location", "/echo");
					text = "";
					code = 302;
				}
				else if (path.equals("/echo"))
				{
					// A query of "cookie=a=1" makes the reply set the cookie "a=1", so tests can
					// plant cookies through the URL.
					if (query != null && query.startsWith("cookie=")) exchange.getResponseHeaders().add("Set-Cookie", query.substring(7));
					// Echo format: é, method, raw query, body, Cookie header list and user agent,
					// separated by spaces; the header list prints as "[a=1, b=2]", or as "null"
					// when absent.
					text = "\u00e9 " + exchange.getRequestMethod() + " " + query + " " + read(exchange.getRequestBody())
						+ " " + exchange.getRequestHeaders().get("Cookie") + " " + exchange.getRequestHeaders().getFirst("User-agent");
					type = "text/plain; charset=ISO-8859-1";
				}
				else
				{
					text = "missing";
					code = 404;
				}
				// The charset is the text after '=', so "text/plain; charset=ISO-8859-1" encodes
				// the body with ISO-8859-1.
				byte[] body = text.getBytes(type.substring(type.indexOf('=') + 1));
				exchange.getResponseHeaders().add("Content-Type", type);
				// HttpServer takes -1 to mean no body, so the empty 302 reply sends none.
				exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) out.write(b);
		return out.toString("UTF-8");
	}

	@Test
	public void getSendsQueryAndUserAgentAndReadsCharset() throws IOException
	{
		ListMap<String, String> parameters = new ListMap<String, String>();
		parameters.add("k", "1");
		parameters.add("k", "2");
		parameters.add("q", "a b&\u00fc");
		parameters.add("n", null);
		assertEquals(200, client.doGetRequest(base + "/echo", parameters));
		// The null-valued n is left out, both k values stay in order, and the space, '&' and ü are
		// form-encoded; the double space comes from the empty GET body.
		assertEquals("\u00e9 GET k=1&k=2&q=a+b%26%C3%BC  null pelroza-test", client.getContentString());
		assertEquals("text/plain", client.getContentType());
		// Content-Type is split into type and charset, and é read back intact shows the ISO-8859-1
		// charset was used.
		assertEquals("ISO-8859-1", client.getContentEncoding());
	}

	@Test
	public void postSendsFormEncodedBody() throws IOException
	{
		ListMap<String, String> parameters = new ListMap<String, String>();
		parameters.add("a", "x y");
		parameters.add("b", "2");
		client.doPostRequest(base + "/echo", parameters);
		assertEquals("\u00e9 POST null a=x+y&b=2 null pelroza-test", client.getContentString());
	}

	@Test
	public void cookiesAreSentSeparatelyOrJoined() throws IOException
	{
		client.doGetRequest(base + "/echo?cookie=a=1");
		client.doGetRequest(base + "/echo?cookie=b=2");
		client.doGetRequest(base + "/echo");
		// By default each cookie goes in its own Cookie header, so the server sees a list of two
		// values.
		assertTrue(client.getContentString(), client.getContentString().endsWith(" [a=1, b=2] pelroza-test"));
		client.setSingleCookies(false);
		client.doGetRequest(base + "/echo");
		assertTrue(client.getContentString(), client.getContentString().endsWith(" [a=1; b=2] pelroza-test"));
		client.doGetRequest(base + "/echo?cookie=b=3;Path=/");
		client.doGetRequest(base + "/echo");
		// A second b cookie with Path=/ is sent beside the earlier b=2 rather than replacing it.
		assertTrue(client.getContentString(), client.getContentString().endsWith(" [a=1; b=3; b=2] pelroza-test"));
	}

	@Test
	public void errorStatusThrowsButKeepsCode()
	{
		try
		{
			client.doGetRequest(base + "/nothing");
			fail();
		}
		catch (IOException e)
		{
			// The status stays readable after the IOException.
			assertEquals(404, client.getResponseCode());
		}
	}

	@Test
	public void redirectsAreFollowedOnlyWhenAsked() throws IOException
	{
		assertEquals(302, client.doGetRequest(base + "/redirect"));
		client.setFollowRedirects(true);
		assertEquals(200, client.doGetRequest(base + "/redirect"));
		assertTrue(client.getContentString().startsWith("\u00e9 GET"));
	}

	@Test
	public void formsAreFoundFilledAndSubmitted() throws IOException
	{
		client.doGetRequest(base + "/page");
		HtmlForm login = client.getFormByName("login");
		login.setValue("user", "bob");
		client.submitForm(login);
		// The hidden token is sent, while the nameless hidden input and the submit button named go
		// are left out of the body.
		assertEquals("\u00e9 POST null token=t&user=bob null pelroza-test", client.getContentString());

		client.doGetRequest(base + "/page");
		HtmlForm search = client.getFormById("search");
		search.setValue("q", "x y");
		client.submitForm(search);
		// The relative action "echo" resolves to /echo, and a GET form sends its values as the
		// query with an empty body.
		assertEquals("\u00e9 GET q=x+y  null pelroza-test", client.getContentString());

		// A form built by hand needs only an action and a method; its values multimap lets v
		// repeat.
		HtmlForm form = new HtmlForm("/echo", "post");
		form.getValues().add("v", "1");
		form.getValues().add("v", "2");
		client.submitForm(form);
		assertEquals("\u00e9 POST null v=1&v=2 null pelroza-test", client.getContentString());
	}

	@Test
	public void onlyCheckedBoxesAndRadiosAreSubmitted() throws IOException
	{
		client.doGetRequest(base + "/page");
		client.submitForm(client.getFormByName("prefs"));
		// Only the checked checkbox remember and the checked radio size=l are sent; the unchecked
		// news box and size=s are dropped.
		assertEquals("\u00e9 POST null remember=1&size=l null pelroza-test", client.getContentString());
	}
}
