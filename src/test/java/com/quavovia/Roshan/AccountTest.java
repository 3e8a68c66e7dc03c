/*
 * Drives one MIDlet through a single account's life, from registration to exit, against
 * GatewayStandIn's gateway. Methods run in name order, and each step starts from the screen and
 * session state the previous one left, so no step can run alone or out of order. Screens are
 * awaited by their numeric ids and messages by the text they show.
 */
package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Registration, login over the socket, and Exit, in that order on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends GatewayStandIn
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Starts the MIDlet from the stub descriptor, with the same arguments the other test
        // classes use.
        start("stubs/gateway.jad", "9119");
    }

    @Test
    public void step1RegisterSavesTheAccountAndReturnsToLogin() throws Exception
    {
        awaitScreen(43);
        register("alice", "Secret");
        awaitText("Your account alice is ready");
        assertTrue(screenText().contains("Register a new account\nChoose a user name and a password."));
        // The first request carries the screen width and height, so a 240 by 320 screen shows as
        // 240x320.
        assertTrue(gatewayOutput.contains("? <- 101 " + AppState.screenWidth + "x" + AppState.screenHeight));
        ok();
        awaitScreen(15);
        // Registration saves the name under key 1 and the password under key 2 of the stored
        // account.
        assertEquals("alice", AppState.account.getString((short) 1));
        assertEquals("Secret", AppState.account.getString((short) 2));
    }

    @Test
    public void step2RegisterWithATakenNameRefreshesTheForm() throws Exception
    {
        main.ui.commandAction(main.ui.cmdRegister, main.ui.loginForm);
        awaitScreen(30);
        ((TextField) main.ui.form.items.elementAt(0)).setString("alice");
        ((TextField) main.ui.form.items.elementAt(1)).setString("x");
        main.ui.commandAction(main.ui.cmdRegister, main.ui.form);
        awaitText("The name alice is taken.");
        ok();
        awaitText("Choose another name.");
        // A refused name keeps the user on the registration form rather than returning to login.
        assertEquals(30, AppState.screen);
    }

    @Test
    public void step3RegisterWithoutAPasswordShowsTheServersMessage() throws Exception
    {
        ((TextField) main.ui.form.items.elementAt(0)).setString("bob");
        ((TextField) main.ui.form.items.elementAt(1)).setString("");
        main.ui.commandAction(main.ui.cmdRegister, main.ui.form);
        awaitText("A user name and a password are needed.");
        ok();
        // Leaves the registration form before the login steps.
        main.ui.commandAction(main.ui.cmdBack, main.ui.form);
    }

    @Test
    public void step4WrongPasswordShowsTheMessageAndTheLoginScreen() throws Exception
    {
        login("alice", "wrong");
        awaitText("Wrong user name or password.");
        ok();
        await("the login form is shown", () -> Display.getDisplay(main).getCurrent() == main.ui.loginForm);
        // A failed login must leave no wait state and no open session.
        assertFalse(main.ui.waiting);
        assertFalse(GatewayThread.sessionOpen);
    }

    @Test
    public void step5LoginOpensTheSession() throws Exception
    {
        login("alice", "SECRET");
        awaitScreen(10);
        assertTrue(GatewayThread.sessionOpen);
        assertFalse(main.ui.waiting);
        assertEquals("alice", AppState.username);
        // The saved password becomes the one typed at this login.
        assertEquals("SECRET", AppState.account.getString((short) 2));
        assertEquals(Resources.getString(226), main.ui.statusBar.getText());
    }

    @Test
    public void step6AccountStateFollowsTheServer() throws Exception
    {
        main.thread.sendRequest((short) 204, "1234");
        awaitText("[" + Resources.getString(287) + "] Done.");
        ok();
        assertTrue(AppState.verified);
        main.thread.sendRequest((short) 205, "alice2");
        awaitScreen(41);
        assertEquals("alice2", AppState.username);
        // Pushes a line as the gateway would: the user, the packet type, then key=kind:value
        // fields joined by |.
        gatewayInput.println("alice 603 1=S:Feeling fine|2=S:token9|3=S:on the bus");
        await("603 applied", () -> "token9".equals(AppState.account.getString((short) 3)));
        assertEquals("Feeling fine", AppState.statusMessage);
        assertEquals("on the bus", AppState.statusExtra);
        main.thread.sendSetting("new");
        awaitScreen(15);
    }

    @Test
    public void step7RefusedSettingsRestoreThePreviousValues() throws Exception
    {
        main.thread.sendPosition(0, 3);
        await("operator restored", () -> AppState.selectedOperator != null && AppState.selectedOperator == 3);
        // Each call carries its value only in the second argument, and the step waits until the
        // app state holds that value.
        main.thread.sendPairNames("", "Old status");
        await("status restored", () -> "Old status".equals(AppState.statusMessage));
        main.thread.sendPairTwo("", "token8");
        await("credential restored", () -> "token8".equals(AppState.account.getString((short) 3)));
    }

    @Test
    public void step8ExitWithASessionSendsQuitAndEndsTheMidlet() throws Exception
    {
        // Exits while the session opened by the earlier steps is still open.
        exit(main.ui);
    }
}
