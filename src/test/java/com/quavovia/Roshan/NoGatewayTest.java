package com.quavovia.Roshan;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NoGatewayTest extends GatewayStandIn
{
    /** nothing listens on the JAD's port nor on 9119, and the HTTP fallback's default gateway can't be reached */
    @BeforeClass
    public static void start() throws Exception
    {
        start(deadPortJad(null), "9229");
    }

    @Test
    public void connectionTestThatNothingAnswersShowsTheFailurePopupEachTime() throws Exception
    {
        // The popup text is resource string 108 in brackets, then resource string 300.
        awaitText("[" + Resources.getString(108) + "] " + Resources.getString(300));
        // Setting 10, which holds the found mode in the other tests, stays -1 here.
        assertEquals(-1, AppState.getSetting(10));
        ok();
        assertEquals(54, AppState.screen);
        // Repeats the connection test from screen 54; it must fail the same way, not hang or
        // change screen.
        main.ui.commandAction(main.ui.cmdTest, main.ui);
        awaitText("[" + Resources.getString(108) + "] " + Resources.getString(300));
    }
}
