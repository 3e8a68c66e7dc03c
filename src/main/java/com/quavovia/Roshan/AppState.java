/*
 * Keeps the program's stored settings and its live UI state, and draws everything as lines of text
 * on one Canvas. When the class loads, each static Packet is read from record 1 of its own record
 * store, and each change writes the whole Packet back. Other classes call methods such as
 * showPopup, showScreen, openUrl or connectionLost, which change the screen code, the queues or
 * the flags and then call repaint(int). That schedules run() on the UI thread, which picks the
 * Displayable to show and resets the commands; paint then rebuilds the text from getLines. Popups
 * wait in a FIFO queue, and the shared OK command takes them off one at a time.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

import unnamed.Browser;
import unnamed.Chat;
import unnamed.ChatManager;
import unnamed.ChoiceField;
import unnamed.ChoiceItem;
import unnamed.Contact;
import unnamed.ContactManager;
import unnamed.Packet;
import unnamed.PacketField;
import unnamed.RoomNode;
import unnamed.RoomTree;
import unnamed.Screen;
import unnamed.Skin;
import unnamed.UserList;

/**
 * The program's screen and the state behind it: settings, gateway settings, list info, properties, the account,
 * config and catalog in record stores (a Packet each); popups, dialogs, the status bar and the current screen.
 */
public class AppState extends Canvas implements CommandListener, ItemStateListener, Runnable
{
    /**
     * Static fields are set in the order they are written, so these stores load before hasAccount,
     * config and skinId read them; moving a reader above its store would make it see null.
     */
    private static Packet settings = load("settings");

    private static Packet gateway = load("gateway");

    private static Packet listInfo = load("listinfo");

    private static Packet properties = load("properties");

    /**
     * The nickname is read from field 1 here and by hasAccount and nickField; saveAccount writes
     * the packet back.
     */
    public static Packet account = load("account");

    /**
     * True when the stored account has a nickname in field 1; saveAccount recomputes it after each
     * write.
     */
    public static boolean hasAccount = account.getString((short) 1) != null;

    /**
     * The stored config, with field 1 set to 0 in memory when the store lacked it.
     */
    public static Packet config = loadConfig(true);

    public static Packet catalog = loadCatalog(true);

    public static final Object configLock = new Object();

    /**
     * Setting 12, or -1 when no such field is stored, because getSetting maps a missing field to
     * -1.
     */
    public static int skinId = getSetting(12);

    public static Skin skin = new Skin();

    public static Hashtable cache = new Hashtable();

    /**
     * Code of the current view, on which getLines, run and setCommands branch: 54 and 49 the
     * gateway test, 15 login, 43 welcome with Register, 10 home, 7 browser or media, 18 a note,
     * 30, 52 and 57 forms.
     */
    public static int screen;

    public static int screenWidth;

    public static int screenHeight;

    public static int headerHeight = 16;

    public static String platform;

    public static int vendor;

    public static int capabilities = 1;

    public static int defaultOperator = 1;

    public static Integer selectedOperator;

    /**
     * Action value given to the error and status popups raised by connectionLost, saveFile and
     * playMedia.
     */
    public static int popupAction = 0;

    public static boolean service2Online, service3Online, service4Online, service6Online;

    public static boolean service2Registered, service3Registered, service4Registered, service6Registered;

    public static boolean rememberServices = true;

    public static String statusMessage;

    public static String statusExtra;

    public static String currentRoom;

    public static boolean verified;

    public static String username;

    public static String pendingTarget;

    public static String pendingGroup;

    /**
     * Entries drawn, through toString, below the rows of whatever chat is open.
     */
    public static Vector events = new Vector();

    public static Packet identityList;

    public static boolean upgraded;

    public static String notice;

    public static Integer unreadCount;

    public static boolean muted;

    public static Vector category1 = new Vector(), category2 = new Vector(), category3 = new Vector(),
        category4 = new Vector(), category5 = new Vector(), category6 = new Vector(), category7 = new Vector(),
        category8 = new Vector(), category9 = new Vector(), category10 = new Vector(), category11 = new Vector();

    public static Byte promoType;

    public static String promoLink;

    public static String promoText;

    public static String serverBase;

    public static Integer serverOption;

    public static Object cachedCredential;

    /**
     * Integer ports that retryConnection tries in order; an entry of 0 means the port saved in
     * gateway setting 2.
     */
    public static Vector ports = new Vector();

    public static boolean locating = false;

    public static long locateStart = 0L;

    public static boolean redrawPending = false;

    public Packet servicePacket;

    /**
     * advanceService sets this back to 4 once serviceStep has passed every service.
     */
    public int serviceMode = 4;

    /**
     * 85 to 88 pick one of four services in the order 2, 4, 6, 3; 89 means none is left, so
     * advanceService only resets serviceMode.
     */
    public int serviceStep = 89;

    public RoomTree roomTree = new RoomTree();

    public Contact selectedContact;

    public Contact selectedGroup;

    /**
     * The note built by showNote, shown only while screen equals its id.
     */
    public Screen pendingScreen;

    /**
     * The register, add-friend or edit-friend form; run shows it and getLines describes it only
     * while its id equals screen, and commandAction reads its fields by position.
     */
    public Screen form;

    /**
     * Its text is the first line getLines draws, with "Please wait... " in front while waiting is
     * set.
     */
    public StringItem statusBar = new StringItem(null, "");

    /**
     * Set by connectionLost when an open session drops and a relogin is started.
     */
    public boolean reconnecting = false;

    /**
     * Its rows are copied into messageList when the open chat has type 2.
     */
    public UserList mailbox = new UserList(0, "Mail");

    /** the rows of the list on screen, its selection the cursor */
    public UserList messageList = new UserList(0, "Messages");

    /** the contact list behind the contact view */
    public ContactManager contactView;

    /**
     * The popup Packet on screen, or null: field 1 message, 3 title, 4 the screen OK returns to.
     * While one is set, run keeps the canvas shown and setCommands offers only OK.
     */
    public Object activePopup;

    /**
     * Popups waiting behind activePopup, in the order they arrived.
     */
    public Vector popupQueue = new Vector();

    /**
     * Dialogs in front of the screen; only a UserList at the head is drawn, and OK with no popup
     * removes the head.
     */
    public Vector dialogQueue = new Vector();

    public Browser browser = new Browser();

    /**
     * Images keyed by contact name; describe marks a contact that has an entry with "(pic)".
     */
    public Hashtable avatars = new Hashtable();

    /** the room directory is shown instead of a chat */
    public boolean roomsShown = false;

    /**
     * Adds the "Please wait... " prefix to the status line; set when a request is sent, cleared by
     * popups and by showScreen.
     */
    public boolean waiting = false;

    /**
     * Text of the received media; while set, screen 7 shows it instead of the browser page.
     */
    public String mediaText;

    /**
     * Drawn by paint below the text lines, only on screen 7.
     */
    public Image mediaImage;

    private Main midlet;

    private GatewayThread thread;

    private ContactManager contactManager;

    private ChatManager chatManager;

    /**
     * Shown by run for screens 15 and 43 when no popup or dialog is pending.
     */
    Form loginForm = new Form("Login");

    /**
     * Prefilled with the stored nickname; returnToLogin refreshes it when an account exists.
     */
    TextField nickField = new TextField("Nick", account.getString((short) 1), 32, TextField.ANY);

    TextField passField = new TextField("Password", "", 32, TextField.PASSWORD);

    /**
     * Asks for a new friend group's name; while groupBoxOpen is set, run shows it ahead of
     * everything else, popups included.
     */
    TextBox groupBox = new TextBox("Friend group name", "", 32, TextField.ANY);

    private boolean groupBoxOpen = false;

    /** the screen last handed to the Display, which shows it later, on the UI thread */
    private Displayable lastShown = this;

    /**
     * Shared by the group box, popups and dialogs; commandAction checks them in that order.
     */
    Command cmdOk = new Command("OK", Command.OK, 1);

    Command cmdLogin = new Command("Login", Command.SCREEN, 1);

    Command cmdRegister = new Command("Register", Command.SCREEN, 2);

    Command cmdTest = new Command("Test", Command.SCREEN, 1);

    Command cmdAdd = new Command("Add", Command.SCREEN, 2);

    Command cmdEdit = new Command("Edit", Command.SCREEN, 3);

    Command cmdRefresh = new Command("Refresh", Command.SCREEN, 2);

    Command cmdSave = new Command("Save", Command.OK, 1);

    Command cmdBack = new Command("Back", Command.BACK, 8);

    Command cmdExit = new Command("Exit", Command.EXIT, 9);

    /**
     * Reads the canvas size, seeds the gateway store, sets up the login form and group box, and
     * makes this object the listener for all three.
     */
    public AppState(Main midlet)
    {
        this.midlet = midlet;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // Host and port come from the application properties only while the gateway store is
        // empty, so values saved later by setGatewaySetting survive restarts.
        if (gateway.fields.isEmpty())
        {
            // Field 1 is the host and field 2 the port; retryConnection reads field 2 as the
            // configured port.
            gateway.add(new PacketField((short) 1, midlet.getAppProperty("Gateway-Host")));
            gateway.add(new PacketField((short) 2, midlet.getAppProperty("Gateway-Port")));
        }
        if (midlet.getAppProperty("Gateway-Url") != null)
        {
            // GatewayThread.gatewayUrl changes only when the property is present.
            GatewayThread.gatewayUrl = midlet.getAppProperty("Gateway-Url");
        }
        this.loginForm.append(this.nickField);
        this.loginForm.append(this.passField);
        this.loginForm.addCommand(this.cmdLogin);
        this.loginForm.addCommand(this.cmdExit);
        // One listener serves the login form, the group box and the canvas; commandAction tells
        // them apart by the command and the Displayable.
        this.loginForm.setCommandListener(this);
        this.groupBox.addCommand(this.cmdOk);
        this.groupBox.setCommandListener(this);
        this.setCommandListener(this);
    }

    /** joins the thread and the managers; the first start tests the connection (54), later ones show login */
    public void start(GatewayThread thread, ContactManager contactManager, ChatManager chatManager)
    {
        // All three must be set before any command or key is handled, since those handlers call
        // the thread and managers without null checks.
        this.thread = thread;
        this.contactManager = contactManager;
        this.contactView = contactManager;
        this.chatManager = chatManager;
        // A missing setting 10 reads as -1: the view becomes the gateway test (54) and an empty
        // packet of type 2 is sent, the same request that Test sends.
        if (getSetting(10) == -1)
        {
            screen = 54;
            thread.sendEmpty((short) 2);
        }
        else
        {
            this.returnToLogin();
        }
    }

    /**
     * Opens or creates the named store; an empty store or any exception gives an empty Packet of
     * type 0, so callers never get null.
     */
    private static Packet load(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Only record 1 is read; save keeps the whole packet in that one record.
            byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            if (record != null)
            {
                return Packet.read(new DataInputStream(new ByteArrayInputStream(record)));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return new Packet((short) 0);
    }

    /**
     * Serializes the whole packet and puts it in record 1, replacing that record when the store
     * has any records and adding one otherwise. Exceptions are printed and dropped, so the packet
     * in memory can differ from the store.
     */
    private static void save(String name, Packet packet)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            packet.write(new DataOutputStream(bytes));
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            }
            else
            {
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A stored -1 and a missing field read the same, so -1 doubles as "unset", which start and
     * returnToLogin test for setting 10.
     */
    public static int getSetting(int index)
    {
        Integer value = settings.getInt((short) index);
        return value != null ? value.intValue() : -1;
    }

    public static void setSetting(int index, int value)
    {
        // Each call writes the whole settings store again.
        settings.add(new PacketField((short) index, value));
        save("settings", settings);
    }

    public static String getGatewaySetting(int index)
    {
        return gateway.getString((short) index);
    }

    public static void setGatewaySetting(int index, String value)
    {
        gateway.add(new PacketField((short) index, value));
        save("gateway", gateway);
    }

    public static String getListInfo(int index)
    {
        return listInfo.getString((short) index);
    }

    public static void setListVersion(int version, long timestamp)
    {
        // Field 1 holds the version and field 2 the timestamp; both are written in the same save.
        listInfo.add(new PacketField((short) 1, version));
        listInfo.add(new PacketField((short) 2, timestamp));
        save("listinfo", listInfo);
    }

    /** sets a named property, or with a null value returns it */
    public static String property(String key, String value)
    {
        // Looks at fields 0, 1, … for the first string that starts with "key="; with no match the
        // loop stops at the field count. Example: with "a=1" and "b=2", property("b", null) stops
        // at 1 and returns "2", and property("c", "3") adds "c=3" with index 2.
        short index = 0;
        while (index < properties.fields.size() && !properties.getString(index).startsWith(key + "="))
        {
            index++;
        }
        if (value == null)
        {
            // Returns what follows "key=", or null when no field matched.
            return index < properties.fields.size() ? properties.getString(index).substring(key.length() + 1) : null;
        }
        properties.add(new PacketField(index, key + "=" + value));
        save("properties", properties);
        return value;
    }

    public static Packet loadConfig(boolean stored)
    {
        Packet packet = load("config");
        // The default 0 is added in memory only; it is written only when saveConfig is called.
        if (packet.getInt((short) 1) == null)
        {
            packet.add(new PacketField((short) 1, 0));
        }
        return packet;
    }

    public static void saveConfig(Packet packet)
    {
        save("config", packet);
    }

    public static Packet loadCatalog(boolean stored)
    {
        return load("catalog");
    }

    public void saveAccount()
    {
        // Field 7 is filled with 0 before each write when it is absent.
        if (account.getInt((short) 7) == null)
        {
            account.add(new PacketField((short) 7, 0));
        }
        save("account", account);
        // Recomputed after the write so that returnToLogin picks login (15) over welcome (43) once
        // a nickname is stored.
        hasAccount = account.getString((short) 1) != null;
    }

    /** a session key is still held: the login resumes that session */
    public static boolean isResumed()
    {
        return GatewayConnection.sessionKey != null;
    }

    /** a file name on the server, as a URL */
    public static String resolveDestination(String name)
    {
        return Resources.buildUrl("/" + name, null);
    }

    public void applyPlatform()
    {
        // Reads the canvas size again into the static fields other code uses.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    public void applyConfig()
    {
        // The status bar keeps its current text when config has no field 2.
        if (config.getString((short) 2) != null)
        {
            this.statusBar.setText(config.getString((short) 2));
        }
    }

    public void reloadSkin()
    {
        skin.reload();
        // Any argument to repaint(int) redraws the whole screen on the UI thread.
        this.repaint(Integer.MAX_VALUE);
    }

    public void showPopup(String message, int action, String title, int returnScreen, int style, int unused)
    {
        // The popup's Packet type is the style argument; field 1 is the message, 2 the action, 3
        // the title, 4 the return screen.
        Packet popup = new Packet((short) style);
        popup.add(new PacketField((short) 1, message));
        popup.add(new PacketField((short) 2, action));
        popup.add(new PacketField((short) 3, title));
        popup.add(new PacketField((short) 4, returnScreen));
        this.popupQueue.addElement(popup);
        // A new popup ends any "Please wait" state.
        this.waiting = false;
        // The new popup shows at once only when none is on screen; otherwise it waits its turn and
        // appears after OK.
        if (this.activePopup == null)
        {
            this.nextPopup();
        }
        this.repaint(Integer.MAX_VALUE);
    }

    private void nextPopup()
    {
        // Takes the head of the queue, or null when the queue is empty, which lets run show forms
        // again.
        this.activePopup = this.popupQueue.isEmpty() ? null : this.popupQueue.firstElement();
        if (this.activePopup != null)
        {
            this.popupQueue.removeElementAt(0);
        }
    }

    public void showNote(String title, String text)
    {
        // The note's id 18 equals the new screen code, so run shows it and getLines describes it.
        this.pendingScreen = new Screen(title, 18, text, null);
        screen = 18;
        this.repaint(Integer.MAX_VALUE);
    }

    public void showProfile(Packet profile)
    {
        String text = "";
        for (int i = 0; i < profile.fields.size(); i++)
        {
            PacketField field = (PacketField) profile.fields.elementAt(i);
            // Byte-array values are skipped; other values go on their own line, and a null value
            // prints as "null".
            text += field.value instanceof byte[] ? "" : field.value + "\n";
        }
        this.showNote("Profile", text);
    }

    public void showInvite(String target)
    {
        // Action 28 and style 3, returning to whatever screen is current.
        this.showPopup(target, 28, Resources.getString(68), screen, 3, -1);
    }

    public void closeDialogs()
    {
        this.dialogQueue.removeAllElements();
    }

    public UserList getActiveList()
    {
        return !this.dialogQueue.isEmpty() && this.dialogQueue.firstElement() instanceof UserList
            ? (UserList) this.dialogQueue.firstElement()
            : null;
    }

    public UserList createServiceList()
    {
        UserList list = new UserList(44, "Services");
        // Rows follow the order 2, 4, 6, 3 with item ids 85 to 88, the same order advanceService
        // uses for serviceStep. An online service reads " online", one registered but not online
        // reads " offline", and any other has no suffix.
        boolean[] online = { service2Online, service4Online, service6Online, service3Online };
        boolean[] registered = { service2Registered, service4Registered, service6Registered, service3Registered };
        int[] names = { 192, 320, 131, 16 };
        for (int i = 0; i < 4; i++)
        {
            list.addItem(44, Resources.getString(names[i]) + (online[i] ? " online" : registered[i] ? " offline" : ""),
                         (byte) 1, null, 85 + i, false, null);
        }
        return list;
    }

    public void stopWaiting()
    {
        this.waiting = false;
    }

    public void resetCursor()
    {
        this.messageList.select(0);
    }

    /** signs in to the registered services in turn, from serviceStep (85 .. 88) to the end (89) */
    public void advanceService()
    {
        // services[k] and registered[k] both belong to step 85 + k; for example, step 86 picks
        // service 4.
        int[] services = { 2, 4, 6, 3 };
        boolean[] registered = { service2Registered, service4Registered, service6Registered, service3Registered };
        // Skips unregistered services. Example: if only service 3 is registered, step 85 moves to
        // 88 and service 3 is sent.
        while (this.serviceStep < 89 && !registered[this.serviceStep - 85])
        {
            this.serviceStep++;
        }
        if (this.serviceStep < 89)
        {
            // Sends code 206 for the service; serviceStep is not advanced here, so calling again
            // without moving it sends the same service again.
            this.thread.sendCode((short) 206, services[this.serviceStep - 85], 1, true);
        }
        else
        {
            this.serviceMode = 4;
        }
        this.repaint(Integer.MAX_VALUE);
    }

    /** home: view 0 is the contacts; the wait for it ends */
    public void showScreen(int view)
    {
        // Every view goes to home (10) and leaves the room directory; only view 0 opens the chat
        // of type 1.
        screen = 10;
        this.waiting = false;
        this.roomsShown = false;
        if (view == 0)
        {
            this.chatManager.openChat(this.chatManager.findChatByType(1));
        }
        this.repaint(Integer.MAX_VALUE);
    }

    public void refreshHome()
    {
        // Reopens the current chat, but only while home is showing.
        if (screen == 10)
        {
            this.chatManager.openChat(this.chatManager.currentIndex);
        }
    }

    /** shows the login screen, which the popups on screen then return to */
    public void returnToLogin()
    {
        // A missing setting 10 gives the gateway test (54); otherwise login (15) with an account,
        // or welcome (43) without one.
        screen = getSetting(10) == -1 ? 54 : hasAccount ? 15 : 43;
        // Rewrites field 4 of every queued popup and of the active one, so that OK lands on the
        // login screen instead of the screen each popup was raised over.
        for (int i = 0; i < this.popupQueue.size(); i++)
        {
            ((Packet) this.popupQueue.elementAt(i)).add(new PacketField((short) 4, screen));
        }
        if (this.activePopup != null)
        {
            ((Packet) this.activePopup).add(new PacketField((short) 4, screen));
        }
        if (hasAccount)
        {
            this.nickField.setString(account.getString((short) 1));
        }
        this.repaint(Integer.MAX_VALUE);
    }

    public void resetSession()
    {
        // Clears selections, the service packet, the form, the room view and the dialogs; screen
        // and popups are left as they are.
        this.selectedContact = null;
        this.selectedGroup = null;
        this.servicePacket = null;
        this.form = null;
        this.roomsShown = false;
        this.closeDialogs();
    }

    /** the link dropped: an open session logs in again with its key, else the user is told */
    public void connectionLost(boolean clear)
    {
        // The connection is reset in every case before the session flag is checked.
        this.stopWaiting();
        this.thread.resetConnection();
        // An open session is marked closed and stopped, with reconnecting set and
        // "Reconnecting..." shown; without a session, only a call with clear set raises the
        // "Connection lost." popup, so other drops show nothing.
        if (GatewayThread.sessionOpen)
        {
            GatewayThread.sessionOpen = false;
            this.reconnecting = true;
            this.statusBar.setText("Reconnecting...");
            this.thread.stopSession();
        }
        else if (clear)
        {
            this.showPopup("Connection lost.", popupAction, Resources.getString(108), screen, 2, -1);
        }
    }

    /** tries the ports of AppState.ports in turn (0 = the configured one) and keeps the first that answers */
    public void retryConnection()
    {
        // Opening and closing a socket serves as the probe. Example: with ports {0, 8080} and
        // setting 2 equal to "5000", port 5000 is tried, then 8080. The first that opens is saved
        // to GatewayThread.gatewayPort and gateway setting 2; failures are skipped, and if all
        // fail nothing changes.
        for (int i = 0; i < ports.size(); i++)
        {
            int port = ((Integer) ports.elementAt(i)).intValue();
            String value = port == 0 ? getGatewaySetting(2) : String.valueOf(port);
            try
            {
                // Blocks the calling thread until the socket opens or fails.
                Connector.open("socket://" + GatewayThread.gatewayHost + ":" + value).close();
                GatewayThread.gatewayPort = value;
                setGatewaySetting(2, value);
                return;
            }
            catch (Exception e)
            {
            }
        }
    }

    public void locationDone()
    {
        this.statusBar.setText("");
    }

    public void openUrl(String url, String postData, boolean external, boolean show)
    {
        // Clearing the media makes screen 7 show the browser's URL and text again.
        this.browser.url = url;
        this.mediaText = null;
        this.mediaImage = null;
        // Asks the thread for the page as a message of type 1, with postData.
        this.thread.sendMessage(1, url, postData, null);
        if (show)
        {
            // The view moves to screen 7 only when show is set; otherwise the page loads without
            // changing the view.
            screen = 7;
        }
        this.repaint(Integer.MAX_VALUE);
    }

    public void saveFile(String name, byte[] data)
    {
        // A null data means the download failed: an error popup is shown and nothing is stored.
        if (data == null)
        {
            this.showPopup(name + " could not be downloaded.", popupAction, Resources.getString(108), screen, 2, -1);
            return;
        }
        Packet file = new Packet((short) 0);
        file.add(new PacketField((short) 1, data));
        // The data goes into field 1 of a new Packet, kept in a store named "file:" plus the name,
        // so each name has its own store.
        save("file:" + name, file);
        this.showPopup(name + " saved.", popupAction, Resources.getString(287), screen, 1, -1);
    }

    public void setAvatar(String name, Image image)
    {
        this.avatars.put(name, image);
    }

    public void layoutContent()
    {
        this.repaint(Integer.MAX_VALUE);
    }

    public void showMedia(byte type, String title, String from, String text, byte[] data)
    {
        this.mediaText = title + " " + from + " " + text;
        this.mediaImage = null;
        // Only type 1 is decoded as an image; other types show text alone. No repaint is requested
        // here.
        if (type == 1)
        {
            this.mediaImage = Image.createImage(data, 0, data.length);
        }
        screen = 7;
    }

    public void playMedia(byte[] data, String type)
    {
        try
        {
            // Plays from memory, as "audio/x-wav" when no type is given; a failure becomes an
            // error popup.
            Manager.createPlayer(new ByteArrayInputStream(data), type != null ? type : "audio/x-wav").start();
        }
        catch (Exception e)
        {
            this.showPopup(e.toString(), popupAction, Resources.getString(108), screen, 2, -1);
        }
    }

    public void alert(int millis)
    {
        // Vibration and backlight flash last the same number of milliseconds.
        Display.getDisplay(this.midlet).vibrate(millis);
        Display.getDisplay(this.midlet).flashBacklight(millis);
    }

    public void alertNewMessage()
    {
        AlertType.INFO.playSound(Display.getDisplay(this.midlet));
        this.alert(200);
    }

    private void openContactForm(int id, Contact contact)
    {
        // Id 57 is the add form and 52 the edit form. Fields by position: 0 name, 1 address, 2
        // group choice, which is the order commandAction reads them back in.
        this.form = new Screen(id == 57 ? "Add friend" : "Edit friend", id, null, null);
        this.form.addText("Name", contact != null ? contact.nickname : "");
        this.form.addText("Address", contact != null ? contact.address1 : "");
        Vector groups = this.contactManager.getGroups();
        // Choice 0 means no group (value "-1") and choice 1 is a command entry, so group i is
        // choice i + 2.
        ChoiceItem[] choices = new ChoiceItem[groups.size() + 2];
        choices[0] = new ChoiceItem(Resources.getString(207), "-1");
        choices[1] = new ChoiceItem("Create Friend Group", "Create Friend Group");
        choices[1].isCommand = true;
        int selected = 0;
        for (int i = 0; i < groups.size(); i++)
        {
            Contact group = (Contact) groups.elementAt(i);
            choices[i + 2] = new ChoiceItem(group.groupName, String.valueOf(group.id));
            // The selection starts at 0 and moves to the contact's group. Example: with groups A
            // (id 5) and B (id 9) and a contact in group 9, the selection becomes 3.
            selected = contact != null && contact.groupId == group.id ? i + 2 : selected;
        }
        this.form.add(new ChoiceField("Group", choices, selected));
        this.form.addCommand(this.cmdSave);
        // Lets itemStateChanged see the command entry being picked and open the group box.
        this.form.setItemStateListener(this);
        screen = id;
        this.repaint(Integer.MAX_VALUE);
    }

    /** the commands are set with the rest of the screen, on the UI thread */
    public void rebuildMenu()
    {
        this.repaint(Integer.MAX_VALUE);
    }

    private void setCommands()
    {
        // Every canvas command is removed first so that only the set for the current state
        // remains.
        Command[] all = { this.cmdOk, this.cmdTest, this.cmdAdd, this.cmdEdit, this.cmdRefresh, this.cmdBack,
            this.cmdExit, this.cmdRegister };
        for (int i = 0; i < all.length; i++)
        {
            this.removeCommand(all[i]);
        }
        // Register is on the login form only at welcome (43).
        this.loginForm.removeCommand(this.cmdRegister);
        if (screen == 43)
        {
            this.loginForm.addCommand(this.cmdRegister);
        }
        // With a popup or dialog pending, OK is the only canvas command; Exit is not offered.
        if (this.activePopup != null || !this.dialogQueue.isEmpty())
        {
            this.addCommand(this.cmdOk);
            return;
        }
        // The order decides the commands: Test on the gateway test, Refresh in the room directory,
        // Add and Edit on the contacts chat, Back on other screens, then Exit.
        if (screen == 54 || screen == 49)
        {
            this.addCommand(this.cmdTest);
        }
        else if (this.roomsShown)
        {
            this.addCommand(this.cmdRefresh);
        }
        else if (screen == 10 && this.chatManager.getChatType(this.chatManager.currentIndex) == 1)
        {
            this.addCommand(this.cmdAdd);
            this.addCommand(this.cmdEdit);
        }
        else if (screen != 10)
        {
            this.addCommand(this.cmdBack);
        }
        this.addCommand(this.cmdExit);
    }

    public void commandAction(Command c, Displayable d)
    {
        // OK is shared, so the group box comes first, then the active popup, then the head dialog.
        if (c == this.cmdOk && d == this.groupBox)
        {
            this.thread.sendRemove(this.groupBox.getString());
            this.waiting = true;
            this.groupBoxOpen = false;
        }
        else if (c == this.cmdOk && this.activePopup != null)
        {
            // Returns to the screen stored in the popup's field 4, then shows the next queued
            // popup.
            screen = ((Packet) this.activePopup).getInt((short) 4).intValue();
            this.nextPopup();
        }
        else if (c == this.cmdOk)
        {
            this.dialogQueue.removeElementAt(0);
        }
        else if (c == this.cmdTest)
        {
            // Forces socket mode before sending the same type 2 request that start sends.
            Main.connectionMode = Main.socketMode;
            this.thread.sendEmpty((short) 2);
        }
        else if (c == this.cmdLogin)
        {
            this.waiting = true;
            this.statusBar.setText("Connecting...");
            this.thread.login(this.nickField.getString(), this.passField.getString());
        }
        else if (c == this.cmdRegister && d == this.loginForm)
        {
            this.waiting = true;
            // Builds the register form with id 30 while waiting for the reply to sendLogin; its
            // six fields keep the order of labels, which the Register branch below reads by
            // position.
            this.form = new Screen("Register", 30, null, null);
            String[] labels = { "User", "Password", "Date of birth", "Country", "Alias", "Invite" };
            for (int i = 0; i < labels.length; i++)
            {
                this.form.addText(labels[i], "");
            }
            this.form.addCommand(this.cmdRegister);
            this.thread.sendLogin();
        }
        else if (c == this.cmdRegister)
        {
            this.waiting = true;
            // Register pressed on the form itself sends its six values in label order.
            this.thread.sendRegistration(this.form.getValue(0), this.form.getValue(1), this.form.getValue(2),
                                         this.form.getValue(3), this.form.getValue(4), this.form.getValue(5));
        }
        else if (c == this.cmdAdd)
        {
            this.openContactForm(57, null);
        }
        else if (c == this.cmdEdit && this.selectedContact != null)
        {
            // Edit does nothing but repaint when no contact is selected.
            this.openContactForm(52, this.selectedContact);
        }
        else if (c == this.cmdSave)
        {
            this.waiting = true;
            // The group choice equal to the no-group label gives -1; any other value is parsed as
            // a group id.
            String value = this.form.getValue(2);
            int group = value.equals(Resources.getString(207)) ? -1 : Integer.parseInt(value);
            // The add form (57) sends a new contact; otherwise the edit form updates the selected
            // contact by id.
            if (screen == 57)
            {
                this.thread.sendContact(this.form.getValue(0), null, this.form.getValue(1), null, null, null, null,
                                        group, true, null);
            }
            else
            {
                this.thread.sendContactUpdate(this.form.getValue(0), null, this.form.getValue(1), null, null, null,
                                              null, group, this.selectedContact.id);
            }
        }
        else if (c == this.cmdRefresh)
        {
            // The tree is cleared before the new request, so the directory shows empty until the
            // reply comes.
            this.roomTree.clear();
            this.thread.sendRefresh();
        }
        else if (c == this.cmdBack)
        {
            // Back from the register form (30) goes to welcome (43); elsewhere it reopens the
            // current chat.
            if (screen == 30)
            {
                screen = 43;
            }
            else
            {
                this.chatManager.openChat(this.chatManager.currentIndex);
            }
        }
        else if (c == this.cmdExit)
        {
            // With a session open, Exit sends type 300 instead of quitting at once.
            if (GatewayThread.sessionOpen)
            {
                this.thread.sendEmpty((short) 300);
            }
            else
            {
                this.thread.quit();
            }
        }
        // Every command ends with a repaint, so run shows the new screen and its commands.
        this.repaint(Integer.MAX_VALUE);
    }

    /** choosing "Create Friend Group" asks for the group's name */
    public void itemStateChanged(Item item)
    {
        if (!(item instanceof ChoiceField))
        {
            return;
        }
        ChoiceField field = (ChoiceField) item;
        // The new selection is copied into selectedIndex first.
        field.selectedIndex = field.getSelectedIndex();
        if (field.getSelected().isCommand)
        {
            // Picking the command entry sets the selection back to no group and opens the group
            // box on the next run.
            field.selectedIndex = 0;
            this.groupBoxOpen = true;
            this.repaint(Integer.MAX_VALUE);
        }
    }

    protected void keyPressed(int keyCode)
    {
        int action = this.getGameAction(keyCode);
        // Only home (10) and screen 6 react to keys; everything else just repaints.
        if (screen == 10 || screen == 6)
        {
            int count = this.chatManager.chats.size();
            // Left and right cycle through the chats plus one extra slot at index count, the room
            // directory.
            int at = this.roomsShown ? count : this.chatManager.currentIndex;
            if (action == LEFT || action == RIGHT)
            {
                // Adding count steps back by one modulo count + 1. With 3 chats, LEFT from 0 gives
                // (0 + 3) % 4 = 3, the directory, and RIGHT from 3 gives 0.
                at = (at + (action == RIGHT ? 1 : count)) % (count + 1);
                this.chatManager.openChat(at);
                this.roomsShown = at == count;
                // Showing the directory forces home (10).
                screen = this.roomsShown ? 10 : screen;
            }
            else if (action == UP || action == DOWN)
            {
                // Moves the cursor and keeps it in 0 .. count - 1; on an empty list it stays 0.
                this.messageList.select(Math.max(0, Math.min(this.messageList.getCount() - 1,
                                                             this.messageList.selectedIndex + (action == UP ? -1 : 1))));
            }
            else if (action == FIRE && this.roomsShown && this.selectedRow() instanceof RoomNode
                     && ((RoomNode) this.selectedRow()).kind == 1)
            {
                // FIRE on a kind 1 node toggles it, then takes the Refresh path, which clears the
                // tree and asks again.
                this.roomTree.toggle((RoomNode) this.selectedRow());
                this.commandAction(this.cmdRefresh, this);
            }
        }
        this.repaint(Integer.MAX_VALUE);
    }

    /** any region redraws everything: the form's choices now; what is shown, and its commands, on the UI thread */
    public void repaint(int regions)
    {
        // Form choices are updated on the caller's thread before run is queued.
        if (this.form != null && this.form.id == screen)
        {
            this.form.updateChoices();
        }
        // After the midlet is destroyed, nothing more is queued.
        if (!this.midlet.destroyed)
        {
            // Queues run() on the UI thread, where the Display is changed.
            Display.getDisplay(this.midlet).callSerially(this);
        }
    }

    /** shows the screen's form, if it has one, and its commands */
    public void run()
    {
        // Popups and dialogs are drawn on the canvas, so any of them keeps the canvas shown.
        Displayable shown = this;
        if (this.activePopup == null && this.dialogQueue.isEmpty())
        {
            if (screen == 15 || screen == 43)
            {
                shown = this.loginForm;
            }
            else if (this.form != null && this.form.id == screen)
            {
                shown = this.form;
            }
            else if (this.pendingScreen != null && this.pendingScreen.id == screen)
            {
                shown = this.pendingScreen;
            }
        }
        // Shown forms other than login get Back and this listener on every run; in LCDUI, adding a
        // command already present has no effect.
        if (shown != this && shown != this.loginForm)
        {
            ((Form) shown).addCommand(this.cmdBack);
            shown.setCommandListener(this);
        }
        // The canvas commands are reset even when a form is shown.
        this.setCommands();
        // The group box overrides every other choice, popups included.
        shown = this.groupBoxOpen ? this.groupBox : shown;
        // setCurrent runs only when the choice changes, so form.refresh runs once per switch, not
        // on every repaint.
        if (shown != this.lastShown)
        {
            this.lastShown = shown;
            if (shown == this.form)
            {
                this.form.refresh();
            }
            Display.getDisplay(this.midlet).setCurrent(shown);
        }
        // This is the no-argument Canvas repaint, which asks for paint; it differs from
        // repaint(int), so run is not queued again.
        this.repaint();
    }

    /** the lines the screen shows: the status bar, the body of the current screen, a dialog, the popup */
    public Vector getLines()
    {
        Vector lines = new Vector();
        // The status line always comes first.
        lines.addElement(this.waiting ? "Please wait... " + this.statusBar.getText() : this.statusBar.getText());
        // Rows are rebuilt on every call; the cursor keeps its index, not its item, so it can
        // point at a different row after a change.
        this.messageList.items.removeAllElements();
        if (screen == 54 || screen == 49)
        {
            lines.addElement("Testing the connection to the gateway...");
        }
        else if (screen == 15 || screen == 43)
        {
            lines.addElement(screen == 15 ? "Login" : "Welcome: log in or register");
        }
        else if (screen == 41)
        {
            lines.addElement("Username: " + username);
        }
        else if (screen == 7 && this.mediaText != null)
        {
            lines.addElement(this.mediaText);
        }
        else if (screen == 7)
        {
            lines.addElement(this.browser.url);
            lines.addElement(this.browser.getText());
        }
        else if (this.form != null && this.form.id == screen)
        {
            this.form.describe(lines);
        }
        else if (this.pendingScreen != null && this.pendingScreen.id == screen)
        {
            this.pendingScreen.describe(lines);
        }
        else if (this.roomsShown)
        {
            // Only visible nodes become rows.
            lines.addElement("Chat rooms" + (this.roomTree.message != null ? ": " + this.roomTree.message : ""));
            for (int i = 0; i < this.roomTree.getCount(); i++)
            {
                RoomNode node = (RoomNode) this.roomTree.nodes.elementAt(i);
                if (node.visible)
                {
                    this.messageList.items.addElement(node);
                }
            }
        }
        else
        {
            // The header shows the chat name, the unread count when known, and the topic.
            Chat chat = this.chatManager.getChat(this.chatManager.currentIndex);
            lines.addElement(chat.name + (unreadCount != null ? " (" + unreadCount + " unread)" : "")
                             + (chat.topic != null ? ": " + chat.topic : ""));
            if (chat.type == 1)
            {
                this.addContactRows();
            }
            else if (chat.type == 2)
            {
                for (int i = 0; i < this.mailbox.getCount(); i++)
                {
                    this.messageList.items.addElement(this.mailbox.items.elementAt(i));
                }
            }
            else
            {
                for (int i = 0; i < chat.lines.size(); i++)
                {
                    this.messageList.items.addElement(chat.lines.elementAt(i));
                }
            }
            // Events come after each chat's own rows.
            for (int i = 0; i < events.size(); i++)
            {
                this.messageList.items.addElement(events.elementAt(i).toString());
            }
        }
        // The row at the cursor starts with "> ", which paint draws highlighted.
        for (int i = 0; i < this.messageList.getCount(); i++)
        {
            lines.addElement((i == this.messageList.selectedIndex ? "> " : "  ")
                             + this.describe(this.messageList.items.elementAt(i)));
        }
        // Each redraw sets selectedContact or selectedGroup from the row under the cursor, so Edit
        // acts on the highlighted contact; a row that is not a contact leaves both as they were.
        if (this.selectedRow() instanceof Contact)
        {
            Contact selected = (Contact) this.selectedRow();
            this.selectedGroup = selected.isGroup ? selected : null;
            this.selectedContact = selected.isGroup ? null : selected;
        }
        // Only a UserList at the head of the queue is drawn.
        if (!this.dialogQueue.isEmpty() && this.dialogQueue.firstElement() instanceof UserList)
        {
            UserList list = (UserList) this.dialogQueue.firstElement();
            lines.addElement("[" + list.title + "]");
            for (int i = 0; i < list.getCount(); i++)
            {
                lines.addElement("  " + list.items.elementAt(i));
            }
        }
        if (this.activePopup != null)
        {
            Packet popup = (Packet) this.activePopup;
            // The popup line starts with "[", so paint highlights it.
            lines.addElement("[" + popup.getString((short) 3) + "] " + popup.getString((short) 1));
        }
        return lines;
    }

    private Object selectedRow()
    {
        UserList rows = this.messageList;
        // Null when the cursor is past the last row, as after a list shrinks.
        return rows.selectedIndex < rows.getCount() ? rows.items.elementAt(rows.selectedIndex) : null;
    }

    private void addContactRows()
    {
        if (this.contactManager.identity != null)
        {
            // The user's own identity line comes first when one is set.
            this.messageList.items.addElement(this.contactManager.identity + ": " + this.contactManager.identityText);
        }
        Vector groups = this.contactManager.getGroups();
        // Pass g = -1 lists contacts whose group is not found (findGroup gives -1); each later
        // pass adds a group header and then that group's members.
        for (int g = -1; g < groups.size(); g++)
        {
            Contact group = g == -1 ? null : (Contact) groups.elementAt(g);
            if (group != null)
            {
                this.messageList.items.addElement(group);
            }
            for (int i = 0; i < this.contactManager.contacts.size(); i++)
            {
                Contact contact = this.contactManager.getContact(i);
                // Example: with group A (id 5), a contact in group 5 appears under [A], and one in
                // group 7 appears in the first pass.
                if (group != null ? contact.groupId == group.id : this.contactManager.findGroup(contact.groupId) == -1)
                {
                    this.messageList.items.addElement(contact);
                }
            }
        }
    }

    private String describe(Object row)
    {
        if (row instanceof Contact)
        {
            Contact contact = (Contact) row;
            if (contact.isGroup)
            {
                return "[" + contact.groupName + "]";
            }
            // A contact line holds the pic mark, the name, the presence and any status text or
            // picture; presence 4 reads away, 3 busy, 99 offline, anything else online.
            return (this.avatars.containsKey(String.valueOf(contact.getName())) ? "(pic) " : "  ") + contact.getName()
                   + " " + (contact.presence == 4 ? "away" : contact.presence == 3 ? "busy"
                       : contact.presence == 99 ? "offline" : "online")
                   + (contact.statusMessage != null ? " \"" + contact.statusMessage + "\"" : "")
                   + (contact.picture != null ? " picture " + contact.picture : "");
        }
        if (row instanceof RoomNode)
        {
            RoomNode node = (RoomNode) row;
            // Kind 2 nodes are indented under their parents.
            return (node.kind == 2 ? "  " : "") + node.label + (node.extra != null ? " " + node.extra : "");
        }
        return String.valueOf(row);
    }

    protected void paint(Graphics g)
    {
        Vector lines = this.getLines();
        Font font = Font.getDefaultFont();
        // Paint clears the whole canvas and redraws every line from getLines.
        g.setColor(skin.background);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        for (int i = 0; i < lines.size(); i++)
        {
            String line = String.valueOf(lines.elementAt(i));
            // Lines starting with "> " or "[" (the cursor row, group headers, dialog and popup
            // lines) get the highlight colour.
            g.setColor(line.startsWith("> ") || line.startsWith("[") ? skin.highlight : skin.foreground);
            g.drawString(line, 2, 2 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // The media image goes just below the last line, and only on screen 7.
        if (this.mediaImage != null && screen == 7)
        {
            g.drawImage(this.mediaImage, 2, 2 + lines.size() * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
