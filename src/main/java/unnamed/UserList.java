/*
 * Keeps two parallel Vectors: items holds display text and ids holds a number per item, and every
 * method changes both together so an index means the same entry in each. User lists add entries
 * with addItem, mark owners and moderators with addSubItem, then sort by rank with complete; the
 * mailbox uses add instead.
 */
package unnamed;

import java.util.Vector;

/** A list of named items with ids (a rank for users); the room's users, the mailbox, the message list. */
public class UserList
{
    public int icon;

    public String title;

    public int selectedIndex = 0;

    /**
     * Always the same length and order as ids.
     */
    public Vector items = new Vector();

    public Vector ids = new Vector();

    public UserList(int icon, String title)
    {
        this.icon = icon;
        this.title = title;
    }

    public void addItem(int icon, String name, byte flags, Object image, int rank, boolean marked, Object data)
    {
        this.items.addElement(name);
        this.ids.addElement(new Integer(rank));
    }

    /** marks an item as an owner (rank 1) or moderator (rank 2), with an optional label */
    public void addSubItem(int parent, int icon, String name, byte flags, String label, int rank, Object image,
                           boolean marked)
    {
        // Any rank other than 1 is tagged as a moderator.
        this.items.setElementAt(this.items.elementAt(parent) + (rank == 1 ? " [owner]" : " [mod]")
                                + (label != null ? " " + label : ""), parent);
        // The rank only ever drops: a user added with rank 3 and then marked with rank 1 ends with
        // id 1.
        if (rank < this.getItemId(parent))
        {
            this.ids.setElementAt(new Integer(rank), parent);
        }
    }

    public int getCount()
    {
        return this.items.size();
    }

    public int getItemId(int index)
    {
        // An index out of range gives -1.
        return index >= 0 && index < this.ids.size() ? ((Integer) this.ids.elementAt(index)).intValue() : -1;
    }

    /** orders the items by rank: owners, moderators, the others */
    public void complete()
    {
        for (int i = 1; i < this.items.size(); i++)
        {
            // A stable insertion sort on the ids that swaps both vectors in step; ranks [3, 1, 2]
            // end as [1, 2, 3], and equal ranks keep their order.
            for (int j = i; j > 0 && this.getItemId(j) < this.getItemId(j - 1); j--)
            {
                Object item = this.items.elementAt(j);
                this.items.setElementAt(this.items.elementAt(j - 1), j);
                this.items.setElementAt(item, j - 1);
                Object id = this.ids.elementAt(j);
                this.ids.setElementAt(this.ids.elementAt(j - 1), j);
                this.ids.setElementAt(id, j - 1);
            }
        }
    }

    /** a mailbox item */
    public void add(int id, byte flags, String from, String text)
    {
        this.items.addElement(from + ": " + text);
        this.ids.addElement(new Integer(id));
    }

    public void select(int index)
    {
        this.selectedIndex = index;
    }

    public void clear()
    {
        this.items.removeAllElements();
        this.ids.removeAllElements();
        // The selection goes back to the first row, since the old index may lie past the new end.
        this.selectedIndex = 0;
    }
}
