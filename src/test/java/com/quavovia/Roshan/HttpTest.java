package com.quavovia.Roshan;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The first start falls back to the HTTP gateway that the JAD names; login and polling in HTTP mode there. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpTest extends GatewayStandIn
{
    @BeforeClass
    public static void start() throws Exception
    {
        start(deadPortJad("http://127.0.0.1:9180/"), "9229");
    }

    @Test
    public void step1FirstStartFallsBackToHttpAndLoginOpensTheSession() throws Exception
    {
        awaitScreen(43);
        // Setting 10 holds the chosen mode; the gateway setting stores the HTTP host and port
        // without the scheme.
        assertEquals(Main.httpMode, AppState.getSetting(10));
        assertEquals("127.0.0.1:9180", AppState.getGatewaySetting(1));
        register("dave", "pw");
        awaitText("is ready");
        ok();
        login("dave", "pw");
        awaitScreen(10);
        assertTrue(GatewayThread.sessionOpen);
        assertEquals("http://127.0.0.1:9180/", GatewayThread.gatewayUrl);
        assertEquals(Main.httpMode, AppState.getSetting(10));
    }

    @Test
    public void step2PollsBringThePushes() throws Exception
    {
        gatewayInput.println("dave 503 1=i:7");
        awaitText("(7 unread)");
    }

    @Test
    public void step3ExitSendsQuitAndEndsTheMidlet() throws Exception
    {
        // Passes main.ui as the shown screen, because after login the UI canvas, not the login
        // form, is on screen.
        exit(main.ui);
    }
}
