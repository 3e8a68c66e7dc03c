/*
 * Holds one list row as plain public fields set once by the constructor; only label and text
 * appear in its printed form.
 */
package unnamed;

/** An entry of one of the server's lists (packet 911): a label, a value and a text. */
public class ListEntry
{
    public int id;

    public String label;

    public byte flags;

    public Object icon;

    public int value;

    public String text;

    public boolean marked;

    public ListEntry(int id, String label, byte flags, Object icon, int value, String text, boolean marked)
    {
        this.id = id;
        this.label = label;
        this.flags = flags;
        this.icon = icon;
        this.value = value;
        this.text = text;
        this.marked = marked;
    }

    /**
     * Joins label, a colon and a space, then text, so label Rank with text 3 prints as "Rank: 3";
     * a null part prints as null.
     */
    public String toString()
    {
        return this.label + ": " + this.text;
    }
}
