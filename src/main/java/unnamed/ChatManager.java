/*
 * Keeps the ordered list of chats and the index of the current one. Chats are found by name and
 * type and opened on first use. A line for a chat that is not on screen sets that chat's alert
 * flag and alerts the screen once, until the chat is seen. The rest of the program refers to chats
 * by index, so closing one shifts currentIndex to keep it on the same chat.
 */
package unnamed;

import java.util.Vector;

import com.quavovia.Roshan.AppState;

/** The open chats; the first two are always the contacts (type 1) and the mailbox (type 2). */
public class ChatManager
{
    public Vector chats = new Vector();

    public int currentIndex;

    private AppState ui;

    public ChatManager(AppState ui)
    {
        this.ui = ui;
        this.reset();
    }

    public void reset()
    {
        // The constructor relies on this to put the contacts at index 0 and the mailbox at index
        // 1, with the contacts current.
        this.chats.removeAllElements();
        this.chats.addElement(new Chat("Friends", 1));
        this.chats.addElement(new Chat("Mail", 2));
        this.currentIndex = 0;
    }

    /** the index of the chat with that name and type, opened now when there is none */
    public int open(String name, int type)
    {
        // Name and type must both match, so a private chat and a room with the same name are
        // separate chats; new chats go at the end.
        int index = this.findChat(name, type);
        if (index == -1)
        {
            this.chats.addElement(new Chat(name, type));
            index = this.chats.size() - 1;
        }
        return index;
    }

    /**
     * adds a line: to the room's chat when mode is above 1 or there is no target, else to the private chat with the
     * target; a chat that is not on screen is marked and alerted
     */
    public void addMessage(int kind, int pos, String text, byte type, String target, String sender, int mode,
                           String room, String extra, short status, int a, int b, String c)
    {
        // Example: target "x" with mode 1 goes to private chat "x", while mode 2, or a null
        // target, goes to the room named by room.
        int index = target == null || mode > 1 ? this.open(room, 5) : this.open(target, 3);
        Chat chat = this.getChat(index);
        chat.lines.addElement(sender + ": " + text);
        // Alerts when the chat is not current or screen 6 is not shown; the flag blocks a second
        // alert until selectChat with seen clears it.
        if (index != this.currentIndex || AppState.screen != 6)
        {
            if (!chat.isAlerted())
            {
                chat.setAlerted(true);
                this.ui.alertNewMessage();
            }
        }
    }

    /** adds a line to the chat with that name and type; false when there is no such chat */
    public boolean postNotice(String name, int type, int kind, String text, int colour)
    {
        // Unlike addMessage, this never opens a chat.
        int index = this.findChat(name, type);
        if (index == -1)
        {
            return false;
        }
        this.getChat(index).lines.addElement(text);
        return true;
    }

    /** adds a line to every private chat and room */
    public void postSystemMessage(String text, int kind, int colour)
    {
        for (int i = 0; i < this.chats.size(); i++)
        {
            // Types 1 and 2 are skipped.
            if (this.getChatType(i) > 2)
            {
                this.getChat(i).lines.addElement(text);
            }
        }
    }

    /** shows chat index: a conversation on screen 6, the contacts or the mailbox on 10 */
    public void openChat(int index)
    {
        // An index out of range changes nothing and repaints nothing.
        if (index < 0 || index >= this.chats.size())
        {
            return;
        }
        this.selectChat(index, true);
        AppState.screen = this.getReturnScreen(index);
        this.ui.roomsShown = false;
        this.ui.resetCursor();
        this.ui.repaint(Integer.MAX_VALUE);
    }

    public void selectChat(int index, boolean seen)
    {
        if (index >= 0 && index < this.chats.size())
        {
            this.currentIndex = index;
            if (seen)
            {
                this.getChat(index).setAlerted(false);
            }
        }
    }

    public int getReturnScreen(int index)
    {
        // Types 3 and 5 give 6. Types 1 and 2, and the 0 given for a bad index, give 10.
        return this.getChatType(index) > 2 ? 6 : 10;
    }

    public int findChat(String name, int type)
    {
        for (int i = 0; i < this.chats.size(); i++)
        {
            if (this.getChatType(i) == type && this.getChat(i).name.equals(name))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first chat with that name, whatever its type.
     */
    public int findChat(String name)
    {
        for (int i = 0; i < this.chats.size(); i++)
        {
            if (this.getChat(i).name.equals(name))
            {
                return i;
            }
        }
        return -1;
    }

    public Chat getChat(int index)
    {
        return (Chat) this.chats.elementAt(index);
    }

    public int findChatByType(int type)
    {
        for (int i = 0; i < this.chats.size(); i++)
        {
            if (this.getChatType(i) == type)
            {
                return i;
            }
        }
        return -1;
    }

    public int getChatType(int index)
    {
        // Out of range gives 0, which no chat has, so callers can pass -1 safely to the type
        // checks.
        return index >= 0 && index < this.chats.size() ? this.getChat(index).type : 0;
    }

    /** after a reconnect: the server has left the rooms, which have to be joined again */
    public void refresh()
    {
        for (int i = 0; i < this.chats.size(); i++)
        {
            if (this.getChatType(i) == 5)
            {
                // Cleared so that the rooms show as not joined and are joined again.
                this.getChat(i).joined = false;
            }
        }
    }

    public void closeChat(int index)
    {
        this.chats.removeElementAt(index);
        // Example: with chats 0 to 4 and current 3, closing 1 makes current 2, the same chat.
        // Closing 3 itself also makes current 2, the chat before it, and current 0 stays 0.
        if (this.currentIndex >= index && this.currentIndex > 0)
        {
            this.currentIndex--;
        }
    }

    /** sets the topic of the room's chat; null keeps it */
    public void updateRoom(String name, String topic)
    {
        int index = this.findChat(name, 5);
        // An unknown room is ignored.
        if (index != -1 && topic != null)
        {
            this.getChat(index).topic = topic;
        }
    }
}
