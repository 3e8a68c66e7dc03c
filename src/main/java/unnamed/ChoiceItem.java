/*
 * Holds one entry: label is what is shown, value is kept for the program, and isCommand stays
 * false unless set.
 */
package unnamed;

/** One entry of a ChoiceField: its label, its value, and whether choosing it runs a command. */
public class ChoiceItem
{
    public String label;

    public String value;

    public boolean isCommand = false;

    public ChoiceItem(String label, String value)
    {
        this.label = label;
        this.value = value;
    }
}
