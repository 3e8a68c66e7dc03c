/*
 * Keeps the page last returned by the gateway, with its address, post data and expiry, and passes
 * fetched resources into AppState.cache. The two load overloads differ by argument order: (url,
 * long, byte[]) stores a resource, and (url, String, byte[], long) replaces the page. getText
 * turns the page into plain text by dropping everything from '<' to '>'.
 */
package unnamed;

import com.quavovia.Roshan.AppState;

/** The page fetched through the gateway, shown as plain text (no HTML rendering), and the resources it loaded. */
public class Browser
{
    public static boolean loaded = false;

    public String url;

    public String postData;

    public byte[] page;

    public long expires;

    /** a resource (mode 2): kept in the cache until its time, or dropped when it could not be had */
    public void load(String url, long time, byte[] body)
    {
        if (body != null)
        {
            // The cache entry is replaced on each fetch, and a null body removes the url's earlier
            // entry.
            AppState.cache.put(url, body);
        }
        else
        {
            AppState.cache.remove(url);
        }
    }

    /** a page (mode 1) */
    public void load(String url, String postData, byte[] body, long time)
    {
        this.url = url;
        this.postData = postData;
        this.page = body;
        this.expires = time;
    }

    /** the page's text without its tags */
    public String getText()
    {
        if (this.page == null)
        {
            return "";
        }
        StringBuffer text = new StringBuffer();
        boolean inTag = false;
        // The bytes are decoded with the platform's default encoding.
        String html = new String(this.page);
        for (int i = 0; i < html.length(); i++)
        {
            char c = html.charAt(i);
            // Example: "a<b>c" gives "ac". A '>' outside a tag is dropped too, and a '<' that is
            // never closed hides the rest of the page.
            if (c == '<')
            {
                inTag = true;
            }
            else if (c == '>')
            {
                inTag = false;
            }
            else if (!inTag)
            {
                text.append(c);
            }
        }
        return text.toString();
    }
}
