/*
 * Shows a text and a list of input items on an LCDUI Form, and rebuilds the whole form on refresh
 * so that the text, and for screen 30 the fields of the shared static currentPacket, come before
 * the inputs. Inputs are kept in items, apart from the Form's own contents, so getValue and
 * getItemType index only the inputs, while describe reads what is actually displayed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/** A form or text screen: its text, then its input items. The registration form (30) shows Screen.currentPacket. */
public class Screen extends Form
{
    public static Packet currentPacket;

    public int id;

    public String text;

    /**
     * Only the inputs; the Form also holds the text and the packet items, so an index here and an
     * index into the Form differ.
     */
    public Vector items = new Vector();

    public Screen(String title, int id, String text, Object unused)
    {
        super(title);
        this.id = id;
        this.text = text;
        // items is already set at this point, because field initializers run right after the super
        // call and before this body.
        this.refresh();
    }

    public void add(Item item)
    {
        this.items.addElement(item);
        // The item appears at once at the end of the form, which is where refresh puts it too,
        // since inputs are laid out last.
        this.append(item);
    }

    public TextField addText(String label, String value)
    {
        TextField field = new TextField(label, value, 64, TextField.ANY);
        this.add(field);
        return field;
    }

    public int getItemCount()
    {
        return this.items.size();
    }

    public int getItemType(int index)
    {
        return this.items.elementAt(index) instanceof ChoiceField ? 12 : 1;
    }

    /** the typed text of an input item */
    public String getValue(int index)
    {
        Object item = this.items.elementAt(index);
        // A ChoiceField gives its selected entry's value, not its label; any other item must be a
        // TextField, or the cast fails.
        return item instanceof ChoiceField ? ((ChoiceField) item).getSelected().value : ((TextField) item).getString();
    }

    /** lays the screen out again: the text, the registration form's fields from currentPacket, the input items */
    public synchronized void refresh()
    {
        // deleteAll detaches every item, which lets the same input items be appended again below.
        this.deleteAll();
        if (this.text != null)
        {
            this.append(new StringItem(null, this.text));
        }
        if (this.id == 30 && currentPacket != null)
        {
            for (int i = 0; i < currentPacket.fields.size(); i++)
            {
                PacketField field = (PacketField) currentPacket.fields.elementAt(i);
                if (field.value instanceof byte[])
                {
                    byte[] data = (byte[]) field.value;
                    // Byte fields are decoded as images with createImage, which throws on data it
                    // cannot decode; other non-null values are shown as text, and NULL fields are
                    // skipped.
                    this.append(new ImageItem(null, Image.createImage(data, 0, data.length), Item.LAYOUT_DEFAULT, ""));
                }
                else if (field.value != null)
                {
                    this.append(new StringItem(null, field.value.toString()));
                }
            }
        }
        this.updateChoices();
        for (int i = 0; i < this.items.size(); i++)
        {
            this.append((Item) this.items.elementAt(i));
        }
    }

    /** shows the choices of the ChoiceFields as they are now */
    public synchronized void updateChoices()
    {
        for (int i = 0; i < this.items.size(); i++)
        {
            if (this.items.elementAt(i) instanceof ChoiceField)
            {
                ((ChoiceField) this.items.elementAt(i)).update();
            }
        }
    }

    /** the screen as text lines */
    public void describe(Vector lines)
    {
        lines.addElement(this.getTitle());
        // Walks the Form's displayed items rather than items, so the text and the packet's fields
        // appear too; image items add no line.
        for (int i = 0; i < this.size(); i++)
        {
            Item item = this.get(i);
            if (item instanceof StringItem)
            {
                lines.addElement(((StringItem) item).getText());
            }
            else if (item instanceof TextField)
            {
                lines.addElement(item.getLabel() + ": " + ((TextField) item).getString());
            }
            else if (item instanceof ChoiceField)
            {
                lines.addElement(item.getLabel() + ": " + ((ChoiceField) item).getSelected().label);
            }
        }
    }
}
