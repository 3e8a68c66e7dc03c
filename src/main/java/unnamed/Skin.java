/*
 * Copies one row of a fixed colour table into three fields, using the skin setting read from
 * AppState.
 */
package unnamed;

import com.quavovia.Roshan.AppState;

/** The colours the screen is drawn in, chosen by the skin id (setting 12). */
public class Skin
{
    private static final int[][] COLOURS = { { 0xFFFFFF, 0x000000, 0x3060C0 }, { 0x202020, 0xE0E0E0, 0xFF7300 } };

    public int background;

    public int foreground;

    public int highlight;

    public Skin()
    {
        this.reload();
    }

    public void reload()
    {
        // Negative settings fall to row 0 and larger ones wrap around, so setting 3 picks row 1;
        // call reload after the setting changes.
        int[] colours = COLOURS[Math.max(AppState.getSetting(12), 0) % COLOURS.length];
        this.background = colours[0];
        this.foreground = colours[1];
        this.highlight = colours[2];
    }
}
