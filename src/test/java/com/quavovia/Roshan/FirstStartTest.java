package com.quavovia.Roshan;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FirstStartTest extends GatewayStandIn
{
    /** the JAD names a port where nothing listens: the test falls back to the other port, 9119 */
    @BeforeClass
    public static void start() throws Exception
    {
        start(deadPortJad(null), "9119");
    }

    @Test
    public void connectionTestFallsBackToTheOtherPortAndSavesIt() throws Exception
    {
        awaitScreen(43);
        // Setting 10 holds the mode that the connection test settled on.
        assertEquals(Main.socketMode, AppState.getSetting(10));
        assertEquals("127.0.0.1", AppState.getGatewaySetting(1));
        assertEquals("9119", AppState.getGatewaySetting(2));
    }

    @Test
    public void exitBeforeLoginEndsTheMidlet() throws Exception
    {
        // Screen 43 is the one that registerAndLogIn also waits for before it registers.
        awaitScreen(43);
        exit(main.ui.loginForm);
    }
}
