/*
 * Carries one directory entry's display data and flags as public fields; RoomTree places it by
 * kind and id, and sets expanded from its set of opened categories.
 */
package unnamed;

/** An entry of the room directory: 1 a category, 2 a room, 3 a category's banner, 4 a link. */
public class RoomNode
{
    public String label;

    public int kind;

    /** a category's id; for rooms and banners the id of their category */
    public short id;

    public int icon;

    public String extra;

    public String url;

    /**
     * Starts closed; RoomTree.add sets it only for categories.
     */
    public boolean expanded = false;

    public boolean canAdd;

    public boolean notifyUser;

    public boolean canInvite;

    public boolean visible = true;

    public RoomNode(String label, int kind, short id, int icon, String extra, String url)
    {
        this.label = label;
        this.kind = kind;
        this.id = id;
        this.icon = icon;
        this.extra = extra;
        this.url = url;
    }
}
