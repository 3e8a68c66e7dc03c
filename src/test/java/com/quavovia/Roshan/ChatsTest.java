/*
 * Checks message routing between the MIDlet's user and a second peer connected to the same
 * gateway. Steps run in name order and share the chats that earlier steps opened, ending with a
 * fresh login that drops them. Chats are found by name and type through the chat manager.
 */
package com.quavovia.Roshan;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Chat;
import unnamed.Packet;
import unnamed.PacketField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Messages between hal (the MIDlet) and ida (a peer), the room lobby, the mailbox. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatsTest extends GatewayStandIn
{
    static Peer ida;

    @BeforeClass
    public static void start() throws Exception
    {
        start("stubs/gateway.jad", "9119");
        ida = new Peer("ida", "pw");
        // The MIDlet side registers and logs in once for all steps.
        registerAndLogIn("hal", "pw");
    }

    private static Chat chat(String name, int type)
    {
        // findChat gives -1 when nothing matches, and this helper turns that into null so the
        // awaits can poll until the chat appears.
        int index = main.chatManager.findChat(name, type);
        return index != -1 ? main.chatManager.getChat(index) : null;
    }

    private static Packet message(String to, int mode, String text)
    {
        Packet packet = new Packet((short) 500);
        packet.add(new PacketField((short) 1, (byte) 1));
        // Key 3 carries the mode, key 4 the target and key 8 the text; these tests use mode 1 for
        // a person and mode 2 for a room.
        packet.add(new PacketField((short) 3, (byte) mode));
        packet.add(new PacketField((short) 4, to));
        packet.add(new PacketField((short) 6, (short) 1));
        packet.add(new PacketField((short) 8, text));
        return packet;
    }

    @Test
    public void step1ReceivedMessagesOpenTheirChatsAndAlert() throws Exception
    {
        ida.request(message("hal", 1, "Hello hal"));
        await("ida's chat", () -> chat("ida", 3) != null);
        assertTrue(chat("ida", 3).isAlerted());
        main.chatManager.openChat(main.chatManager.findChat("ida", 3));
        assertEquals(6, AppState.screen);
        awaitText("ida: Hello hal");
        // Opening the chat clears its alert.
        assertFalse(chat("ida", 3).isAlerted());

        main.thread.sendFlag("lobby", true);
        Packet join = new Packet((short) 703);
        join.add(new PacketField((short) 1, "lobby"));
        // The peer joins the room first, and its room message then lands in a chat of type 5 named
        // after the room.
        ida.request(join);
        ida.request(message("lobby", 2, "Hi all"));
        await("lobby's chat", () -> chat("lobby", 5) != null && chat("lobby", 5).lines.contains("ida: Hi all"));
        assertTrue(chat("lobby", 5).isAlerted());
    }

    @Test
    public void step2SentMessagesReachOnlineUsersAndFailForOthers() throws Exception
    {
        main.thread.sendMedia((short) 1, "ida", -1, "Hi ida", null, (short) 1, -1);
        // The peer's next request must arrive within the 500 passed to await and carry the text
        // under key 8.
        assertEquals("Hi ida", ida.await(500).getString((short) 8));
        main.thread.sendMedia((short) 1, "nobody", -1, "Are you there?", null, (short) 1, -1);
        await("failure line", () -> chat("nobody", 3) != null
                                    && chat("nobody", 3).lines.contains("Error: nobody is not online."));

        main.thread.sendMedia((short) 2, "ida", -1, "Join me", null, (short) 1, -1);
        awaitText("[" + Resources.getString(267) + "] " + Resources.getString(330));
        ok();
        main.thread.sendMedia((short) 9, "ida", -1, "Mail", null, (short) 1, -1);
        awaitText("[Send Email] Sent.");
        ok();
    }

    @Test
    public void step3MailboxTakesPushedMailAndTheUnreadCount() throws Exception
    {
        main.chatManager.openChat(main.chatManager.findChatByType(1));
        gatewayInput.println("hal 422 1=i:7|2=b:0|3=S:carl|4=S:See you at 5");
        await("mail alerted", () -> chat("Mail", 2).isAlerted());
        gatewayInput.println("hal 503 1=i:4");
        awaitText("Friends (4 unread)");
        main.ui.keyPressed(main.ui.getKeyCode(Canvas.RIGHT));
        // After the right key, the mail is shown marked with the > cursor.
        awaitText("> carl: See you at 5");
    }

    @Test
    public void step4FreshLoginResetsTheChats() throws Exception
    {
        gatewayInput.println("hal 301 1=S:Logged out.");
        awaitText("Logged out.");
        ok();
        login("hal", "pw");
        awaitScreen(10);
        // After the new login only two chats are left.
        assertEquals(2, main.chatManager.chats.size());
    }
}
