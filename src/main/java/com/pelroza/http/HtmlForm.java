/*
 * Holds one HTML form: its action, method, name and id, plus a multi-valued map from field names
 * to values. The package-private constructor copies these from a parsed FormTag, and the public
 * one builds an empty form from an action and method. Callers adjust fields through setValue or
 * the live map. HttpClient.submitForm then sends getValues() to the resolved action.
 */
package com.pelroza.http;

import com.pelroza.collection.ListMap;

import org.htmlparser.tags.FormTag;
import org.htmlparser.tags.InputTag;
import org.htmlparser.util.NodeList;
import org.jetbrains.annotations.NonNls;

public class HtmlForm
{
	private String action;
	private String method;
	private String name;
	private String id;
	/**
	 * Stores several values per name, so checkboxes or radios that share a name each add an entry
	 * under the same key.
	 */
	private ListMap<String,String> values = new ListMap<String, String>();

	HtmlForm(FormTag formTag)
	{
		action=formTag.getFormLocation();
		method=formTag.getFormMethod();
		name=formTag.getFormName();
		id=formTag.getAttribute("id");

		NodeList inputTags = formTag.getFormInputs();
		for (int j = 0; j < inputTags.size(); j++)
		{
			InputTag inputTag = (InputTag) inputTags.elementAt(j);
			// A missing type attribute gives null here. The literal-first equalsIgnoreCase calls
			// then treat it like a text field, so it reaches the final branch.
			String type = inputTag.getAttribute("type");
			// An input without a name is never submitted, so it is skipped.
			if (inputTag.getAttribute("name") == null) continue;
			// A checkbox or radio always adds its name. The value stays null unless the input has
			// a "checked" attribute, bare or with a value, so the key is always present. Submit and
			// button inputs are skipped entirely.
			if ("checkbox".equalsIgnoreCase(type) || "radio".equalsIgnoreCase(type))
			{
				if (inputTag.getAttributeEx("checked") != null) values.add(inputTag.getAttribute("name"), inputTag.getAttribute("value"));
				else values.add(inputTag.getAttribute("name"), null);
			}
			else if (!"submit".equalsIgnoreCase(type) && !"button".equalsIgnoreCase(type))
				values.add(inputTag.getAttribute("name"), inputTag.getAttribute("value"));
		}
	}

	/**
	 * This form starts with no fields, and its name and id stay null until set.
	 */
	public HtmlForm(String action, String method)
	{
		this.action = action;
		this.method = method;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the field itself rather than a copy, so changes made through it alter what a later
	 * submit sends.
	 */
	public ListMap<String, String> getValues()
	{
		return values;
	}

	@Override
	public String toString()
	{
		// Renders a readable form for inspection. A name with several values yields one input line
		// per value, and a null value gives an input without a value attribute.
		StringBuilder text = new StringBuilder();
		text.append("<form");
		if (name != null) text.append(" name=\"").append(name).append("\"");
		if (action != null) text.append(" action=\"").append(action).append("\"");
		if (method != null) text.append(" method=\"").append(method).append("\"");
		text.append(">\n");
		for (String key : values.keySet())
		{
			for (String value : values.get(key))
			{
				text.append("\t<input name=\"").append(key).append("\"");
				if (value != null) text.append(" value=\"").append(value).append("\"");
				text.append("/>\n");
			}
		}
		text.append("</form>");
		return text.toString();
	}

	/**
	 * Drops every existing value for the name before adding one. A checkbox group holding values a
	 * and b becomes just the new value. Passing null keeps the key, but buildQueryString then
	 * omits it from the request.
	 */
	public void setValue(@NonNls String name, @NonNls String value)
	{
		values.remove(name);
		values.add(name, value);
	}

	public String getId()
	{
		return id;
	}
}
