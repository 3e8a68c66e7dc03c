package com.quavovia.Roshan;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Packet;
import unnamed.PacketField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Server-driven settings, config, skin, lists, notices, services, ports and the remaining requests, for mo. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest extends GatewayStandIn
{
    @BeforeClass
    public static void start() throws Exception
    {
        start("stubs/gateway.jad", "9119");
        registerAndLogIn("mo", "pw");
    }

    private static void stored(String line) throws Exception
    {
        await(line, () -> gatewayOutput.contains("mo stored " + line));
    }

    @Test
    public void step1ServerSetsAndAsksForSettings() throws Exception
    {
        // Packet 11 with 1=b:1 sets numbered setting 17 to 1; with 1=b:2 it sets the named
        // property instead.
        gatewayInput.println("mo 11 1=b:1|2=S:17|3=S:1");
        await("setting 17", () -> AppState.getSetting(17) == 1);
        gatewayInput.println("mo 11 1=b:2|2=S:theme|3=S:dark");
        await("property theme", () -> "dark".equals(AppState.property("theme", null)));
        // Packet 12 asks the client for a value, and the client answers with packet 11 carrying
        // the kind, the key and the current value.
        gatewayInput.println("mo 12 1=b:2|2=S:theme");
        stored("11: 2;theme;dark;");
        gatewayInput.println("mo 12 1=b:1|2=S:17");
        stored("11: 1;17;1;");
    }

    @Test
    public void step2ConfigAndSkinAreSavedAndApplied() throws Exception
    {
        // These are the values found after login, before any push in this step.
        assertEquals(1, AppState.getSetting(12));
        assertEquals(0x202020, AppState.skin.background);
        gatewayInput.println("mo 1000 1=i:5|2=S:Welcome to the club");
        awaitText("Welcome to the club");
        // The 1000 push both shows its text and saves its fields; the saved config read back holds
        // 5 in field 1.
        assertEquals(5, AppState.loadConfig(true).getInt((short) 1).intValue());
        // Config is replaced by an empty packet, so the 920 push can be seen reloading it.
        AppState.config = new Packet((short) 0);
        gatewayInput.println("mo 920 1=i:2");
        await("config reloaded", () -> AppState.config.getInt((short) 1) != null);
        // With setting 12 at 0, the 915 push reloads the skin and the background becomes 0xFFFFFF
        // instead of 0x202020.
        AppState.setSetting(12, 0);
        gatewayInput.println("mo 915");
        await("skin reloaded", () -> AppState.skin.background == 0xFFFFFF);
        // Moves the selection to row 3, so that the 920 push with 1=i:1 can be seen resetting it
        // to 0.
        main.ui.messageList.select(3);
        gatewayInput.println("mo 920 1=i:1");
        await("first selected", () -> main.ui.messageList.selectedIndex == 0);
    }

    @Test
    public void step3ListsEventsAndNotices() throws Exception
    {
        gatewayInput.println("mo 911 1=i:3|2=i:7|3=S:Top|4=S:Chart");
        // Packet 911 adds one entry to category3, and the entry shows fields 3 and 4 as "Top:
        // Chart".
        await("category 3", () -> AppState.category3.size() == 1);
        assertEquals("Top: Chart", AppState.category3.elementAt(0).toString());
        gatewayInput.println("mo 5 1=b:1|2=S:News|3=b:0|4=S:Server update tonight");
        gatewayInput.println("mo 8 1=b:1|2=S:Poll|3=S:x|4=S:Vote now|5=i:3");
        gatewayInput.println("mo 14 1=S:Mo|2=S:at home");
        awaitText("Mo: at home");
        awaitText("News: Server update tonight");
        awaitText("Poll: Vote now");
        gatewayInput.println("mo 916 1=S:Note|2=S:Bring snacks");
        // Packet 916 opens screen 18 and shows its body.
        awaitScreen(18);
        awaitText("Bring snacks");
        gatewayInput.println("mo 502 1=S:Mo Smith|2=S:Auckland");
        awaitText("Mo Smith");
        // Index 5 leads to screen 36 with the terms text; index 4 leads back to screen 18 with the
        // help text.
        main.thread.sendIndex(5);
        awaitScreen(36);
        awaitText("Terms: be kind");
        main.thread.sendIndex(4);
        awaitScreen(18);
        awaitText("Help: choose");
    }

    @Test
    public void step4ServicesAreSetUpSignedInAndOut() throws Exception
    {
        // The service step is set before 905 is sent, and the reply then opens screen 22 with
        // resource string 193.
        main.ui.serviceStep = 85;
        main.thread.sendEmpty((short) 905);
        awaitScreen(22);
        awaitText(Resources.getString(193));
        // Field 15 is added to the pending service packet before sendMode sends it; registration
        // then sets setting 4 to 1.
        main.ui.servicePacket.add(new PacketField((short) 15, "mo_im"));
        main.thread.sendMode((byte) 1);
        await("registered", () -> AppState.service2Registered);
        assertEquals(1, AppState.getSetting(4));

        main.ui.serviceMode = 1;
        main.ui.advanceService();
        // Signing in moves the service step to 89 and the service mode from 1 to 4.
        await("signed in", () -> AppState.service2Online && main.ui.serviceStep == 89);
        assertEquals(4, main.ui.serviceMode);
        main.thread.sendCode((short) 302, 2, 0, false);
        await("signed out", () -> !AppState.service2Online);

        // Packet 207 with field 2 set to 1 marks the service online; with 0 it marks it offline
        // and shows field 3 in a popup titled with resource string 192.
        gatewayInput.println("mo 207 1=b:2|2=b:1");
        await("online", () -> AppState.service2Online);
        gatewayInput.println("mo 207 1=b:2|2=b:0|3=S:Signed out elsewhere");
        awaitText("[" + Resources.getString(192) + "] Signed out elsewhere");
        ok();
        assertFalse(AppState.service2Online);
    }

    @Test
    public void step5PortsAreTriedAndLocatingGivesUp() throws Exception
    {
        // The saved port is set to 1 first, so the 924 push, whose port list is "2;9119", can be
        // seen replacing it with 9119.
        AppState.setGatewaySetting(2, "1");
        gatewayInput.println("mo 924 2=S:2;9119");
        await("port 9119", () -> "9119".equals(AppState.getGatewaySetting(2)));
        // Setting the locating flag by hand, the client gives it up and returns to screen 10
        // within the wait.
        AppState.locating = true;
        await("gave up", () -> !AppState.locating && AppState.screen == 10);
    }

    @Test
    public void step6RemainingRequestsAndTheirReplies() throws Exception
    {
        main.thread.sendPair((byte) 1, (short) 5);
        stored("9: 1;5;");
        main.thread.sendShortOption("x", (short) 2);
        stored("712: 2;x;");
        // Whether the first or the third argument is null picks the packet type, 751 or 752, and
        // the non-null one is stored first.
        main.thread.sendGroupEntry("k", "d", null);
        stored("751: k;d;");
        main.thread.sendGroupEntry(null, "d", "g");
        stored("752: g;d;");
        main.thread.sendNumber((short) 10, 3);
        stored("10: 3;");
        main.thread.sendCode((short) 704, 3, 0, false);
        stored("704: 3;");
        main.thread.sendToggle("ned", true);
        // A true toggle is stored as 2 after the name.
        stored("417: ned;2;");
        // An empty name is refused with a popup titled with resource string 108; an empty key is
        // refused the same way below.
        main.thread.sendToggle("", true);
        awaitText("[" + Resources.getString(108) + "] Not accepted.");
        ok();
        main.thread.sendKeyValue("k", "v");
        awaitText("[" + Resources.getString(287) + "] Done.");
        ok();
        main.thread.sendKeyValue("", "v");
        awaitText("[" + Resources.getString(108) + "] Not accepted.");
        ok();
        main.thread.sendTyped((short) 709, "d", "r");
        awaitText("[" + Resources.getString(287) + "] Done.");
        ok();
        // The stored order "r;d;" is the reverse of the argument order.
        assertTrue(gatewayOutput.contains("mo stored 709: r;d;"));
    }
}
