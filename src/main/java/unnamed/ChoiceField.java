/*
 * Lets a Screen keep its own choices and selected index while showing them in an exclusive
 * ChoiceGroup. update rebuilds the shown list from these two fields, so changes to either show
 * only after update is called. getSelected reads the field, not the ChoiceGroup.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

/**
 * A choice of a Screen (item type 12): the choices and the selection, shown as an exclusive ChoiceGroup (MicroEmulator
 * does not report the choice made in a pop-up one).
 */
public class ChoiceField extends ChoiceGroup
{
    public int selectedIndex;

    public ChoiceItem[] choices;

    public ChoiceField(String label, ChoiceItem[] choices, int selectedIndex)
    {
        super(label, Choice.EXCLUSIVE);
        this.choices = choices;
        this.selectedIndex = selectedIndex;
        this.update();
    }

    /** shows the choices and the selection as they are now */
    public void update()
    {
        this.deleteAll();
        for (int i = 0; i < this.choices.length; i++)
        {
            this.append(this.choices[i].label, null);
        }
        // ChoiceGroup throws for an index out of range, so selectedIndex must lie within choices;
        // an empty array fails here.
        this.setSelectedIndex(this.selectedIndex, true);
    }

    public ChoiceItem getSelected()
    {
        // A choice made on screen counts here only once it has been copied into selectedIndex.
        return this.choices[this.selectedIndex];
    }
}
