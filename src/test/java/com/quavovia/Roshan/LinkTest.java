package com.quavovia.Roshan;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The socket link: keep-alive, a link the gateway closes, a 301 push. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTest extends GatewayStandIn
{
    @BeforeClass
    public static void start() throws Exception
    {
        start("stubs/gateway.jad", "9119");
        registerAndLogIn("erin", "pw");
    }

    @Test
    public void step1IdleSocketSendsAKeepAliveAfterAMinute() throws Exception
    {
        // Sleeps 55 s and then allows up to 20 s more, so the keep-alive has to come roughly a
        // minute after the login traffic, not at once.
        Thread.sleep(55000);
        await("keep-alive", () -> gatewayOutput.contains("erin <- 2"));
        assertTrue(GatewayThread.sessionOpen);
    }

    @Test
    public void step2ClosedLinkLogsInAgainWithTheSessionKey() throws Exception
    {
        // Opens a chat first so the reconnect notice has a chat whose lines can be checked.
        Chat chat = main.chatManager.getChat(main.chatManager.open("frank", 3));
        gatewayInput.println("close erin");
        await("reconnected", () -> chat.lines.contains("Reconnected. Some chat may have been missed whilst offline."));
        assertTrue(gatewayOutput.contains("erin <- 200 resuming"));
        assertTrue(GatewayThread.sessionOpen);
    }

    @Test
    public void step3ServerErrorShowsItAndReturnsToLogin() throws Exception
    {
        gatewayInput.println("erin 301 1=S:Your session was ended.");
        awaitText("Your session was ended.");
        ok();
        // OK on the error popup lands on screen 15, and the session flag is already cleared.
        assertEquals(15, AppState.screen);
        assertFalse(GatewayThread.sessionOpen);
    }
}
