/*
 * Keeps a group or contact twice: as a Packet of numbered properties, which the store writes, and
 * as plain fields for reading. setProperty keeps the two in step by adding the property to the
 * Packet and then updating the field its number maps to. fromPacket rebuilds a contact by
 * replaying its stored fields through setProperty. Each of the five addresses has its status under
 * the next property number.
 */
package unnamed;

/**
 * A contact or a friend group. A contact's properties are kept in data (key = property number): 53 id, 54 group id,
 * 4 name, 1 last name, 57/58 .. 79/80 the five address/status pairs, 69 presence, 91 icon, 2 and 90 the server's texts.
 */
public class Contact
{
    /**
     * Example: the third address is property 75 and its status is 76.
     */
    private static final int[] ADDRESSES = { 57, 59, 75, 77, 79 };

    public Packet data;

    public int recordId = -1;

    public boolean isGroup;

    public String groupName;

    public int id;

    public int groupId = -1;

    public String address1, address2, address3, address4, address5;

    /**
     * 99 stands for a status or presence not yet known; updatePresence skips addresses whose
     * status is 99.
     */
    public int status1 = 99, status2 = 99, status3 = 99, status4 = 99, status5 = 99;

    public String nickname;

    public int presence = 99;

    public int icon;

    public String statusMessage;

    public String picture;

    /** a friend group */
    public Contact(String groupName, int id, boolean unused, int count)
    {
        // A group's packet is type 1, holding its id under key 1 and its name under key 2;
        // fromPacket reads these two keys back.
        this.data = new Packet((short) 1);
        this.isGroup = true;
        this.groupName = groupName;
        this.id = id;
        this.data.add(new PacketField((short) 1, id));
        this.data.add(new PacketField((short) 2, groupName));
    }

    /** an address-book contact */
    public Contact(String nickname, int presence, int groupId, int icon)
    {
        // The packet starts empty, and the fields set here are not put into it, so only what later
        // goes through setProperty is stored.
        this.data = new Packet((short) 2);
        this.nickname = nickname;
        this.presence = presence;
        this.groupId = groupId;
        this.icon = icon;
    }

    /** a group or contact as the store keeps it */
    public static Contact fromPacket(Packet data)
    {
        if (data.getType() == 1)
        {
            return new Contact(data.getString((short) 2), data.getInt((short) 1).intValue(), false, 0);
        }
        // Each stored field is replayed through setProperty, which also adds it to the new packet.
        // The cast needs every contact field to hold a String.
        Contact contact = new Contact(null, 99, -1, 0);
        for (int i = 0; i < data.fields.size(); i++)
        {
            PacketField field = (PacketField) data.fields.elementAt(i);
            contact.setProperty(field.key, (String) field.value);
        }
        return contact;
    }

    public void setProperty(int property, String value)
    {
        // The packet is written before the field, so what the store keeps is what fromPacket will
        // replay.
        this.data.add(new PacketField((short) property, value));
        for (int i = 0; i < ADDRESSES.length; i++)
        {
            if (property == ADDRESSES[i])
            {
                // An address keeps its present status, and below a status keeps its address.
                // Example: property 60 with "1" sets status2 to 1 and leaves address2.
                this.setAddress(i, value, this.getStatus(i));
            }
            else if (property == ADDRESSES[i] + 1)
            {
                // Status and the numeric properties below are parsed with Integer.parseInt, which
                // throws on null or on text that is not a number.
                this.setAddress(i, this.getAddress(i), Integer.parseInt(value));
            }
        }
        switch (property)
        {
            case 53:
                this.id = Integer.parseInt(value);
                break;
            case 54:
                this.groupId = Integer.parseInt(value);
                break;
            case 4:
                this.nickname = value;
                break;
            case 69:
                this.presence = Integer.parseInt(value);
                break;
            case 91:
                this.icon = Integer.parseInt(value);
                break;
            default:
                break;
        }
    }

    public String getAddress(int index)
    {
        String[] all = { this.address1, this.address2, this.address3, this.address4, this.address5 };
        return all[index];
    }

    public int getStatus(int index)
    {
        int[] all = { this.status1, this.status2, this.status3, this.status4, this.status5 };
        return all[index];
    }

    private void setAddress(int index, String address, int status)
    {
        switch (index)
        {
            case 0:
                this.address1 = address;
                this.status1 = status;
                break;
            case 1:
                this.address2 = address;
                this.status2 = status;
                break;
            case 2:
                this.address3 = address;
                this.status3 = status;
                break;
            case 3:
                this.address4 = address;
                this.status4 = status;
                break;
            // Also reached for any index above 3.
            default:
                this.address5 = address;
                this.status5 = status;
                break;
        }
    }

    /** sets the status of address index, unless it is -1 */
    public void setStatus(int index, int status)
    {
        if (status != -1)
        {
            // Example: setStatus(1, 2) sets property 60 to "2".
            this.setProperty(ADDRESSES[index] + 1, "" + status);
        }
    }

    public String getName()
    {
        // A contact without a nickname shows its first address, and gives null when both are
        // unset.
        return this.isGroup ? this.groupName : this.nickname != null ? this.nickname : this.address1;
    }
}
