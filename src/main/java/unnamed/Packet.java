/*
 * Models a keyed message and converts it to and from a byte stream. Callers build it with add,
 * read values back through typed getters that all go through getField's linear search, and send it
 * with write; read rebuilds a packet from the same layout. Fields keep their insertion order,
 * which is also their wire order. A key appears at most once, because add replaces a field in
 * place.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A request, reply or push: a type, a short id and fields keyed by short. On the wire (and in the record stores):
 * short type, short id, short count, then per field short key, byte kind, value.
 */
public class Packet
{
    public short type;

    /**
     * Not touched by add or the getters; only setId or read sets it, and write sends it second.
     */
    private short id;

    /**
     * Holds PacketField objects in wire order; it is public so other code, such as Screen's
     * registration form, can walk every field.
     */
    public Vector fields = new Vector();

    public Packet(short type)
    {
        this.type = type;
    }

    public short getType()
    {
        return this.type;
    }

    public short getId()
    {
        return this.id;
    }

    public void setId(short id)
    {
        this.id = id;
    }

    /** adds a field, replacing one with the same key */
    public void add(PacketField field)
    {
        // A replaced field keeps its old position, so re-adding key 2 to fields with keys 1, 2, 3
        // leaves the order 1, 2, 3.
        for (int i = 0; i < this.fields.size(); i++)
        {
            if (((PacketField) this.fields.elementAt(i)).key == field.key)
            {
                this.fields.setElementAt(field, i);
                return;
            }
        }
        this.fields.addElement(field);
    }

    public PacketField getField(short key)
    {
        for (int i = 0; i < this.fields.size(); i++)
        {
            if (((PacketField) this.fields.elementAt(i)).key == key)
            {
                return (PacketField) this.fields.elementAt(i);
            }
        }
        return null;
    }

    /** a text field, or a numeric field's decimal text */
    public String getString(short key)
    {
        PacketField field = this.getField(key);
        // Byte arrays and NULL fields give null; any other value uses toString, so an INT field
        // holding 42 gives "42".
        return field == null || field.value instanceof byte[] || field.value == null ? null : field.value.toString();
    }

    private Number getNumber(short key)
    {
        PacketField field = this.getField(key);
        // A String value is never parsed, so a text field holding "7" reads as null from every
        // numeric getter.
        return field != null && field.value instanceof Number ? (Number) field.value : null;
    }

    public Integer getInt(short key)
    {
        Number n = this.getNumber(key);
        // Each numeric getter narrows or widens whatever Number is stored: a LONG of 5000000000
        // read with getInt gives 705032704, and an INT of 300 read with getByte gives 44.
        return n == null ? null : new Integer(n.intValue());
    }

    public Byte getByte(short key)
    {
        Number n = this.getNumber(key);
        return n == null ? null : new Byte(n.byteValue());
    }

    public Short getShort(short key)
    {
        Number n = this.getNumber(key);
        return n == null ? null : new Short(n.shortValue());
    }

    public Long getLong(short key)
    {
        Number n = this.getNumber(key);
        return n == null ? null : new Long(n.longValue());
    }

    public byte[] getBytes(short key)
    {
        PacketField field = this.getField(key);
        return field != null && field.value instanceof byte[] ? (byte[]) field.value : null;
    }

    public void write(DataOutputStream out) throws IOException
    {
        out.writeShort(this.type);
        out.writeShort(this.id);
        out.writeShort(this.fields.size());
        for (int i = 0; i < this.fields.size(); i++)
        {
            PacketField field = (PacketField) this.fields.elementAt(i);
            out.writeShort(field.key);
            out.writeByte(field.kind);
            // The kind byte decides the cast, so the value's type must match it; a NULL field
            // writes only its key and kind, and read turns that back into a NULL field.
            switch (field.kind)
            {
                case PacketField.BYTE:
                    out.writeByte(((Byte) field.value).byteValue());
                    break;
                case PacketField.SHORT:
                    out.writeShort(((Short) field.value).shortValue());
                    break;
                case PacketField.INT:
                    out.writeInt(((Integer) field.value).intValue());
                    break;
                case PacketField.LONG:
                    out.writeLong(((Long) field.value).longValue());
                    break;
                case PacketField.STRING:
                    out.writeUTF((String) field.value);
                    break;
                case PacketField.BYTES:
                    // Byte arrays carry an int length prefix, while strings rely on the short
                    // length that writeUTF writes itself.
                    out.writeInt(((byte[]) field.value).length);
                    out.write((byte[]) field.value);
                    break;
                default:
                    break;
            }
        }
    }

    public static Packet read(DataInputStream in) throws IOException
    {
        Packet packet = new Packet(in.readShort());
        packet.id = in.readShort();
        // Fields go through add, so a key repeated in the stream leaves one field, holding the
        // later value at the first position.
        for (int count = in.readShort(); count > 0; count--)
        {
            short key = in.readShort();
            byte kind = in.readByte();
            switch (kind)
            {
                case PacketField.BYTE:
                    packet.add(new PacketField(key, in.readByte()));
                    break;
                case PacketField.SHORT:
                    packet.add(new PacketField(key, in.readShort()));
                    break;
                case PacketField.INT:
                    packet.add(new PacketField(key, in.readInt()));
                    break;
                case PacketField.LONG:
                    packet.add(new PacketField(key, in.readLong()));
                    break;
                case PacketField.STRING:
                    packet.add(new PacketField(key, in.readUTF()));
                    break;
                case PacketField.BYTES:
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    packet.add(new PacketField(key, data));
                    break;
                default:
                    // Kind 0, and any kind outside 1 to 6, becomes a NULL field, and no value
                    // bytes are read for it.
                    packet.add(new PacketField(key, PacketField.NULL, null));
                    break;
            }
        }
        return packet;
    }
}
