/*
 * Keeps the groups and contacts in two vectors and mirrors each into the record store "contacts",
 * one serialized Packet per record. Contact.recordId links the two, with -1 meaning not stored.
 * The constructor registers itself in a static field and then reads the store, so the static store
 * methods act on the last manager built and must not run before one exists. Only clear reads the
 * store, and writes go one contact at a time through saveContact.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** The friend groups and contacts, in memory and in the record store "contacts" (a Packet a record). */
public class ContactManager
{
    private static final String STORE = "contacts";

    /** the one list of the program, which the store's static methods write */
    private static ContactManager list;

    public Vector groups = new Vector();

    public Vector contacts = new Vector();

    public String identity;

    public String identityText;

    public ContactManager()
    {
        // Set before clear, since clear reads the store into this instance.
        list = this;
        this.clear();
    }

    public static void deleteStore()
    {
        try
        {
            // Failure, for example when no store exists, is ignored.
            RecordStore.deleteRecordStore(STORE);
        }
        catch (Exception e)
        {
        }
        // With the store gone every record id is stale, so all become -1 and the next save adds a
        // new record.
        for (int i = 0; i < list.groups.size(); i++)
        {
            ((Contact) list.groups.elementAt(i)).recordId = -1;
        }
        for (int i = 0; i < list.contacts.size(); i++)
        {
            ((Contact) list.contacts.elementAt(i)).recordId = -1;
        }
    }

    public static void deleteContact(Contact contact)
    {
        // A contact with no record is left alone. A store failure is ignored, yet recordId still
        // becomes -1, so the contact counts as not stored.
        if (contact != null && contact.recordId != -1)
        {
            try
            {
                RecordStore store = RecordStore.openRecordStore(STORE, true);
                store.deleteRecord(contact.recordId);
                store.closeRecordStore();
            }
            catch (Exception e)
            {
            }
            contact.recordId = -1;
        }
    }

    public static void deleteGroup(Contact group)
    {
        deleteContact(group);
    }

    public static void saveGroup(Contact group)
    {
        saveContact(group);
    }

    public static void saveContact(Contact contact)
    {
        try
        {
            // The record holds exactly the bytes that clear later hands to Packet.read.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            contact.data.write(new DataOutputStream(bytes));
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // At -1 a new record is added and the id the store gives is kept; otherwise the record
            // is overwritten in place.
            if (contact.recordId == -1)
            {
                contact.recordId = store.addRecord(record, 0, record.length);
            }
            else
            {
                store.setRecord(contact.recordId, record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // On failure recordId stays as it was, and isStored relies on this to detect a save
            // that did not happen.
            e.printStackTrace();
        }
    }

    /** whether the store holds the whole list: the groups and contacts not in it yet are written first */
    public static boolean isStored()
    {
        // Groups are saved before contacts.
        Vector all = new Vector();
        for (int i = 0; i < list.groups.size(); i++)
        {
            all.addElement(list.groups.elementAt(i));
        }
        for (int i = 0; i < list.contacts.size(); i++)
        {
            all.addElement(list.contacts.elementAt(i));
        }
        for (int i = 0; i < all.size(); i++)
        {
            Contact contact = (Contact) all.elementAt(i);
            if (contact.recordId == -1)
            {
                saveContact(contact);
                // Stops at the first save that fails and reports false.
                if (contact.recordId == -1)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /** drops the list in memory and reads it again from the store */
    public void clear()
    {
        // Emptied first, so entries are not doubled.
        this.groups.removeAllElements();
        this.contacts.removeAllElements();
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Records come in no defined order and are appended unsorted.
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement())
            {
                int recordId = records.nextRecordId();
                byte[] record = store.getRecord(recordId);
                Contact contact = Contact.fromPacket(Packet.read(new DataInputStream(new ByteArrayInputStream(record))));
                contact.recordId = recordId;
                this.add(contact, false, false);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // An unreadable record ends the loading; the entries read so far stay.
            e.printStackTrace();
        }
    }

    /** drops the whole list in memory, groups too, for a full download */
    public void clearContacts()
    {
        // The store is neither read nor changed, so the dropped entries' records remain in it.
        this.groups.removeAllElements();
        this.contacts.removeAllElements();
    }

    /** drops the addresses of an external service (1, 2, 3, 4 = the second to fifth address) */
    public void clearService(int service)
    {
        // Walks backwards, so removing an entry does not skip the next one.
        for (int i = this.contacts.size() - 1; i >= 0; i--)
        {
            Contact contact = (Contact) this.contacts.elementAt(i);
            // Example: service 2 clears property 75, the third address, and leaves its status; a
            // service outside 1 to 4 throws.
            contact.setProperty(new int[] { 59, 75, 77, 79 }[service - 1], null);
            // A contact left with neither nickname nor first address leaves the list, but its
            // record stays in the store.
            if (contact.getName() == null)
            {
                this.contacts.removeElementAt(i);
            }
        }
    }

    /** drops a group or contact from the list and its record from the store */
    public void remove(Contact contact)
    {
        // Tried on both vectors, since the entry may be either a group or a contact.
        this.groups.removeElement(contact);
        this.contacts.removeElement(contact);
        deleteContact(contact);
    }

    /** the named contact leaves its group */
    public void removeByName(String name)
    {
        int index = this.findByName(name);
        if (index != -1)
        {
            // Property 54 is the group id; -1 leaves no group, and the change is stored at once.
            this.getContact(index).setProperty(54, "-1");
            saveContact(this.getContact(index));
        }
    }

    /** adds a group or contact; sorted puts it in its place by name, else it goes last */
    public void add(Contact contact, boolean sorted, boolean unused)
    {
        Vector into = contact.isGroup ? this.groups : this.contacts;
        int at = into.size();
        // Walks back from the end while the entry before has the greater name. Example: names A,
        // C, D plus B compares D, then C, then stops at A, giving index 1. Equal names go after
        // the existing ones, a null name sorts as the text "null", and the comparison is by
        // character code.
        while (sorted && at > 0 && String.valueOf(((Contact) into.elementAt(at - 1)).getName())
                                         .compareTo(String.valueOf(contact.getName())) > 0)
        {
            at--;
        }
        into.insertElementAt(contact, at);
    }

    public void setIdentity(String name, String text)
    {
        this.identity = name;
        this.identityText = text;
    }

    public int findGroup(int id)
    {
        for (int i = 0; i < this.groups.size(); i++)
        {
            // Only groups are searched, and the first with the id is returned.
            if (((Contact) this.groups.elementAt(i)).id == id)
            {
                return i;
            }
        }
        return -1;
    }

    public Vector getGroups()
    {
        return this.groups;
    }

    public int findContact(int id)
    {
        for (int i = 0; i < this.contacts.size(); i++)
        {
            if (((Contact) this.contacts.elementAt(i)).id == id)
            {
                return i;
            }
        }
        return -1;
    }

    public Contact getContact(int index)
    {
        return (Contact) this.contacts.elementAt(index);
    }

    /** the statuses of a contact's five addresses (-1 = unchanged); its presence becomes the first known one */
    public void updatePresence(int id, int status1, int status2, int status3, int status4, int status5)
    {
        int index = this.findContact(id);
        if (index == -1)
        {
            return;
        }
        Contact contact = this.getContact(index);
        int[] statuses = { status1, status2, status3, status4, status5 };
        for (int i = 0; i < 5; i++)
        {
            // setStatus skips -1, so an update can change some addresses and keep the rest.
            contact.setStatus(i, statuses[i]);
        }
        for (int i = 0; i < 5; i++)
        {
            // Example: address1 with status 99 and address2 with status 1 give presence 1. With no
            // known status presence is unchanged, and the new value is not saved to the store
            // here.
            if (contact.getAddress(i) != null && contact.getStatus(i) != 99)
            {
                contact.setProperty(69, "" + contact.getStatus(i));
                return;
            }
        }
    }

    public void setStatusMessage(int id, String text)
    {
        int index = this.findContact(id);
        if (index != -1)
        {
            // Kept only in the field, not in data, so the store does not hold it.
            this.getContact(index).statusMessage = text;
        }
    }

    public void setDisplayPicture(int id, String picture)
    {
        int index = this.findContact(id);
        if (index != -1)
        {
            this.getContact(index).picture = picture;
        }
    }

    public int findByName(String name)
    {
        for (int i = 0; i < this.contacts.size(); i++)
        {
            Contact contact = (Contact) this.contacts.elementAt(i);
            // Exact, case-sensitive match on the first address or the nickname; name must not be
            // null.
            if (name.equals(contact.address1) || name.equals(contact.nickname))
            {
                return i;
            }
        }
        return -1;
    }
}
