package com.quavovia.Roshan;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The gateway stand-in (stubs/) and the MIDlet in MicroEmulator, started once per test class. */
public abstract class GatewayStandIn
{
    /**
     * The child process; it is destroyed after each class so the next class can start a new one on
     * the same ports.
     */
    protected static Process gateway;

    protected static PrintWriter gatewayInput;

    /**
     * Set by start; null until then, so no helper works before start has run.
     */
    protected static Main main;

    /** what the stand-in printed */
    protected static Vector gatewayOutput = new Vector();

    /** a JAD whose gateway port is one where nothing listens, and its HTTP gateway that URL (none when null) */
    protected static String deadPortJad(String url) throws Exception
    {
        FileWriter jad = new FileWriter("target/deadport.jad");
        jad.write("MIDlet-1: Messenger, , com.quavovia.Roshan.Main\nGateway-Host: 127.0.0.1\nGateway-Port: 1\n"
                  + (url != null ? "Gateway-Url: " + url + "\n" : ""));
        jad.close();
        return "target/deadport.jad";
    }

    /** starts the stand-in with its socket on that port, then the MIDlet with that JAD */
    protected static void start(String jad, String socketPort) throws Exception
    {
        gateway = new ProcessBuilder("java", "-cp", "target/classes", "stubs/Gateway.java", socketPort)
            .redirectErrorStream(true).start();
        gatewayInput = new PrintWriter(gateway.getOutputStream(), true);
        final BufferedReader output = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
        String line = output.readLine();
        assertTrue(line, line != null && line.startsWith("gateway stand-in"));
        // Echoes each line with a "gateway: " prefix and records it. The loop ends when the stream
        // closes after destroy; any read error also ends it quietly.
        new Thread()
        {
            public void run()
            {
                try
                {
                    for (String l; (l = output.readLine()) != null;)
                    {
                        System.out.println("gateway: " + l);
                        // Entries pile up for the whole run, and nothing shown clears them, so a
                        // contains check also matches lines from earlier tests.
                        gatewayOutput.addElement(l);
                    }
                }
                catch (Exception e)
                {
                }
            }
        }.start();
        // Record stores are kept in memory and the application properties come from the given JAD.
        // The app loads through the system class loader, so the tests see the same Main and
        // AppState classes as the MIDlet.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad,
            "com.quavovia.Roshan.Main" });
        // Read after Headless.main returns; exit later compares against this instance to tell that
        // the MIDlet has ended.
        main = (Main) MIDletBridge.getCurrentMIDlet();
    }

    @AfterClass
    public static void stopGateway()
    {
        gateway.destroy();
    }

    /** waits up to 20 s for the screen to show text */
    protected static void awaitText(String text) throws InterruptedException
    {
        // Rebuilds the screen text on every try, so text that appears at any point within 20 s
        // passes.
        for (int i = 0; i < 200 && screenText().indexOf(text) == -1; i++)
        {
            Thread.sleep(100);
        }
        assertTrue("screen lacks \"" + text + "\":\n" + screenText(), screenText().indexOf(text) != -1);
    }

    /** waits up to 20 s for the condition */
    protected static void await(String what, Callable condition) throws Exception
    {
        // Comparing with Boolean.TRUE treats a null result as false, so the loop keeps polling
        // instead of throwing.
        for (int i = 0; i < 200 && !Boolean.TRUE.equals(condition.call()); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(what + ":\n" + screenText(), Boolean.TRUE.equals(condition.call()));
    }

    protected static void awaitScreen(int screen) throws InterruptedException
    {
        for (int i = 0; i < 200 && AppState.screen != screen; i++)
        {
            Thread.sleep(100);
        }
        assertTrue("screen " + AppState.screen + " instead of " + screen + ":\n" + screenText(),
                   AppState.screen == screen);
    }

    /** Register on the welcome screen, the form filled in, Register again */
    protected static void register(String user, String password) throws InterruptedException
    {
        main.ui.commandAction(main.ui.cmdRegister, main.ui.loginForm);
        awaitScreen(30);
        // One value per TextField of the registration form, by position: user, password, a date,
        // "NZ", the user again and an empty string. The form must have at least six items in that
        // order.
        String[] values = { user, password, "2000-01-01", "NZ", user, "" };
        for (int i = 0; i < values.length; i++)
        {
            ((TextField) main.ui.form.items.elementAt(i)).setString(values[i]);
        }
        main.ui.commandAction(main.ui.cmdRegister, main.ui.form);
    }

    protected static void login(String user, String password)
    {
        main.ui.nickField.setString(user);
        main.ui.passField.setString(password);
        main.ui.commandAction(main.ui.cmdLogin, main.ui.loginForm);
    }

    /** OK on the popup or dialog */
    protected static void ok()
    {
        main.ui.commandAction(main.ui.cmdOk, main.ui);
    }

    /** registers and logs in, to the home screen */
    protected static void registerAndLogIn(String user, String password) throws InterruptedException
    {
        // Each step waits for the state that the next one needs: screen 43 before Register, the
        // "is ready" popup before OK, and screen 10 after login.
        awaitScreen(43);
        register(user, password);
        awaitText("is ready");
        ok();
        login(user, password);
        awaitScreen(10);
    }

    /** Exit on the shown screen: the MIDlet ends with no exception printed, its session and its link closed */
    protected static void exit(Displayable shown) throws Exception
    {
        // System.err is swapped out so that any stack trace printed while the MIDlet shuts down is
        // captured and can fail the test.
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(errors, true));
        try
        {
            main.ui.commandAction(main.ui.cmdExit, shown);
            // The MIDlet has ended once the bridge no longer returns this instance.
            await("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != main);
            // Waits one more second so that anything printed, and the session and link being
            // closed after the MIDlet ends, happen before err is restored and checked.
            Thread.sleep(1000);
        }
        finally
        {
            // Restored in finally, so a failed wait still leaves the real stderr in place for
            // later classes.
            System.setErr(err);
        }
        assertFalse(errors.toString(), errors.toString().contains("Exception"));
        assertFalse(GatewayThread.sessionOpen);
        assertNull(main.thread.connection);
    }

    protected static String screenText()
    {
        // Joins the UI's lines with a newline after each one, which is what the multi-line
        // awaitText patterns match against.
        Vector lines = main.ui.getLines();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++)
        {
            text.append(lines.elementAt(i)).append('\n');
        }
        return text.toString();
    }
}
