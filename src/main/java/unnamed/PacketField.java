/*
 * Pairs a short key with a boxed value and a kind code that Packet.write and Packet.read use to
 * choose the byte layout; each typed constructor boxes its value and passes the matching code on
 * to the general constructor.
 */
package unnamed;

/** One keyed value of a Packet; the kind follows the constructor used. */
public class PacketField
{
    public static final byte NULL = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, STRING = 5, BYTES = 6;

    public short key;

    public byte kind;

    public Object value;

    public PacketField(short key, byte value)
    {
        this(key, BYTE, new Byte(value));
    }

    public PacketField(short key, short value)
    {
        this(key, SHORT, new Short(value));
    }

    public PacketField(short key, int value)
    {
        this(key, INT, new Integer(value));
    }

    public PacketField(short key, long value)
    {
        this(key, LONG, new Long(value));
    }

    public PacketField(short key, String value)
    {
        this(key, STRING, value);
    }

    public PacketField(short key, byte[] value)
    {
        this(key, BYTES, value);
    }

    public PacketField(short key, byte kind, Object value)
    {
        this.key = key;
        // A null value always gets kind NULL whatever kind was passed, so new PacketField(k,
        // (String) null) ends up NULL and write sends no value for it.
        this.kind = value == null ? NULL : kind;
        this.value = value;
    }
}
