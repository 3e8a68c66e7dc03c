/*
 * Keeps the directory as one flat ordered Vector in which position shows nesting. add places
 * banners and rooms right after their category's block, and findNode and findBanner look nodes up
 * by kind and id. The opened table is left alone by clear, so a refreshed list rebuilt through add
 * gets the same categories expanded.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** The room directory: categories, each followed by its banner and rooms, then links. */
public class RoomTree
{
    public Vector nodes = new Vector();

    public String message;

    /** ids of the categories the user opened; they stay open across refreshes */
    public Hashtable opened = new Hashtable();

    public void add(RoomNode node, boolean unused)
    {
        if (node.kind == 1)
        {
            node.expanded = this.opened.containsKey(new Short(node.id));
        }
        int at = this.nodes.size();
        // Rooms and banners join their category; when the category is missing, and for links and
        // categories, the node is appended at the end.
        if (node.kind == 2 || node.kind == 3)
        {
            RoomNode category = this.findNode(node.id);
            if (category != null)
            {
                at = this.nodes.indexOf(category) + 1;
                // A banner goes straight after its category, while a room skips past the
                // category's banner and rooms and stops at the next category or link. For [C1, B1,
                // R1, C2], a new room of C1 lands at index 3, before C2.
                while (node.kind == 2 && at < this.nodes.size() && ((RoomNode) this.nodes.elementAt(at)).kind != 1
                       && ((RoomNode) this.nodes.elementAt(at)).kind != 4)
                {
                    at++;
                }
            }
        }
        this.nodes.insertElementAt(node, at);
    }

    /** adds a room unless its category already holds one of that name; true when it was added */
    public boolean addUnique(RoomNode node, boolean unused)
    {
        for (int i = 0; i < this.nodes.size(); i++)
        {
            RoomNode other = (RoomNode) this.nodes.elementAt(i);
            // Kind, id and label must all match, so the same name under another category is still
            // added.
            if (other.kind == node.kind && other.id == node.id && other.label.equals(node.label))
            {
                return false;
            }
        }
        this.add(node, false);
        return true;
    }

    private RoomNode find(int kind, short id)
    {
        for (int i = 0; i < this.nodes.size(); i++)
        {
            RoomNode node = (RoomNode) this.nodes.elementAt(i);
            if (node.kind == kind && node.id == id)
            {
                return node;
            }
        }
        return null;
    }

    public RoomNode findNode(short id)
    {
        return this.find(1, id);
    }

    public RoomNode findBanner(short id)
    {
        return this.find(3, id);
    }

    public void remove(RoomNode node)
    {
        this.nodes.removeElement(node);
    }

    public int getCount()
    {
        return this.nodes.size();
    }

    public void clear()
    {
        this.nodes.removeAllElements();
        this.message = null;
    }

    /** opens or closes a category for the next refresh */
    public void toggle(RoomNode category)
    {
        // Hashtable.remove returns null when the id was absent, so this one call both closes an
        // open category and decides whether to open a closed one.
        if (this.opened.remove(new Short(category.id)) == null)
        {
            this.opened.put(new Short(category.id), category);
        }
    }
}
