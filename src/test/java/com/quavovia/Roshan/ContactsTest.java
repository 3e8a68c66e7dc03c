/*
 * Exercises the contact list across logins. In setup a second peer creates a group and a contact
 * in the user's list before the MIDlet logs in, so the first download already holds them. Steps
 * run in name order, log out with a pushed line and log in again, and check both the drawn text
 * and the stored record ids. familyId and bobId are the ids the gateway returned during setup, and
 * later pushes and requests reuse them.
 */
package com.quavovia.Roshan;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChoiceField;
import unnamed.Contact;
import unnamed.Packet;
import unnamed.PacketField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The contact list of gina, who lists bob in her group Family. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest extends GatewayStandIn
{
    /**
     * Kept so later steps can change this contact's status from the contact's own session.
     */
    static Peer bob;

    static int familyId;

    static int bobId;

    @BeforeClass
    public static void start() throws Exception
    {
        start("stubs/gateway.jad", "9119");
        bob = new Peer("bob", "pw");
        Peer gina = new Peer("gina", "pw");
        Packet group = new Packet((short) 408);
        group.add(new PacketField((short) 2, "Family"));
        // The reply carries the new group's id under key 1.
        familyId = gina.request(group).getInt((short) 1).intValue();
        Packet contact = new Packet((short) 405);
        contact.add(new PacketField((short) 3, "Bob"));
        contact.add(new PacketField((short) 12, "bob"));
        // Key 3 holds the name shown in the list, key 12 the user name and key 2 the group.
        contact.add(new PacketField((short) 2, familyId));
        bobId = gina.request(contact).getInt((short) 1).intValue();
        awaitScreen(43);
        login("gina", "pw");
    }

    private static Contact contact(String name)
    {
        int index = main.contactManager.findByName(name);
        // findByName gives -1 when nothing matches, and the helper then returns null.
        return index != -1 ? main.contactManager.getContact(index) : null;
    }

    /** moves the cursor of the contact view onto the contact or group, and draws the view */
    private static void select(Contact row)
    {
        screenText();
        main.ui.messageList.select(main.ui.messageList.items.indexOf(row));
        screenText();
    }

    /** the gateway ends gina's session */
    private static void logOut() throws Exception
    {
        gatewayInput.println("gina 301 1=S:Logged out.");
        awaitText("Logged out.");
        ok();
    }

    private static void setText(int item, String text)
    {
        ((TextField) main.ui.form.items.elementAt(item)).setString(text);
    }

    @Test
    public void step1DownloadShowsTheContactsUnderTheirGroupsAndStoresThem() throws Exception
    {
        awaitScreen(10);
        awaitText("[Family]\n    Bob online");
        assertEquals("3", AppState.getListInfo(1));
        // Record ids other than -1 show that both the contact and the group were saved.
        assertNotEquals(-1, contact("bob").recordId);
        assertNotEquals(-1, ((Contact) main.contactManager.getGroups().elementAt(0)).recordId);
    }

    @Test
    public void step2MatchingVersionTakesTheStoredListAndThePushedChanges() throws Exception
    {
        logOut();
        Packet status = new Packet((short) 921);
        status.add(new PacketField((short) 1, (byte) 3));
        // The status changes while the MIDlet is logged out, so the new state must reach it at the
        // next login.
        bob.request(status);
        login("gina", "pw");
        awaitText("[Family]\n    Bob busy");
        // With the stored version matching, the MIDlet sends 419; if it sends 400 at all, the last
        // 400 must come before the last 419.
        assertTrue(gatewayOutput.contains("gina <- 419"));
        assertTrue(!gatewayOutput.contains("gina <- 400") || gatewayOutput.lastIndexOf("gina <- 400")
                                                              < gatewayOutput.lastIndexOf("gina <- 419"));
    }

    @Test
    public void step3ContactsAreAddedUpdatedMovedAndDeleted() throws Exception
    {
        main.ui.commandAction(main.ui.cmdAdd, main.ui);
        awaitScreen(57);
        setText(0, "Ivy");
        setText(1, "ivy");
        main.ui.commandAction(main.ui.cmdSave, main.ui.form);
        awaitText(">   Ivy offline");
        Contact ivy = contact("ivy");
        assertNotEquals(-1, ivy.recordId);

        main.ui.commandAction(main.ui.cmdEdit, main.ui);
        awaitScreen(52);
        setText(0, "Ivy Lee");
        main.ui.commandAction(main.ui.cmdSave, main.ui.form);
        awaitText(">   Ivy Lee offline");
        // Editing replaced the entry rather than adding one, so the list holds two contacts.
        assertEquals(1, main.contactManager.contacts.size() - 1);

        // Moving the contact into the group shows it under the group heading, after the contact
        // already there.
        main.thread.sendIndexed(contact("ivy").id, familyId);
        awaitText("[Family]\n    Bob busy\n    Ivy Lee offline");
        logOut();
        login("gina", "pw");
        awaitText("    Ivy Lee offline");
        // After a fresh login only the edited name comes back, which shows the edit reached the
        // server.
        assertFalse(screenText().contains("Ivy offline"));

        select(contact("ivy"));
        main.thread.sendNumber((short) 406, contact("ivy").id);
        await("Ivy deleted", () -> contact("ivy") == null);

        // An id that matches no contact brings back the server's error message.
        main.thread.sendNumber((short) 406, 9999);
        awaitText("No such friend.");
        ok();
    }

    @Test
    public void step4GroupsAreCreatedFromTheFormDeletedAndLeft() throws Exception
    {
        main.ui.commandAction(main.ui.cmdAdd, main.ui);
        awaitScreen(57);
        ChoiceField groups = (ChoiceField) main.ui.form.items.elementAt(2);
        // Choosing the second entry of the group choice asks for a new group name in a separate
        // text box.
        groups.setSelectedIndex(1, true);
        main.ui.itemStateChanged(groups);
        await("the group box is shown", () -> Display.getDisplay(main).getCurrent() == main.ui.groupBox);
        main.ui.groupBox.setString("Work");
        main.ui.commandAction(main.ui.cmdOk, main.ui.groupBox);
        await("Work chosen", () -> "Work".equals(groups.getSelected().label));
        await("the form is shown again", () -> Display.getDisplay(main).getCurrent() == main.ui.form);
        // The new group's id is read from the selected entry's value, which holds it as decimal
        // text.
        int workId = Integer.parseInt(groups.getSelected().value);
        setText(0, "Jo");
        setText(1, "jo");
        // Switching back to the first entry saves the contact with no group, which shows as group
        // id -1.
        groups.setSelectedIndex(0, true);
        main.ui.itemStateChanged(groups);
        main.ui.commandAction(main.ui.cmdSave, main.ui.form);
        awaitText("Jo offline");
        assertEquals(-1, contact("jo").groupId);

        Contact work = (Contact) main.contactManager.getGroups().elementAt(main.contactManager.findGroup(workId));
        select(work);
        main.thread.sendNumber((short) 409, work.id);
        await("Work deleted", () -> main.contactManager.findGroup(work.id) == -1);

        select((Contact) main.contactManager.getGroups().elementAt(0));
        // Leaving the group keeps the contact but sets its group id to -1.
        main.thread.sendGroupNumber("bob", familyId);
        await("bob left Family", () -> contact("bob").groupId == -1);
    }

    @Test
    public void step5PushesShowInTheContactView() throws Exception
    {
        Packet status = new Packet((short) 921);
        status.add(new PacketField((short) 1, (byte) 4));
        bob.request(status);
        awaitText("Bob away");
        gatewayInput.println("gina 421 1=i:" + bobId + "|2=S:At lunch");
        awaitText("Bob away \"At lunch\"");
        gatewayInput.println("gina 423 1=i:" + bobId + "|2=S:bob.png");
        awaitText("picture bob.png");
        gatewayInput.println("gina 420 1=i:42|2=l:5");
        // The pushed version line sets list info 1 to 42.
        await("version 42", () -> "42".equals(AppState.getListInfo(1)));

        int chat = main.chatManager.open("bob", 3);
        gatewayInput.println("gina 406 1=i:" + bobId);
        await("bob removed", () -> contact("bob") == null);
        assertEquals(-1, main.chatManager.findChat("bob"));
        // The chat opened for the contact is closed along with it, and that chat's index came
        // after the first two chats.
        assertTrue(chat > 1);
    }

    @Test
    public void step6FullDownloadDropsTheGroupsDeletedElsewhere() throws Exception
    {
        logOut();
        Packet group = new Packet((short) 409);
        group.add(new PacketField((short) 1, familyId));
        // The group is deleted through a separate session while the MIDlet is logged out, so the
        // next login's full download must drop it.
        new Peer("gina", "pw").request(group);
        login("gina", "pw");
        awaitText(Resources.getString(226));
        assertEquals(-1, main.contactManager.findGroup(familyId));
        assertFalse(screenText().contains("[Family]"));
    }
}
