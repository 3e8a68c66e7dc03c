/*
 * Builds the program on the first startApp and ties the gateway thread's end to the MIDlet's end.
 * The screen is made first and passed to the chat manager and the thread. The thread gets both
 * managers, and ui.start receives them before the thread starts.
 */
package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatManager;
import unnamed.ContactManager;

/** The MIDlet: creates the screen, the managers and the gateway thread, and starts them. */
public class Main extends MIDlet
{
    public static String version = "1.0";

    public static final int httpMode = 1;

    public static final int socketMode = 2;

    /**
     * Read by GatewayConnection.send on every call; it is set once from setting 10 when the
     * program starts.
     */
    public static int connectionMode;

    public AppState ui;

    public ContactManager contactManager;

    public ChatManager chatManager;

    public GatewayThread thread;

    public boolean destroyed = false;

    protected void startApp()
    {
        // The platform calls startApp again after each pause, and this check keeps a resume from
        // building a second screen and thread.
        if (this.ui == null)
        {
            this.ui = new AppState(this);
            Display.getDisplay(this).setCurrent(this.ui);
            // A setting of -1 counts as not set, and socket mode is then used.
            connectionMode = AppState.getSetting(10) != -1 ? AppState.getSetting(10) : socketMode;
            this.contactManager = new ContactManager();
            this.chatManager = new ChatManager(this.ui);
            this.thread = new GatewayThread(this.ui, this, this.contactManager, this.chatManager);
            this.ui.start(this.thread, this.contactManager, this.chatManager);
            // Started last, so the thread never runs before ui.start has been given the thread and
            // managers.
            this.thread.start();
        }
    }

    protected void pauseApp()
    {
    }

    /** the end: the session and the link end with the MIDlet, and nothing is drawn after it */
    protected void destroyApp(boolean unconditional)
    {
        this.destroyed = true;
        GatewayThread.sessionOpen = false;
        this.thread.resetConnection();
    }

    public void exit()
    {
        // notifyDestroyed does not call destroyApp, so it is called first, ending the session and
        // the link before the platform is told.
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
