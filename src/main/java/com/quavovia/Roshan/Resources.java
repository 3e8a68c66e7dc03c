/*
 * Gives the program its texts by number, read on first use from one file into a 400-slot table and
 * kept until reset. It also loads images by number and builds server URLs. Its split is what cuts
 * the texts file into lines.
 */
package com.quavovia.Roshan;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Texts (/strings.txt, one "index=text" a line) and images (/N.png) of the program. */
public class Resources
{
    private static String[] strings;

    public static String getString(int index)
    {
        // A local reference is used throughout, so a reset from another thread cannot null the
        // table between the check and the lookup.
        String[] texts = strings;
        if (texts == null)
        {
            // Numbers run from 0 to 399. Any exception while reading or parsing is printed and
            // ends the loading; the texts read until then are kept.
            texts = new String[400];
            try
            {
                InputStream in = Resources.class.getResourceAsStream("/strings.txt");
                byte[] data = new byte[in.available()];
                new DataInputStream(in).readFully(data);
                in.close();
                String[] lines = split(new String(data, "UTF-8"), "\n");
                for (int i = 0; i < lines.length; i++)
                {
                    int eq = lines[i].indexOf('=');
                    // Example: the line "12=Send" stores "Send" at 12. Lines with no '=' or
                    // beginning with one are skipped, and a '\r' before the newline stays on the
                    // end of the text.
                    if (eq > 0)
                    {
                        texts[Integer.parseInt(lines[i].substring(0, eq))] = lines[i].substring(eq + 1);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Stored even after a failure, so the file is not read again on every call until
            // reset.
            strings = texts;
        }
        // A missing text gives "" and never null.
        return texts[index] != null ? texts[index] : "";
    }

    /** drops the loaded texts; they are read again when next asked for */
    public static void reset()
    {
        strings = null;
    }

    public static Image getImage(int index)
    {
        try
        {
            return Image.createImage("/" + index + ".png");
        }
        catch (Exception e)
        {
            // A missing or unreadable image gives null, so callers must check.
            return null;
        }
    }

    /** the server's address followed by path, "%s" standing for name or else the user's name */
    public static String buildUrl(String path, String name)
    {
        // One leading slash is dropped from path before it is appended. Only the first "%s" is
        // replaced; a null name puts AppState.username there.
        String url = AppState.serverBase + (path.startsWith("/") ? path.substring(1) : path);
        int at = url.indexOf("%s");
        if (at != -1)
        {
            url = url.substring(0, at) + (name != null ? name : AppState.username) + url.substring(at + 2);
        }
        return url;
    }

    public static String[] split(String text, String separator)
    {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Example: "a\n\nb\n" gives "a", "", "b". Empty parts between separators are kept, a
        // trailing empty part is dropped, and empty text gives an empty array. The separator must
        // not be empty.
        while ((end = text.indexOf(separator, start)) != -1)
        {
            parts.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        if (start < text.length())
        {
            parts.addElement(text.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
