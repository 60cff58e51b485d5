/*
 * Prints the status, content type and forms of the page at the first argument; given a form name
 * and field=value pairs, it fills that form and submits it.
 */
import com.pelroza.http.HtmlForm;
import com.pelroza.http.HttpClient;

/**
 * Reads a page and prints its forms; with a form name and field=value pairs, fills that form in
 * and submits it.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		HttpClient client = new HttpClient();
		System.out.println(client.doGetRequest(args[0]) + " " + client.getContentType());
		for (HtmlForm form : client.getForms()) System.out.println(form);
		if (args.length < 2) return;

		HtmlForm form = client.getFormByName(args[1]);
		for (int i = 2; i < args.length; i++)
		{
			// The limit of 2 keeps any later '=' in the value, so "q=a=b" sets field q to "a=b".
			String[] field = args[i].split("=", 2);
			form.setValue(field[0], field[1]);
		}
		System.out.println(client.submitForm(form));
		System.out.println(client.getContentString());
	}
}
