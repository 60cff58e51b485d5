/*
 * Stateful HTTP client over HttpURLConnection that keeps cookies across requests and holds the
 * most recent response. The GET, POST and form-submit entry points first set url and then call
 * request. That method clears the previous response, sends stored cookies and the user agent, and
 * writes URL-encoded parameters for POST. It then reads the status, content type, charset and
 * Set-Cookie headers, and buffers the body. Forms are parsed lazily from the buffered body on the
 * first getForms call and cached until the next request. All of this is shared mutable state with
 * no synchronization.
 */
package com.pelroza.http;

import com.pelroza.collection.CollectionMap;
import com.pelroza.utils.HttpConstants;
import com.pelroza.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.FormTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.jetbrains.annotations.NonNls;

public class HttpClient implements HttpConstants
{
	private static final Log log = LogFactory.getLog(HttpClient.class);

	/**
	 * The null store argument gives CookieManager its default in-memory store. The code adds and
	 * reads cookies in that store directly, keyed by getHostURI.
	 */
	private CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	/**
	 * When true, each cookie goes in its own Cookie header. When false, all cookies are joined
	 * with "; " into one header.
	 */
	private boolean singleCookies = true;
	private String userAgent;

	/**
	 * This is the URL of the last request, and submitForm uses it as the base for relative form
	 * actions.
	 */
	private URL url;
	private byte[] content;
	private String contentEncoding;
	private String contentType;
	private int responseCode;

	private List<HtmlForm> forms = new ArrayList<HtmlForm>();
	/**
	 * Tracks whether forms reflects the current content; reset clears it so the next getForms
	 * reparses.
	 */
	private boolean parsed;

	private boolean followRedirects;

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public boolean isSingleCookies()
	{
		return singleCookies;
	}

	public void setSingleCookies(boolean singleCookies)
	{
		this.singleCookies = singleCookies;
	}

	public boolean isFollowRedirects()
	{
		return followRedirects;
	}

	public void setFollowRedirects(boolean followRedirects)
	{
		this.followRedirects = followRedirects;
	}

	public URL getUrl()
	{
		return url;
	}

	public String getContentEncoding()
	{
		return contentEncoding;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getContentString()
	{
		// The charset comes from the response's Content-Type. When it is absent or unsupported,
		// the bytes are decoded with the platform default charset.
		if (contentEncoding != null)
		{
			try
			{
				return new String(content, contentEncoding);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		return new String(content);
	}

	public byte[] getContent()
	{
		return content;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	private void reset()
	{
		// Runs at the start of every request, so a request that fails partway leaves no stale
		// body, type or forms behind. A responseCode of 0 means no status was read.
		content = null;
		contentType = null;
		contentEncoding = null;
		forms.clear();
		parsed = false;
		responseCode = 0;
	}

	public static String buildQueryString(CollectionMap<String, String> parameters) throws UnsupportedEncodingException
	{
		// Pairs are URL-encoded as UTF-8 and joined with '&', and null values are skipped. For
		// example, {a:[1,null], b:["x y"]} gives "a=1&b=x+y". The 20 chars per value only sizes
		// the initial buffer.
		StringBuilder postData = new StringBuilder(20 * parameters.getChildrenCount());
		for (String key : parameters.keySet())
		{
			for (String value : parameters.get(key))
			{
				if (value != null)
				{
					if (postData.length() > 0) postData.append('&');
					postData.append(URLEncoder.encode(key, "UTF-8"));
					postData.append('=');
					postData.append(URLEncoder.encode(value, "UTF-8"));
				}
			}
		}
		return postData.toString();
	}


	public int doGetRequest(@NonNls String url, CollectionMap<String, String> parameters) throws IOException
	{
		this.url = new URL(url + (parameters != null ? "?" + buildQueryString(parameters) : ""));
		return request("GET", null);
	}

	public int doGetRequest(@NonNls String url) throws IOException
	{
		this.url = new URL(url);
		return request("GET", null);
	}

	public int doPostRequest(@NonNls String url, CollectionMap<String, String> parameters) throws IOException
	{
		this.url = new URL(url);
		return request("POST", parameters);
	}

	public int submitForm(HtmlForm form) throws IOException
	{
		URL url = new URL(this.url, form.getAction());
		if ("GET".equalsIgnoreCase(form.getMethod())) return doGetRequest(url.toString(), form.getValues());
		else return doPostRequest(url.toString(), form.getValues());
	}

	private int request(@NonNls String requestMethod, CollectionMap<String, String> parameters) throws IOException
	{
		log.debug("Perform request: url="+url+"; method="+requestMethod);
		// Order matters here: request properties such as the cookies must be set before the output
		// stream or the response code opens the connection.
		reset();

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		connection.setRequestMethod(requestMethod);
		connection.setInstanceFollowRedirects(followRedirects);

		sendHeaders(connection);
		try
		{
			if (parameters != null)
			{
				connection.setDoOutput(true);
				// The writer uses the platform default charset, but the query string is plain
				// ASCII after URL-encoding.
				Writer writer = new OutputStreamWriter(connection.getOutputStream());
				writer.write(buildQueryString(parameters));
				writer.flush();
				writer.close();
			}

			// The status and headers are stored before the body is read. For error statuses
			// getInputStream throws, so responseCode and any new cookies are kept while content
			// stays null.
			responseCode = connection.getResponseCode();
			log.debug("Response code: "+responseCode);

			retrieveHeaders(connection);

			InputStream input = connection.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = input.read(buffer)) != -1) output.write(buffer, 0, bytesRead);
			content = output.toByteArray();
			input.close();
		}
		finally
		{
			// Runs even when reading fails, so the connection is always released.
			connection.disconnect();
		}
		return responseCode;
	}

	private void sendHeaders(HttpURLConnection connection) throws IOException
	{
		try
		{
			setCookies(connection);
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		if (!StringUtils.isEmpty(userAgent)) connection.setRequestProperty("User-agent", userAgent);
	}

	private void retrieveHeaders(HttpURLConnection connection) throws IOException
	{
		log.debug("Headers: "+connection.getHeaderFields());
		String contentType = connection.getContentType();
		if (contentType != null)
		{
			// The header is split at the first ';' only, so "text/html; charset=UTF-8" gives the
			// type text/html and the encoding UTF-8. A charset that is not the first parameter, or
			// that is written as "Charset=", is ignored.
			String[] parts = contentType.split(";", 2);
			if (parts.length > 0) this.contentType = parts[0].trim();
			if (parts.length == 2)
			{
				parts[1] = parts[1].trim();
				if (parts[1].startsWith("charset=")) contentEncoding = parts[1].substring(8);
			}
			log.debug("Content type: "+this.contentType);
			log.debug("Content encoding: "+contentEncoding);
		}

		try
		{
			getCookies(connection);
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
	}

	public void getCookies(HttpURLConnection connection) throws IOException, URISyntaxException
	{
		Map<String, List<String>> headerFields = connection.getHeaderFields();
		URI uri = getHostURI(connection.getURL());

		for (String headerKey : headerFields.keySet())
		{
			// A null key is the status line, so it is excluded before the name comparison.
			if(headerKey != null
					&& ("Set-Cookie2".equalsIgnoreCase(headerKey) || "Set-Cookie".equalsIgnoreCase(headerKey)))
			{
				for (String headerValue : headerFields.get(headerKey))
				{
					try
					{
						// One header value can hold several cookies. Each is filed under scheme
						// plus host with no path, and a value that fails to parse is reported to
						// stderr and skipped.
						List<HttpCookie> cookies = HttpCookie.parse(headerValue);
						for (HttpCookie cookie : cookies)
						{
							cookieManager.getCookieStore().add(uri, cookie);
						}
					}
					catch (IllegalArgumentException e)
					{
						System.err.println("Invalid cookie: " + headerValue);
					}
				}
			}
		}
	}

	private void setCookies(HttpURLConnection connection) throws MalformedURLException, URISyntaxException
	{
		URI uri = getHostURI(connection.getURL());
		// The store's list is copied so that sortByPath can sort it in place.
		List<HttpCookie> cookies = new ArrayList<HttpCookie>(cookieManager.getCookieStore().get(uri));
		List<String> headerValues = sortByPath(cookies);
		if (singleCookies) for (String headerValue : headerValues)
		{
			connection.addRequestProperty("Cookie", headerValue);
		}
		else connection.setRequestProperty("Cookie", StringUtils.formatAsEnumeration(headerValues, "; "));
	}

	private List<String> sortByPath(List<HttpCookie> cookies)
	{
		Collections.sort(cookies, new CookiePathComparator());

		List<String> cookieHeader = new ArrayList<String>();
		for (HttpCookie cookie : cookies)
		{
			// A "$Version" marker is emitted once, ahead of the first cookie and only if that
			// cookie is version 1 or above.
			if (cookies.indexOf(cookie) == 0 && cookie.getVersion() > 0) cookieHeader.add("$Version=\"1\"");
			cookieHeader.add(cookie.toString());
		}
		return cookieHeader;
	}

	public static URI getHostURI(URL url) throws MalformedURLException, URISyntaxException
	{
		return new URI(url.getProtocol(), url.getHost(), null, null);
	}

	public List<HtmlForm> getForms()
	{
		if (!parsed)
		{
			// The flag is set before parsing, so a parse error is not retried on later calls; the
			// list returned is the live cache.
			parsed = true;
			parseHtml();
		}
		return forms;
	}

	public HtmlForm getFormByName(@NonNls String name)
	{
		for (HtmlForm form : getForms())
		{
			// Returns the first form in document order whose name matches, or null.
			if (name.equals(form.getName())) return form;
		}
		return null;
	}

	public HtmlForm getFormById(@NonNls String id)
	{
		for (HtmlForm form : getForms())
		{
			if (id.equals(form.getId())) return form;
		}
		return null;
	}

	private void parseHtml()
	{
		Parser parser = new Parser();
		try
		{
			parser.setInputHTML(getContentString());
			NodeList formTags = parser.parse(new NodeClassFilter(FormTag.class));
			for (int i = 0; i < formTags.size(); i++)
			{
				forms.add(new HtmlForm((FormTag) formTags.elementAt(i)));
			}
		}
		catch (ParserException e)
		{
			// Forms added before the error stay in the list.
			log.error("Error parsing HTML content", e);
		}
	}

	private static class CookiePathComparator implements Comparator<HttpCookie>
	{
		@Override
		public int compare(HttpCookie c1, HttpCookie c2)
		{
			// Null cookies sort first. Cookies with different names compare as equal, so only
			// same-name cookies are reordered.
			if (c1 == c2) return 0;
			if (c1 == null) return -1;
			if (c2 == null) return 1;

			// path rule only applies to the cookies with same name
			if (!c1.getName().equals(c2.getName())) return 0;

			// A cookie set without a Path counts as the least specific.
			String path1 = c1.getPath() != null ? c1.getPath() : "";
			String path2 = c2.getPath() != null ? c2.getPath() : "";
			// The more specific path sorts first. For a cookie "sid" with paths /app and /,
			// "/app".startsWith("/") gives -1, so /app comes first.
			if (path1.startsWith(path2)) return -1;
			else if (path2.startsWith(path1)) return 1;
			else return 0;
		}
	}
}
