/*
 * Holds one server event as public fields for display, printed as its title and text.
 */
package unnamed;

/** A server event: kind 2 a notice (packet 5), kind 1 an event with an id that can be answered (packet 8). */
public class ServerEvent
{
    public byte kind;

    public byte type;

    public String title;

    public String text;

    public String extra;

    public int value;

    public long id;

    public ServerEvent(byte kind, byte type, String title, byte flag, String text)
    {
        // The short form turns the flag into decimal text for extra, so flag 5 gives "5", and it
        // sets value and id to 0.
        this(kind, type, title, "" + flag, text, 0, (short) 0);
    }

    public ServerEvent(byte kind, byte type, String title, String extra, String text, int value, short id)
    {
        this.kind = kind;
        this.type = type;
        this.title = title;
        this.extra = extra;
        this.text = text;
        this.value = value;
        this.id = id;
    }

    public String toString()
    {
        return this.title + ": " + this.text;
    }
}
