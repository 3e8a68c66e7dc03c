package com.quavovia.Roshan;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Login and polling in HTTP mode, against the stand-in's HTTP port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpTest extends GatewayStandIn
{
    @BeforeClass
    public static void start() throws Exception
    {
        start("stubs/gateway.jad", "9119");
    }

    @Test
    public void step1LoginInHttpModeOpensTheSession() throws Exception
    {
        awaitScreen(43);
        register("dave", "pw");
        awaitText("is ready");
        ok();
        AppState.setSetting(10, Main.httpMode);
        AppState.setGatewaySetting(1, "127.0.0.1:9180");
        Main.connectionMode = Main.httpMode;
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
        main.ui.commandAction(main.ui.cmdExit, main.ui);
        await("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != main);
    }
}
