/*
 * Holds one chat's name, type, topic, lines and joined and alert flags. ChatManager creates chats,
 * finds them by name and type, and sets the alert flag when a line arrives off screen.
 */
package unnamed;

import java.util.Vector;

/** One chat: 1 the contacts, 2 the mailbox, 3 a private chat, 5 a room; its lines and state. */
public class Chat
{
    public String name;

    public int type;

    /**
     * Holds finished strings, each added at the end.
     */
    public Vector lines = new Vector();

    public String topic;

    public boolean joined = false;

    public Contact contact;

    /**
     * Cleared when the chat is selected as seen, so only the first unseen line alerts.
     */
    private boolean alerted = false;

    public Chat(String name, int type)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return this.name;
    }

    public boolean isAlerted()
    {
        return this.alerted;
    }

    public void setAlerted(boolean alerted)
    {
        this.alerted = alerted;
    }
}
