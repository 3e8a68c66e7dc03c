/*
 * Tests the room directory, joining, room users, invitations and room actions for joe. In
 * @BeforeClass a Peer named kim registers and joins lobby with packet 703 before joe logs in, so
 * lobby already has one user and kim as its owner. The steps run in name order on one session:
 * later steps rely on the room joined in step2, and step7 logs joe out, so it must stay last.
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
import unnamed.RoomNode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The room directory, joining, room users and invitations, for joe; kim made the room lobby. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsTest extends GatewayStandIn
{
    @BeforeClass
    public static void start() throws Exception
    {
        start("stubs/gateway.jad", "9119");
        Packet join = new Packet((short) 703);
        join.add(new PacketField((short) 1, "lobby"));
        new Peer("kim", "pw").request(join);
        registerAndLogIn("joe", "pw");
    }

    /** moves the cursor onto the directory's category and presses FIRE */
    private static void open(String category)
    {
        screenText();
        for (int i = 0; i < main.ui.messageList.getCount(); i++)
        {
            Object row = main.ui.messageList.items.elementAt(i);
            if (row instanceof RoomNode && ((RoomNode) row).label.equals(category))
            {
                main.ui.messageList.select(i);
            }
        }
        main.ui.keyPressed(main.ui.getKeyCode(Canvas.FIRE));
    }

    private static Chat lobby()
    {
        return main.chatManager.getChat(main.chatManager.open("lobby", 5));
    }

    @Test
    public void step1DirectoryShowsCategoriesAndTheRoomsOfOpenedOnes() throws Exception
    {
        // LEFT switches the UI to the room directory, which is then refreshed from the gateway.
        main.ui.keyPressed(main.ui.getKeyCode(Canvas.LEFT));
        assertTrue(main.ui.roomsShown);
        main.ui.commandAction(main.ui.cmdRefresh, main.ui);
        // Categories are indented by two spaces, and the rooms of an opened category by four.
        awaitText("Public rooms\n  Favourites\n  Announcements\n  " + Resources.getString(252));
        open("Public rooms");
        // "1/50" counts kim alone, since joe has not joined yet.
        awaitText("Public rooms\n    lobby (1/50)\n  Favourites");
        open("Favourites");
        awaitText("Favourites\n  No rooms yet.\n  Announcements");
    }

    @Test
    public void step2JoinMarksTheChatAndFavoriteAddsTheRoom() throws Exception
    {
        main.thread.sendFlag("lobby", true);
        // Polls the same lobby chat that lobby() opens, until the gateway's reply has marked it
        // joined.
        await("joined", () -> lobby().joined);
        main.thread.sendFavorite("lobby");
        await("notice", () -> lobby().lines.contains("Chatroom added to your favorites."));
        // After joe joins, lobby shows 2/50 and now also appears under the opened Favourites
        // category.
        awaitText("Favourites\n  No rooms yet.\n    lobby (2/50)\n  Announcements");
    }

    @Test
    public void step3RefusedJoinPostsTheNoticeInTheRoomOrAPopup() throws Exception
    {
        String name = "a room with a very long name";
        Chat chat = main.chatManager.getChat(main.chatManager.open(name, 5));
        main.thread.sendFlag(name, true);
        // With a chat open for the room, the refusal lands in that chat's lines.
        await("notice", () -> chat.lines.contains("That room name is too long."));
        main.thread.sendFlag(name + " too", true);
        // No chat is open for this second name, so the same refusal appears as a popup titled with
        // resource string 108.
        awaitText("[" + Resources.getString(108) + "] That room name is too long.");
        ok();
    }

    @Test
    public void step4RoomUsersAreListedWithTheOwnerFirst() throws Exception
    {
        main.thread.sendRequest((short) 707, "lobby");
        // The listing is titled with resource string 307, and kim is marked as owner and listed
        // before joe.
        awaitText("[" + Resources.getString(307) + "]\n  kim [owner]\n  joe\n");
        ok();
        main.thread.sendRequest((short) 707, "nowhere");
        // A room that does not exist gives resource string 206 instead.
        awaitText(Resources.getString(206));
        ok();
    }

    @Test
    public void step5UnknownCategoryShowsThePopup() throws Exception
    {
        main.thread.sendByteOption((short) 99, (byte) 1);
        awaitText("No such category.");
        ok();
    }

    @Test
    public void step6UpdatesInvitationsAndRoomActions() throws Exception
    {
        // Packet 750 sets the topic of the room named in field 1 to the text in field 2.
        gatewayInput.println("joe 750 1=S:lobby|2=S:Quiz at 8");
        await("topic", () -> "Quiz at 8".equals(lobby().topic));
        gatewayInput.println("joe 804 1=S:lobby|2=S:kim invites you to lobby");
        // An 804 push with a room and a message shows the message in a popup titled with resource
        // string 68 and keeps the room as the pending target.
        awaitText("[" + Resources.getString(68) + "] kim invites you to lobby");
        ok();
        assertEquals("lobby", AppState.pendingTarget);
        // With only field 1, the popup shows that field's text.
        gatewayInput.println("joe 804 1=S:quiz");
        awaitText("[" + Resources.getString(68) + "] quiz");
        ok();
        gatewayInput.println("joe 806 1=S:Room settings|2=S:lobby");
        // An 806 push opens screen 53, titled by field 1, and makes field 2 the current room.
        awaitScreen(53);
        awaitText("Room settings");
        assertEquals("lobby", AppState.currentRoom);

        // The two action values decide the reply: 1,1 gives a popup titled 68 and makes kim the
        // pending target; 0,0 gives one titled 139.
        main.thread.sendAction("kim", "lobby", 1, 1);
        awaitText("[" + Resources.getString(68) + "] Done.");
        ok();
        assertEquals("kim", AppState.pendingTarget);
        main.thread.sendAction("kim", "lobby", 0, 0);
        awaitText("[" + Resources.getString(139) + "] Done.");
        ok();
        main.thread.sendRoomAction("nowhere", (byte) 1, (byte) 1, (byte) 0);
        awaitText("No such room.");
        ok();
        // The failed room action also clears the current room.
        assertNull(AppState.currentRoom);
    }

    @Test
    public void step7RefreshThatFailsAsksToClickRefresh() throws Exception
    {
        // A 301 push ends joe's session, so the refresh that follows can no longer be served.
        gatewayInput.println("joe 301 1=S:Logged out.");
        awaitText("Logged out.");
        ok();
        main.ui.commandAction(main.ui.cmdRefresh, main.ui);
        await("message", () -> "Please click \"Refresh\".".equals(main.ui.roomTree.message));
    }
}
