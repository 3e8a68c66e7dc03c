/*
 * A worker thread that carries every client request to the gateway and routes every reply back
 * into application state. Callers on other threads build typed packets and place them on
 * pendingQueue; run() takes them one at a time, stamps a sequence id, opens or reuses the
 * connection through connect(), records the packet in sentPackets and sends it. Replies reach
 * handleResponses, either returned directly by the send (HTTP mode) or delivered while run() waits
 * on this object's monitor (socket mode); there each reply is matched to its request by id,
 * applied to AppState, ContactManager, ChatManager and the UI, and the request is dropped. The
 * ready flag, the static session and retry fields and the shared connection tie the two sides
 * together. Login is a chain: login() sends type 200, a 201 reply triggers sendHashed (202), and a
 * 203 reply opens the session and asks for the contact list with either 419 or 400.
 */
package com.quavovia.Roshan;

import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.Browser;
import unnamed.Chat;
import unnamed.ChatManager;
import unnamed.ChoiceField;
import unnamed.ChoiceItem;
import unnamed.Contact;
import unnamed.ContactManager;
import unnamed.ListEntry;
import unnamed.Packet;
import unnamed.PacketField;
import unnamed.RoomNode;
import unnamed.Screen;
import unnamed.ServerEvent;
import unnamed.UserList;

/**
 * Runs as its own thread. The many send methods may be called from any thread because they only
 * touch pendingQueue under its own lock, while run() owns the network loop and the waiting on this
 * object's monitor.
 */
public class GatewayThread extends Thread
{
    /**
     * UI and state object used for popups, screens, forms, repaints and service-step tracking.
     * Static settings and shared lists are read through the AppState class itself instead.
     */
    private AppState ui;

    private ContactManager contactManager;

    private ChatManager chatManager;

    private Main midlet;

    /**
     * Cleared by run() before every send. handleResponses, wakeUp or run itself sets it when the
     * current request is settled. After a socket-mode wait, a false value means no reply arrived
     * in time, and run() then retries or reports a lost connection.
     */
    private boolean ready = false;

    /**
     * Set true only when a type 203 reply (login accepted) is handled, and cleared on login
     * failures and in handleError. While false, run() sends no idle polls or keep-alives, and
     * failed sends are treated as connection attempts to retry rather than as a lost session.
     */
    public static boolean sessionOpen = false;

    /**
     * Stage of the socket connection ladder shared by connect() and run(): 1 tries the configured
     * host and port, 2 tries the other port literal, and any higher stage makes connect() switch
     * to HTTP mode. Every success or error path puts it back to 1.
     */
    public static int retryCount = 1;

    /**
     * Holds a type 420 reply that matched an outstanding request. A later 403 reply reads its
     * field 1 (list version) and field 2 (timestamp) to record the contact list state, so a 403
     * needs a 420 before it. reset() clears it.
     */
    public static Packet pendingPacket;

    public long timeout = 10000L;

    public boolean paused = false;

    /**
     * Set by stopSession and cleared when a 203 reply arrives; nothing in run() reads it.
     */
    public boolean stopped = false;

    /**
     * Cancelled and released by stopSession.
     */
    public Timer timer;

    /**
     * Created lazily by connect(). Every failure path closes it and sets it to null so the next
     * connect() starts a fresh connection instead of reusing a broken one.
     */
    public GatewayConnection connection;

    /** packets sent but not yet answered */
    public Vector sentPackets = new Vector();

    /** packets queued for sending */
    private Vector pendingQueue = new Vector();

    public static String gatewayUrl = "http://gateway.example/";

    /**
     * Host and port for socket mode: set by the constructor and the retry ladder from gateway
     * settings 1 and 2 or from built-in defaults, and written back to settings when a type 3 or
     * 201 reply confirms they work.
     */
    public static String gatewayHost = "gateway.example";

    public static String gatewayPort = "25";

    /**
     * Set when a type 300 packet is sent. handleResponses then treats a null reply as a signal to
     * exit the application instead of reporting a lost connection.
     */
    public boolean serverError = false;

    /**
     * Trail of short tags. handleResponses resets it to "PR:" on each call and appends the reply
     * types it sees; the error paths in run() add markers such as ":D1:" and ":D5:" plus the
     * exception text, and the whole trail is appended to the error message shown to the user.
     */
    public static String debugLog = "";

    /**
     * Stores the collaborators and picks the socket target. When gateway setting 1 exists, the
     * port is taken from setting 2 as is, without a fallback.
     */
    public GatewayThread(AppState ui, Main midlet, ContactManager contactManager, ChatManager chatManager)
    {
        this.ui = ui;
        this.midlet = midlet;
        this.chatManager = chatManager;
        this.contactManager = contactManager;

        // With no saved gateway, the built-in host and port are used; connect() reloads these same
        // values at the first ladder stage.
        if (AppState.getGatewaySetting(1) == null)
        {
            gatewayHost = "gateway.example";
            gatewayPort = "25";
        }
        else
        {
            gatewayHost = AppState.getGatewaySetting(1);
            gatewayPort = AppState.getGatewaySetting(2);
        }
    }

    /**
     * Prepares a connection for the packet about to be sent and returns false only when a single
     * socket attempt fails. HTTP mode just refreshes gatewayUrl; socket mode without a live
     * connection either runs the retry ladder or makes one attempt; in every other case it returns
     * true without connecting. Synchronized so it cannot interleave with handleResponses replacing
     * or closing the connection.
     */
    private synchronized boolean connect(Packet packet)
    {
        // Created on demand so callers never see a null connection here, even after an error path
        // released the previous one.
        if (this.connection == null)
        {
            this.connection = new GatewayConnection(this);
        }

        // Outside screen 13 the saved gateway setting overrides gatewayUrl on every send; on
        // screen 13 the current gatewayUrl is kept as it is.
        if (Main.connectionMode == Main.httpMode
            && AppState.getGatewaySetting(1) != null
            && AppState.screen != 13)
        {
            String gw = AppState.getGatewaySetting(1);
            String url = gw.startsWith("http://") ? gw : "http://" + gw;
            gatewayUrl = url + (gw.endsWith("/") ? "" : "/");
        }
        else if (Main.connectionMode == Main.socketMode && !this.connection.isConnected())
        {
            // Only a type 2 packet sent from screen 49 or 54 gets the multi-stage ladder; every
            // other packet gets the single attempt below.
            if (packet.type == 2
                && (AppState.screen == 49 || AppState.screen == 54))
            {
                // try the configured gateway, then the other port, then fall back to HTTP
                while (GatewayThread.retryCount <= 3)
                {
                    // Stage 1 reloads the configured host and port on each pass, undoing any port
                    // change from an earlier stage 2.
                    if (retryCount == 1)
                    {
                        if (AppState.getGatewaySetting(1) == null)
                        {
                            gatewayHost = "gateway.example";
                            gatewayPort = "25";
                        }
                        else
                        {
                            gatewayHost = AppState.getGatewaySetting(1);
                            gatewayPort = AppState.getGatewaySetting(2);
                        }
                    }
                    else
                    {
                        // Stage 3 or beyond ends socket attempts: the ladder goes back to 1, the
                        // mode becomes HTTP and a fresh connection object is made. It returns true
                        // without connecting, so run() sends this packet over HTTP.
                        if (retryCount != 2)
                        {
                            GatewayThread.retryCount = 1;
                            Main.connectionMode = Main.httpMode;
                            this.connection = new GatewayConnection(this);
                            return true;
                        }

                        // Stage 2 keeps the host and swaps to whichever of the two port literals
                        // is not the configured one, so a configured "9119" is retried on "25" and
                        // any other value on "9119".
                        if (AppState.getGatewaySetting(2) != null
                            && AppState.getGatewaySetting(2).equals("9119"))
                        {
                            gatewayPort = "25";
                        }
                        else
                        {
                            gatewayPort = "9119";
                        }
                    }

                    // A successful connect resets the ladder so the next failure starts again from
                    // the configured address.
                    try
                    {
                        this.connection.connect(gatewayHost, gatewayPort);
                        GatewayThread.retryCount = 1;
                        return true;
                    }
                    catch (Exception e)
                    {
                        // On failure the broken connection is closed and replaced, and the stage
                        // advances; the loop then tries the next stage right away without waiting.
                        this.connection.close();
                        this.connection = null;
                        this.connection = new GatewayConnection(this);
                        GatewayThread.retryCount++;
                    }
                }
                return true;
            }

            // Single attempt for all other socket sends. On failure the connection is released and
            // false is returned; run() turns that into an exception whose text depends on whether
            // screen 13 is showing.
            try
            {
                this.connection.connect(gatewayHost, gatewayPort);
            }
            catch (Exception e)
            {
                this.connection.close();
                this.connection = null;
                return false;
            }
        }
        return true;
    }

    /**
     * Appends at the tail, so packets go out in the order they were queued. notify() wakes run()
     * early from its one-second idle wait on this queue.
     */
    public void enqueue(Packet packet)
    {
        synchronized (this.pendingQueue)
        {
            this.pendingQueue.addElement(packet);
            this.pendingQueue.notify();
        }
    }

    /**
     * Builds type 922. Field 1 is 2 when a room is given and 1 otherwise; fields 3 and 5 are left
     * out when room or mesg is null. In socket mode run() does not wait for a reply to 922.
     */
    public void sendMessage(int fetchType, String dest, String room, String mesg)
    {
        Packet packet = new Packet((short) 922);
        packet.add(new PacketField((short) 1, room != null ? (byte) 2 : (byte) 1));
        packet.add(new PacketField((short) 2, dest));
        if (room != null) packet.add(new PacketField((short) 3, room));
        packet.add(new PacketField((short) 4, fetchType));
        if (mesg != null) packet.add(new PacketField((short) 5, mesg));
        enqueue(packet);
    }

    /**
     * Generic builder: the caller chooses the request type and field 1 carries the name.
     */
    public void sendRequest(short requestType, String name)
    {
        Packet packet = new Packet(requestType);
        packet.add(new PacketField((short) 1, name));
        enqueue(packet);
    }

    /**
     * Builds type 913. If the gateway reports failure, handleResponses sets a small image cut from
     * a resource as the avatar for field 1's destination.
     */
    public void sendValue(String dest, int destRT)
    {
        Packet packet = new Packet((short) 913);
        packet.add(new PacketField((short) 1, dest));
        packet.add(new PacketField((short) 2, destRT));
        enqueue(packet);
    }

    /**
     * Builds type 703. Field 2 is present only when enabled, so its absence is what means
     * disabled. A failed reply posts the error into the chat found by field 1's key; a success
     * marks that chat as joined.
     */
    public void sendFlag(String key, boolean enabled)
    {
        Packet packet = new Packet((short) 703);
        packet.add(new PacketField((short) 1, key));
        if (enabled) packet.add(new PacketField((short) 2, (byte) 1));
        enqueue(packet);
    }

    /**
     * Builds type 921. handleResponses re-sends the same status code whenever a 921 fails, so each
     * failure queues another attempt.
     */
    public void sendStatus(byte statusCode)
    {
        Packet packet = new Packet((short) 921);
        packet.add(new PacketField((short) 1, statusCode));
        enqueue(packet);
    }

    /**
     * Builds type 11. handleResponses uses it to answer type 12 queries, passing the queried key
     * and its current value as the interaction text; field 3 is left out when interaction is null.
     */
    public void sendNotice(byte type, String nick, String interaction)
    {
        Packet packet = new Packet((short) 11);
        packet.add(new PacketField((short) 1, type));
        packet.add(new PacketField((short) 2, nick));
        if (interaction != null) packet.add(new PacketField((short) 3, interaction));
        enqueue(packet);
    }

    /**
     * Builds type 504; an index of -1 leaves field 4 out. On success handleResponses opens the URL
     * in reply field 1, or a built photos URL when request field 5 is 0.
     */
    public void sendBinary(short chatType, byte[] array, short index, byte type)
    {
        Packet packet = new Packet((short) 504);
        packet.add(new PacketField((short) 1, chatType));
        packet.add(new PacketField((short) 2, array));
        if (index != -1) packet.add(new PacketField((short) 4, index));
        packet.add(new PacketField((short) 5, type));
        enqueue(packet);
    }

    /**
     * Builds type 101 carrying the current screen width and height.
     */
    public void sendLogin()
    {
        Packet packet = new Packet((short) 101);
        packet.add(new PacketField((short) 1, AppState.screenWidth));
        packet.add(new PacketField((short) 2, AppState.screenHeight));
        enqueue(packet);
    }

    /**
     * Sends the nick as the message body to the destination AppState resolves for it, with fetch
     * type 2 and no room.
     */
    public void sendAccount(String nick)
    {
        sendMessage(2, AppState.resolveDestination(nick), null, nick);
    }

    /**
     * Same as sendAccount without a body, so only fields 1, 2 and 4 are set.
     */
    public void sendText(String dest)
    {
        sendMessage(2, dest, null, null);
    }

    /**
     * Builds type 904 with field 2 only; a success reply switches to screen 15.
     */
    public void sendSetting(String value)
    {
        Packet packet = new Packet((short) 904);
        packet.add(new PacketField((short) 2, value));
        enqueue(packet);
    }

    /**
     * Builds type 417 with field 2 set to 2 for enabled and 1 for disabled.
     */
    public void sendToggle(String dest, boolean enabled)
    {
        Packet packet = new Packet((short) 417);
        packet.add(new PacketField((short) 1, dest));
        packet.add(new PacketField((short) 2, enabled ? (byte) 2 : (byte) 1));
        enqueue(packet);
    }

    /**
     * Note the order: room goes in field 1 and dest in field 2, the reverse of the parameter
     * order.
     */
    public void sendTyped(short requestType, String dest, String room)
    {
        Packet packet = new Packet(requestType);
        packet.add(new PacketField((short) 1, room));
        packet.add(new PacketField((short) 2, dest));
        enqueue(packet);
    }

    /**
     * A non-null group picks type 752 with the group in field 1; otherwise type 751 with destKey
     * in field 1. dest is field 2 in both cases.
     */
    public void sendGroupEntry(String destKey, String dest, String group)
    {
        Packet packet;
        if (group != null)
        {
            packet = new Packet((short) 752);
            packet.add(new PacketField((short) 1, group));
        }
        else
        {
            packet = new Packet((short) 751);
            packet.add(new PacketField((short) 1, destKey));
        }
        packet.add(new PacketField((short) 2, dest));
        enqueue(packet);
    }

    /**
     * Starts the login chain. It stores the credentials, resets local caches on a fresh start, and
     * queues a type 200 packet describing the client, device and screen. The 201 reply to it leads
     * to sendHashed, and the 203 reply opens the session.
     */
    public void login(String nick, String pass)
    {
        // The password is written before the nick comparison so that a changed password is saved
        // even when the nick stays the same.
        AppState.account.add(new PacketField((short) 2, pass));

        // A different nick means the stored account and contact store belong to someone else:
        // account fields 1 to 4 are replaced (3 and 4 with empty strings) and the contact store is
        // deleted.
        if (!nick.equals(AppState.account.getString((short) 1)))
        {
            AppState.account.add(new PacketField((short) 1, nick));
            AppState.account.add(new PacketField((short) 2, pass));
            AppState.account.add(new PacketField((short) 3, ""));
            AppState.account.add(new PacketField((short) 4, ""));
            ContactManager.deleteStore();
        }

        // Saved before the packet is built, so the new credentials persist even if the login later
        // fails.
        this.ui.saveAccount();

        // Unless the session is being resumed, the config is reloaded and contacts, chats and the
        // cache are cleared so no data from a previous session remains.
        if (!AppState.isResumed())
        {
            AppState.config = AppState.loadConfig(true);
            Resources.reset();
            this.contactManager.clear();
            this.chatManager.reset();
            AppState.cache.clear();
        }

        Packet packet = new Packet((short) 200);
        packet.add(new PacketField((short) 1, (short) 1));
        packet.add(new PacketField((short) 2, (byte) 2));

        // Turns Main.version "major.minor" into one number, major * 100 + minor: "3.12" gives 312
        // and "3.2" gives 302. The version must contain a dot with digits on both sides; the
        // result is narrowed to a short for field 3.
        int clientVersion = Integer.parseInt(Main.version.substring(0,
                                                                    Main.version
                                                                        .indexOf(".")))
                                * 100
                            + Integer.parseInt(Main.version.substring(Main.version
                                                                          .indexOf(".") + 1,
                                                                      Main.version.length()));

        packet.add(new PacketField((short) 3, (short) clientVersion));
        packet.add(new PacketField((short) 5, nick));
        // Field 7 joins a fixed prefix, the version and a fixed suffix, so "3.12" yields
        // "J2MEv3.12.255".
        packet.add(new PacketField((short) 7, "J2MEv" + Main.version + ".255"));

        // The platform is looked up once per run: later logins reuse AppState.platform. The vendor
        // flag is set when the platform string contains a fixed vendor substring.
        if (AppState.platform == null)
        {
            String deviceName = null;
            try
            {
                AppState.platform = System.getProperty("microedition.platform");
                // Exceptions from the property lookup or from applyPlatform are swallowed so the
                // login packet is still built.
                this.ui.applyPlatform();
            }
            catch (Exception e)
            {
            }

            // A missing or generic "j2me" platform string is replaced with the "device.name"
            // property when the device provides one.
            if (AppState.platform == null
                || AppState.platform.toLowerCase().equals("j2me"))
            {
                try
                {
                    deviceName = System.getProperty("device.name");
                }
                catch (Exception e)
                {
                }

                if (deviceName != null)
                {
                    AppState.platform = deviceName;
                }
            }
            if (AppState.platform != null && AppState.platform.indexOf("Sony") != -1)
            {
                AppState.vendor = 1;
            }
        }
        // Field 8 falls back to "Unknown" when no platform could be found.
        packet.add(new PacketField((short) 8,
                                   AppState.platform != null ? AppState.platform : "Unknown"));

        packet.add(new PacketField((short) 11, AppState.capabilities));
        // Fields 12 and 13 give the usable content area: on a 240x320 screen with a 20-pixel
        // header they are 234 and 300.
        packet.add(new PacketField((short) 12, AppState.screenWidth - 6));
        packet.add(new PacketField((short) 13, AppState.screenHeight - AppState.headerHeight));
        packet.add(new PacketField((short) 15, AppState.account.getString((short) 6)));
        packet.add(new PacketField((short) 16,
                                   AppState.config.getInt((short) 1).intValue()));

        // Field 17 is added only when the device exposes a CellID system property.
        if (System.getProperty("CellID") != null)
        {
            packet.add(new PacketField((short) 17, System.getProperty("CellID")));
        }

        // A session key left by an earlier 201 reply is sent back in field 18 with the default
        // operator in field 9. Without one, field 9 is 99 when account field 7 equals 1, and 1
        // otherwise.
        if (GatewayConnection.sessionKey != null)
        {
            packet.add(new PacketField((short) 18, GatewayConnection.sessionKey));
            packet.add(new PacketField((short) 9, (byte) AppState.defaultOperator));
        }
        else if (AppState.account.getInt((short) 7).intValue() == 1)
        {
            packet.add(new PacketField((short) 9, (byte) 99));
        }
        else
        {
            packet.add(new PacketField((short) 9, (byte) 1));
        }

        // Field 19 is 1 only when setting 17 is exactly 1; any other value, including -1, sends 0.
        int clearHistory = AppState.getSetting(17);
        packet.add(new PacketField((short) 19, clearHistory == 1
                                                                ? (byte) 1
                                                                : (byte) 0));

        enqueue(packet);
    }

    /**
     * An option of 0 builds type 805 without fields 4 and 5; any other option builds type 800
     * carrying actionType and option as bytes. On an 800 success, field 4 equal to 1 makes
     * handleResponses keep fields 1 and 2 as the pending target and group.
     */
    public void sendAction(String dest, String group, int actionType, int option)
    {
        Packet packet;

        if (option == 0)
        {
            packet = new Packet((short) 805);
        }
        else
        {
            packet = new Packet((short) 800);
            packet.add(new PacketField((short) 4, (byte) actionType));
            packet.add(new PacketField((short) 5, (byte) option));
        }
        packet.add(new PacketField((short) 1, dest));
        packet.add(new PacketField((short) 2, group));
        enqueue(packet);
    }

    /**
     * Reuses the packet saved from the last type 906 reply, changing its type to 907 in place and
     * adding field 1. So a 906 reply must have arrived first, and the fields it carried (15, 18,
     * 21, 24) are what the 907 success branch reads to mark services registered.
     */
    public void sendMode(byte mode)
    {
        Packet packet = this.ui.servicePacket;
        packet.type = 907;
        packet.add(new PacketField((short) 1, mode));
        enqueue(packet);
    }

    /**
     * Fields 2 and 3 are added only for request type 206; for any other type, option and flag are
     * ignored.
     */
    public void sendCode(short requestType, int service, int option,
                         boolean flag)
    {
        Packet packet = new Packet(requestType);
        packet.add(new PacketField((short) 1, (byte) service));
        if (requestType == 206)
        {
            packet.add(new PacketField((short) 2, (byte) option));
            packet.add(new PacketField((short) 3, flag ? (byte) 1 : (byte) 0));
        }
        enqueue(packet);
    }

    /**
     * Type 713 has no fields. If it fails, the room tree shows a message asking the user to
     * refresh.
     */
    public void sendRefresh()
    {
        enqueue(new Packet((short) 713));
    }

    /**
     * Builds type 716 with the category id in field 1. On failure handleResponses removes the
     * banner node for that category from the room tree.
     */
    public void sendByteOption(short optionType, byte option)
    {
        Packet packet = new Packet((short) 716);
        packet.add(new PacketField((short) 1, optionType));
        packet.add(new PacketField((short) 2, option));
        enqueue(packet);
    }

    /**
     * Builds type 711. A type 701 reply matched to it adds the room as a favorite node in the room
     * tree.
     */
    public void sendFavorite(String name)
    {
        Packet packet = new Packet((short) 711);
        packet.add(new PacketField((short) 1, name));
        enqueue(packet);
    }

    /**
     * The short option goes in field 1 and the name in field 2, the reverse of the parameter
     * order.
     */
    public void sendShortOption(String name, short option)
    {
        Packet packet = new Packet((short) 712);
        packet.add(new PacketField((short) 1, option));
        packet.add(new PacketField((short) 2, name));
        enqueue(packet);
    }

    /**
     * Builds type 103; fields 6 and 7 are not used. On success handleResponses copies fields 1 and
     * 2 into the stored account as the new login.
     */
    public void sendRegistration(String user, String pass, String dob,
                                 String country, String alias, String invite)
    {
        Packet packet = new Packet((short) 103);
        packet.add(new PacketField((short) 1, user));
        packet.add(new PacketField((short) 2, pass));
        packet.add(new PacketField((short) 3, dob));
        packet.add(new PacketField((short) 4, country));
        packet.add(new PacketField((short) 5, alias));
        packet.add(new PacketField((short) 8, invite));
        enqueue(packet);
    }

    /**
     * Builds type 7 with the index as an int field.
     */
    public void sendIndex(int index)
    {
        Packet packet = new Packet((short) 7);
        packet.add(new PacketField((short) 1, index));
        enqueue(packet);
    }

    /**
     * Builds type 419. After a 203 reply it is sent when the cached contact-list version matches
     * the server, so the server can send only what changed since this timestamp.
     */
    public void sendTimestamp(long timestamp)
    {
        Packet packet = new Packet((short) 419);
        packet.add(new PacketField((short) 1, timestamp));
        enqueue(packet);
    }

    /**
     * Sends a bare packet of the given type; after a 203 reply, type 400 is sent this way to fetch
     * the whole contact list.
     */
    public void sendEmpty(short requestType)
    {
        enqueue(new Packet(requestType));
    }

    /**
     * Field 1 is the Java String hashCode of clientKey followed by the lower-cased password, so
     * the password's letter case does not matter. The key comes from field 1 of the 201 reply; for
     * a joined string "ab" the value would be 97 * 31 + 98 = 3105.
     */
    public void sendHashed(String pass, String clientKey)
    {
        Packet packet = new Packet((short) 202);
        int hashValue = (clientKey + pass.toLowerCase()).hashCode();
        packet.add(new PacketField((short) 1, hashValue));
        enqueue(packet);
    }

    /**
     * Builds type 9 with a byte key in field 1 and a short value in field 2.
     */
    public void sendPair(byte key, short value)
    {
        Packet packet = new Packet((short) 9);
        packet.add(new PacketField((short) 1, key));
        packet.add(new PacketField((short) 2, value));
        enqueue(packet);
    }

    /**
     * Builds type 900. On success handleResponses reopens the current chat and shows reply field 1
     * in a popup.
     */
    public void sendKeyValue(String key, String value)
    {
        Packet packet = new Packet((short) 900);
        packet.add(new PacketField((short) 1, key));
        packet.add(new PacketField((short) 2, value));
        enqueue(packet);
    }

    /**
     * Builds type 500. Field 2 is AppState.username for type 2 and the account nick otherwise;
     * field 3 is fixed at 1, so the failure branch in handleResponses never takes its "field 3
     * above 1" path for these packets. Field 8 carries the raw bytes when media is present and the
     * mime string otherwise; a pos or selectedGroup of -1 leaves fields 5 or 13 out.
     */
    public void sendMedia(short type, String room, int pos, String mime,
                          byte[] media, short status, int selectedGroup)
    {
        Packet packet = new Packet((short) 500);
        packet.add(new PacketField((short) 1, (byte) type));
        packet
            .add(new PacketField((short) 2,
                                 type == 2
                                          ? AppState.username
                                          : AppState.account
                                              .getString((short) 1)));
        packet.add(new PacketField((short) 3, (byte) 1));
        packet.add(new PacketField((short) 4, room));

        if (pos != -1)
        {
            packet.add(new PacketField((short) 5, pos));
        }

        packet.add(new PacketField((short) 6, status));

        if (media == null)
        {
            packet.add(new PacketField((short) 8, mime));
        }
        else
        {
            packet.add(new PacketField((short) 8, media));
        }

        if (selectedGroup != -1)
        {
            packet.add(new PacketField((short) 13, selectedGroup));
        }
        enqueue(packet);
    }

    /**
     * Like sendMedia but with no field 5. pos is narrowed to a byte in field 3, so values above
     * 127 wrap (200 becomes -56); on failure, a field 3 above 1 selects the reply-style error
     * message.
     */
    public void sendMediaReply(short type, String room, String mime, int pos,
                               byte[] media, short status, int selectedGroup)
    {
        Packet packet = new Packet((short) 500);
        packet.add(new PacketField((short) 1, (byte) type));
        packet.add(new PacketField((short) 2, AppState.account.getString((short) 1)));
        packet.add(new PacketField((short) 3, (byte) pos));
        packet.add(new PacketField((short) 4, room));
        packet.add(new PacketField((short) 6, status));

        if (media == null)
        {
            packet.add(new PacketField((short) 8, mime));
        }
        else
        {
            packet.add(new PacketField((short) 8, media));
        }

        if (selectedGroup != -1)
        {
            packet.add(new PacketField((short) 13, selectedGroup));
        }
        enqueue(packet);
    }

    /**
     * Generic builder: caller-chosen type with the id in field 1.
     */
    public void sendNumber(short requestType, int id)
    {
        Packet packet = new Packet(requestType);
        packet.add(new PacketField((short) 1, id));
        enqueue(packet);
    }

    /**
     * Builds type 408 with the nick in field 2 and no field 1. A 401 reply matched to it adds the
     * returned group and refreshes the group choice on the open form.
     */
    public void sendRemove(String nick)
    {
        Packet packet = new Packet((short) 408);
        packet.add(new PacketField((short) 2, nick));
        enqueue(packet);
    }

    /**
     * Builds type 410. On success handleResponses removes the entry named in field 2 and saves the
     * selected group.
     */
    public void sendGroupNumber(String dest, int id)
    {
        Packet packet = new Packet((short) 410);
        packet.add(new PacketField((short) 1, id));
        packet.add(new PacketField((short) 2, dest));
        enqueue(packet);
    }

    /**
     * Both values are narrowed to bytes, so only -128 to 127 survive unchanged; 200 would be sent
     * as -56.
     */
    public void sendPosition(int lat, int lng)
    {
        Packet packet = new Packet((short) 600);
        packet.add(new PacketField((short) 1, (byte) lat));
        packet.add(new PacketField((short) 2, (byte) lng));
        enqueue(packet);
    }

    /**
     * Builds type 601. If it fails, handleResponses still copies field 2 into
     * AppState.statusMessage.
     */
    public void sendPairNames(String username, String password)
    {
        Packet packet = new Packet((short) 601);
        packet.add(new PacketField((short) 1, username));
        packet.add(new PacketField((short) 2, password));
        enqueue(packet);
    }

    /**
     * Builds type 602. If it fails, handleResponses still stores field 2 as account field 3 and
     * saves the account.
     */
    public void sendPairTwo(String username, String result)
    {
        Packet packet = new Packet((short) 602);
        packet.add(new PacketField((short) 1, username));
        packet.add(new PacketField((short) 2, result));
        enqueue(packet);
    }

    /**
     * Builds type 411; an index of -1 leaves field 2 out, and on success the contact's property 54
     * becomes "-1".
     */
    public void sendIndexed(int id, int index)
    {
        Packet packet = new Packet((short) 411);
        packet.add(new PacketField((short) 1, id));

        if (index != -1)
        {
            packet.add(new PacketField((short) 2, index));
        }
        enqueue(packet);
    }

    /**
     * Builds type 405 from the non-null arguments only; field 24 (the send flag) goes only with
     * field 12. The field numbers for address book, address-book id and alias differ from those in
     * sendContactUpdate, so each mapping must be kept as written. The contact itself comes back as
     * a type 402 reply.
     */
    public void sendContact(String firstName, String lastName, String uniqueId,
                            String primaryAddressBook,
                            String primaryAddressBookId, String primaryAlias,
                            String primaryAliasId, int addressBookId,
                            boolean send, String packetName)
    {
        Packet packet = new Packet((short) 405);
        if (addressBookId != -1)
        {
            packet.add(new PacketField((short) 2, addressBookId));
        }
        if (firstName != null)
        {
            packet.add(new PacketField((short) 3, firstName));
        }
        if (uniqueId != null)
        {
            packet.add(new PacketField((short) 12, uniqueId));
            packet.add(new PacketField((short) 24, send ? (byte) 1 : (byte) 0));
        }
        if (primaryAddressBookId != null)
        {
            packet.add(new PacketField((short) 14, primaryAddressBookId));
        }
        if (primaryAddressBook != null)
        {
            packet.add(new PacketField((short) 16, primaryAddressBook));
        }
        if (primaryAlias != null)
        {
            packet.add(new PacketField((short) 18, primaryAlias));
        }
        if (primaryAliasId != null)
        {
            packet.add(new PacketField((short) 22, primaryAliasId));
        }
        if (lastName != null)
        {
            packet.add(new PacketField((short) 8, lastName));
        }
        if (packetName != null)
        {
            packet.add(new PacketField((short) 26, packetName));
        }
        enqueue(packet);
    }

    /**
     * Builds type 807 with four fields; a failure clears the current room and reopens the current
     * chat.
     */
    public void sendRoomAction(String destGroup, byte destValue,
                               byte actionType, byte invited)
    {
        Packet packet = new Packet((short) 807);
        packet.add(new PacketField((short) 1, destGroup));
        packet.add(new PacketField((short) 2, destValue));
        packet.add(new PacketField((short) 3, actionType));
        packet.add(new PacketField((short) 4, invited));
        enqueue(packet);
    }

    /**
     * Builds type 407; addressBookId is always in field 1 and a contactId of -1 leaves field 2
     * out. A 402 reply matched to it replaces the selected contact.
     */
    public void sendContactUpdate(String firstName, String lastName,
                                  String uniqueId, String primaryAddressBook,
                                  String primaryAddressBookId,
                                  String primaryAlias, String primaryAliasId,
                                  int addressBookId, int contactId)
    {
        Packet packet = new Packet((short) 407);
        packet.add(new PacketField((short) 1, addressBookId));
        if (firstName != null)
        {
            packet.add(new PacketField((short) 3, firstName));
        }
        if (primaryAliasId != null)
        {
            packet.add(new PacketField((short) 22, primaryAliasId));
        }
        if (lastName != null)
        {
            packet.add(new PacketField((short) 8, lastName));
        }
        if (uniqueId != null)
        {
            packet.add(new PacketField((short) 12, uniqueId));
        }
        if (primaryAddressBook != null)
        {
            packet.add(new PacketField((short) 14, primaryAddressBook));
        }
        if (primaryAlias != null)
        {
            packet.add(new PacketField((short) 16, primaryAlias));
        }
        if (primaryAddressBookId != null)
        {
            packet.add(new PacketField((short) 18, primaryAddressBookId));
        }
        if (contactId != -1)
        {
            packet.add(new PacketField((short) 2, contactId));
        }
        enqueue(packet);
    }

    /**
     * Ends a wait that run() is making on this monitor, the same way handleResponses does when a
     * reply settles a request.
     */
    public synchronized void wakeUp()
    {
        this.ready = true;
        this.notify();
    }

    /**
     * Applies a batch of gateway replies. Each reply is switched on its type: most types look up
     * the request with the same id in sentPackets, act on both, remove the request and may wake
     * run(), while push types act on the reply alone. Synchronized on this object, the same
     * monitor run() holds while sending, so in socket mode it can run only while run() is inside
     * wait(). A null batch means the transport returned nothing.
     */
    public synchronized void handleResponses(Packet[] packets)
    {
        debugLog = "PR:";

        if (packets != null)
        {
            debugLog += " RP:OK:";
            for (int i = 0; i < packets.length; i++)
            {
                debugLog += "RT:" + packets[i].getType() + ":";
                switch (packets[i].getType())
                {
                    // Failure reply. The matching request's type decides the reaction; notify
                    // records whether run() may be waiting for this request and must be woken.
                    case 0:
                    {
                        // a request failed
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            // Stays true except for request types that run() sends without waiting
                            // (compare its no-wait list); waking run() for those would end the
                            // wait for a different request.
                            boolean notify = true;

                            switch (request.getType())
                            {
                                // A failed type 2 request (connection probe) drops the connection,
                                // restores the saved connection mode from setting 10, closes the
                                // session and resets the retry ladder; the popup depends on which
                                // setup screen is showing.
                                case 2:
                                    this.ui.stopWaiting();
                                    if (this.connection != null)
                                    {
                                        this.connection.close();
                                        this.connection = null;
                                        Main.connectionMode = AppState.getSetting(10);
                                    }
                                    GatewayThread.sessionOpen = false;
                                    GatewayThread.retryCount = 1;

                                    if (AppState.screen == 49)
                                    {
                                        this.ui.showPopup(Resources.getString(259), 52,
                                                          Resources.getString(108), AppState.screen, 1, -1);
                                    }
                                    else if (AppState.screen == 54)
                                    {
                                        this.ui.showPopup("Unable to connect. Your phone may not be setup correctly. Would you like to learn how to correct this?",
                                                          108, Resources.getString(108), AppState.screen, 9, -1);
                                    }
                                    else
                                    {
                                        // Outside the two setup screens the server's own text in
                                        // reply field 2 is shown.
                                        this.ui.showPopup(packets[i].getString((short) 2), AppState.popupAction,
                                                          Resources.getString(108), AppState.screen, 2, -1);
                                    }
                                    break;
                                // No-wait request types: the failure is dropped without a popup
                                // and run() is not woken.
                                case 9:
                                case 10:
                                case 11:
                                case 302:
                                case 704:
                                case 753:
                                    notify = false;
                                    break;
                                // Login-stage failures clear the session key so the next login
                                // sends no field 18, close the connection and session, show the
                                // server text, and return to screen 15.
                                case 200:
                                case 201:
                                case 202:
                                case 419:
                                    this.ui.closeDialogs();
                                    GatewayConnection.sessionKey = null;
                                    if (this.connection != null)
                                    {
                                        this.connection.close();
                                        this.connection = null;
                                        Main.connectionMode = AppState.getSetting(10);
                                    }
                                    this.ui.showPopup(packets[i].getString((short) 2), AppState.popupAction,
                                                      Resources.getString(108), AppState.screen, 2, -1);
                                    GatewayThread.sessionOpen = false;
                                    AppState.screen = 15;
                                    break;
                                // In service mode 1, steps 85 to 88 map to services 2, 4, 6 and 3.
                                // A failure marks that service offline and moves to the next step,
                                // so the sequence reaches step 89 even when every service fails.
                                case 206:
                                    this.ui.showPopup(packets[i].getString((short) 2), AppState.popupAction,
                                                      Resources.getString(108), AppState.screen, 2, -1);

                                    if (this.ui.serviceMode == 1)
                                    {
                                        if (this.ui.serviceStep == 85)
                                        {
                                            AppState.service2Online = false;
                                            this.ui.serviceStep = 86;
                                            this.ui.advanceService();
                                        }
                                        else if (this.ui.serviceStep == 86)
                                        {
                                            AppState.service4Online = false;
                                            this.ui.serviceStep = 87;
                                            this.ui.advanceService();
                                        }
                                        else if (this.ui.serviceStep == 87)
                                        {
                                            this.ui.repaint(Integer.MAX_VALUE);
                                            AppState.service6Online = false;
                                            this.ui.serviceStep = 88;
                                            this.ui.advanceService();
                                        }
                                        else if (this.ui.serviceStep == 88)
                                        {
                                            this.ui.repaint(Integer.MAX_VALUE);
                                            AppState.service3Online = false;
                                            this.ui.serviceStep = 89;
                                            this.ui.advanceService();
                                        }
                                    }

                                    this.ui.resetCursor();
                                    notify = false;
                                    break;
                                // A failed type 300 request ends the application.
                                case 300:
                                    this.midlet.exit();
                                    break;
                                // Failures of 406 and 409 reset the cursor and menu before showing
                                // the server text.
                                case 406:
                                case 409:
                                    this.ui.stopWaiting();
                                    this.ui.resetCursor();
                                    this.ui.rebuildMenu();
                                    this.ui.showPopup(packets[i].getString((short) 2), AppState.popupAction,
                                                      Resources.getString(108), AppState.screen, 2, -1);
                                    break;
                                // These failures show the server text with popup action 99 and do
                                // not wake run().
                                case 417:
                                case 706:
                                case 709:
                                case 710:
                                case 711:
                                case 712:
                                case 751:
                                case 752:
                                    this.ui.showPopup(packets[i].getString((short) 2), 99,
                                                      Resources.getString(108), AppState.screen, 2, -1);
                                    notify = false;
                                    break;
                                // For a failed type 500 the request's field 1 media type decides:
                                // types 1, 4, 5, 6 and 8 post an error line into the chat, while
                                // types 2 and 9 close dialogs and show a popup.
                                case 500:
                                    switch (request.getByte((short) 1).byteValue())
                                    {
                                        case 1:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 8:
                                            // Checked in order: a position in field 5 is used
                                            // first; otherwise a field 3 above 1 uses that count
                                            // and the room as the last argument; otherwise the
                                            // plain error line is posted.
                                            if (request.getInt((short) 5) != null)
                                            {
                                                this.chatManager.addMessage(2, request.getInt((short) 5).intValue(),
                                                                            packets[i].getString((short) 2),
                                                                            request.getByte((short) 1).byteValue(),
                                                                            request.getString((short) 4).toString(),
                                                                            Resources.getString(108), 1, null, null,
                                                                            (short) 1, -1, -1, null);
                                                break;
                                            }
                                            if (request.getByte((short) 3) != null
                                                && request.getByte((short) 3).byteValue() > 1)
                                            {
                                                this.chatManager.addMessage(2, -1, packets[i].getString((short) 2),
                                                                            request.getByte((short) 1).byteValue(), null,
                                                                            Resources.getString(108),
                                                                            request.getByte((short) 3).byteValue(),
                                                                            request.getString((short) 4), null,
                                                                            (short) 1, -1, -1, null);
                                                break;
                                            }
                                            this.chatManager.addMessage(2, -1, packets[i].getString((short) 2),
                                                                        request.getByte((short) 1).byteValue(),
                                                                        request.getString((short) 4).toString(),
                                                                        Resources.getString(108), 1, null, null,
                                                                        (short) 1, -1, -1, null);
                                            break;
                                        case 2:
                                        case 9:
                                            this.ui.closeDialogs();
                                            this.ui.showPopup(packets[i].getString((short) 2), AppState.popupAction,
                                                              Resources.getString(108), AppState.screen, 2, -1);
                                            break;
                                        default:
                                            break;
                                    }
                                    notify = false;
                                    break;
                                // Even on failure, the request's field 2 is copied into the
                                // selected operator.
                                case 600:
                                    AppState.selectedOperator = request.getInt((short) 2);
                                    notify = false;
                                    break;
                                case 601:
                                    AppState.statusMessage = request.getString((short) 2);
                                    notify = false;
                                    break;
                                case 602:
                                    AppState.account.add(new PacketField((short) 3, request.getString((short) 2)));
                                    this.ui.saveAccount();
                                    notify = false;
                                    break;
                                // The error is posted into the chat for the key in field 1;
                                // postNotice returning false means no such chat, and the text goes
                                // to a popup instead.
                                case 703:
                                    this.ui.stopWaiting();
                                    if (!this.chatManager.postNotice(request.getString((short) 1), 5, 2,
                                                                     packets[i].getString((short) 2), 16711680))
                                    {
                                        this.ui.showPopup(packets[i].getString((short) 2), AppState.popupAction,
                                                          Resources.getString(108), AppState.screen, 2, -1);
                                    }
                                    break;
                                // The room list is left with a prompt to refresh by hand.
                                case 713:
                                    notify = false;
                                    this.ui.roomTree.message = "Please click \"Refresh\".";
                                    break;
                                // The request is looked up again by the same id, and the banner
                                // for the category id in its field 1 is removed from the room
                                // tree.
                                case 716:
                                    if ((request = this.findPacket(packets[i].getId())) != null)
                                    {
                                        RoomNode banner = this.ui.roomTree.findBanner(request.getShort((short) 1).shortValue());
                                        this.ui.roomTree.remove(banner);
                                    }
                                    this.ui.showPopup(packets[i].getString((short) 2), AppState.popupAction,
                                                      Resources.getString(108), AppState.screen, 2, -1);
                                    notify = false;
                                    break;
                                // Leaves the current room, then reopens the current chat before
                                // showing the error.
                                case 807:
                                    this.ui.stopWaiting();
                                    AppState.currentRoom = null;
                                    this.ui.resetCursor();
                                    this.ui.rebuildMenu();
                                    this.chatManager.openChat(this.chatManager.currentIndex);
                                    this.ui.showPopup(packets[i].getString((short) 2), AppState.popupAction,
                                                      Resources.getString(108), AppState.screen, 2, -1);
                                    break;
                                // Cuts a 12x12 region at (120, 12) from resource image 129 and
                                // sets it as the avatar for the request's destination.
                                case 913:
                                {
                                    Image image = Image.createImage(Resources.getImage(129), 120, 12, 12, 12, 0);
                                    this.ui.setAvatar(request.getString((short) 1), image);
                                    this.ui.layoutContent();
                                    notify = false;
                                    break;
                                }
                                // Queues the same status code again; run() treats 921 as needing
                                // no reply, so it is not woken.
                                case 921:
                                    this.sendStatus(request.getByte((short) 1).byteValue());
                                    notify = false;
                                    break;
                                // Any other failed request ends the wait indicator, closes dialogs
                                // and shows the server text.
                                default:
                                    this.ui.stopWaiting();
                                    this.ui.closeDialogs();
                                    this.ui.showPopup(packets[i].getString((short) 2), AppState.popupAction,
                                                      Resources.getString(108), AppState.screen, 2, -1);
                                    break;
                            }
                            // Wakes run() only when it may be blocked on this request.
                            if (notify)
                            {
                                this.ready = true;
                                this.notify();
                            }
                            // Removal comes after handling so no later reply with this id can
                            // match the request again.
                            this.removePacket(request.getId());
                            this.ui.repaint(Integer.MAX_VALUE);
                        }
                        else
                        {
                            // A failure reply whose id matches no request in flight is reported as
                            // a lost connection.
                            this.showStatus(true);
                        }
                    }
                    break;
                    // Success reply; same matching scheme as the failure case, with notify again
                    // cleared for request types run() does not wait on.
                    case 1:
                    {
                        // a request succeeded
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            boolean notify = true;

                            switch (request.getType())
                            {
                                // No-wait request types: the success needs no further action here.
                                case 9:
                                case 10:
                                case 11:
                                case 417:
                                case 600:
                                case 601:
                                case 602:
                                case 704:
                                case 706:
                                case 712:
                                case 752:
                                case 753:
                                case 921:
                                    notify = false;
                                    break;
                                // Registration succeeded: the new user name and password from the
                                // request become the stored login, and a popup leads on towards
                                // screen 15.
                                case 103:
                                    this.ui.stopWaiting();
                                    AppState.account.add(new PacketField((short) 1, request.getString((short) 1)));
                                    AppState.account.add(new PacketField((short) 2, request.getString((short) 2)));
                                    this.ui.saveAccount();
                                    this.ui.showPopup(packets[i].getString((short) 1), 12,
                                                      Resources.getString(287), 15, 1, -1);
                                    break;
                                // Marks the account verified and returns to the screen ChatManager
                                // gives for the current chat.
                                case 204:
                                    this.ui.stopWaiting();
                                    AppState.verified = true;
                                    this.ui.showPopup(packets[i].getString((short) 1), 18, Resources.getString(287),
                                                      this.chatManager.getReturnScreen(this.chatManager.currentIndex), 1, -1);
                                    break;
                                // Moves to screen 41 and keeps the request's field 1 as the user
                                // name.
                                case 205:
                                    this.ui.stopWaiting();
                                    AppState.screen = 41;
                                    AppState.username = request.getString((short) 1);
                                    break;
                                // In service mode 1 the same step table as the failure case marks
                                // the service online and advances; outside that mode the current
                                // chat is reopened.
                                case 206:
                                    if (this.ui.serviceMode == 1)
                                    {
                                        if (this.ui.serviceStep == 85)
                                        {
                                            AppState.service2Online = true;
                                            this.ui.serviceStep = 86;
                                            this.ui.advanceService();
                                        }
                                        else if (this.ui.serviceStep == 86)
                                        {
                                            AppState.service4Online = true;
                                            this.ui.serviceStep = 87;
                                            this.ui.advanceService();
                                        }
                                        else if (this.ui.serviceStep == 87)
                                        {
                                            AppState.service6Online = true;
                                            this.ui.serviceStep = 88;
                                            this.ui.advanceService();
                                        }
                                        else if (this.ui.serviceStep == 88)
                                        {
                                            AppState.service3Online = true;
                                            this.ui.serviceStep = 89;
                                            this.ui.advanceService();
                                        }
                                    }
                                    else
                                    {
                                        this.chatManager.openChat(this.chatManager.currentIndex);
                                        this.ui.resetCursor();
                                    }
                                    notify = false;
                                    break;
                                // Marks offline the service whose id is in the request's field 1;
                                // ids 2, 3, 4 and 6 map to the four service flags and any other id
                                // changes nothing.
                                case 302:
                                    switch (request.getByte((short) 1))
                                    {
                                        case 2:
                                            AppState.service2Online = false;
                                            break;
                                        case 3:
                                            AppState.service3Online = false;
                                            break;
                                        case 4:
                                            AppState.service4Online = false;
                                            break;
                                        case 6:
                                            AppState.service6Online = false;
                                            break;
                                        default:
                                            break;
                                    }
                                    notify = false;
                                    break;
                                // The added contact itself comes as a 402 reply; this success only
                                // reopens the current chat.
                                case 405:
                                    this.chatManager.openChat(this.chatManager.currentIndex);
                                    break;
                                // Each deletion removes the entry from memory and from the store;
                                // for 410 the entry is found by the name in request field 2 and
                                // the selected group is saved again.
                                case 406:
                                case 409:
                                case 410:
                                    this.ui.stopWaiting();
                                    if (request.getType() == 406)
                                    {
                                        this.contactManager.remove(this.ui.selectedContact);
                                        ContactManager.deleteContact(this.ui.selectedContact);
                                    }
                                    else if (request.getType() == 409)
                                    {
                                        this.contactManager.remove(this.ui.selectedGroup);
                                        ContactManager.deleteGroup(this.ui.selectedGroup);
                                    }
                                    else if (request.getType() == 410)
                                    {
                                        this.contactManager.removeByName(request.getString((short) 2));
                                        ContactManager.saveGroup(this.ui.selectedGroup);
                                    }
                                    this.ui.resetCursor();
                                    this.ui.rebuildMenu();
                                    this.chatManager.openChat(this.chatManager.currentIndex);
                                    break;
                                // The selected contact is removed, property 54 is set from request
                                // field 2 (or "-1" when absent), then the contact is added back
                                // and saved.
                                case 411:
                                {
                                    this.ui.stopWaiting();
                                    Contact contact = this.ui.selectedContact;
                                    this.contactManager.remove(this.ui.selectedContact);
                                    if (request.getInt((short) 2) != null)
                                    {
                                        contact.setProperty(54, "" + request.getInt((short) 2).intValue());
                                    }
                                    else
                                    {
                                        contact.setProperty(54, "-1");
                                    }
                                    this.contactManager.add(contact, true, false);
                                    ContactManager.saveContact(contact);
                                    this.ui.resetCursor();
                                    break;
                                }
                                // The contact list is current: the UI moves to screen 0, and
                                // setting 10 records the working connection mode the first time
                                // (-1 means not yet set).
                                case 419:
                                    this.ui.stopWaiting();
                                    this.ui.closeDialogs();
                                    this.ui.showScreen(0);
                                    if (AppState.getSetting(10) == -1)
                                    {
                                        AppState.setSetting(10, Main.connectionMode);
                                    }
                                    break;
                                // Type 2 and 9 media get their own popups; other types add a chat
                                // line only when the request's field 6 status is 2 or 5.
                                case 500:
                                    if (request.getByte((short) 1).byteValue() == 2)
                                    {
                                        this.ui.stopWaiting();
                                        this.ui.showPopup(Resources.getString(330), 43, Resources.getString(267),
                                                          AppState.screen, 1, -1);
                                    }
                                    else if (request.getByte((short) 1).byteValue() == 9)
                                    {
                                        this.ui.stopWaiting();
                                        this.ui.showPopup(packets[i].getString((short) 1), 43, "Send Email",
                                                          AppState.screen, 1, -1);
                                    }
                                    else if (request.getShort((short) 6) != null
                                             && (request.getShort((short) 6).shortValue() == 2
                                                 || request.getShort((short) 6).shortValue() == 5))
                                    {
                                        // Falls back to -1 when the request carried no position;
                                        // field 3 is unboxed here without a null check, so it must
                                        // be present for these statuses.
                                        this.chatManager.addMessage(2,
                                                                    request.getInt((short) 5) != null
                                                                                                     ? request.getInt((short) 5).intValue()
                                                                                                     : -1,
                                                                    Resources.getString(220),
                                                                    request.getByte((short) 1).byteValue(),
                                                                    request.getString((short) 4) != null
                                                                                                        ? request.getString((short) 4)
                                                                                                        : null,
                                                                    Resources.getString(139),
                                                                    request.getByte((short) 3).byteValue(),
                                                                    request.getString((short) 4), null,
                                                                    (short) 1, -1, -1, null);
                                    }
                                    notify = false;
                                    break;
                                // A URL in reply field 1 is opened directly; otherwise a request
                                // field 5 of 0 opens the built photos page.
                                case 504:
                                    this.ui.stopWaiting();
                                    if (packets[i].getString((short) 1) != null)
                                    {
                                        this.ui.openUrl(packets[i].getString((short) 1), null, true, true);
                                        break;
                                    }
                                    if (request.getByte((short) 5) != null && request.getByte((short) 5).byteValue() == 0)
                                    {
                                        this.ui.openUrl(Resources.buildUrl("/photos/%s/?v=midlet", null), null, true, true);
                                    }
                                    break;
                                // Marks the room chat of type 5 named in request field 1 as
                                // joined, when such a chat exists.
                                case 703:
                                {
                                    this.ui.stopWaiting();
                                    int chatIndex;
                                    if ((chatIndex = this.chatManager.findChat(request.getString((short) 1), 5)) != -1)
                                    {
                                        this.chatManager.getChat(chatIndex).joined = true;
                                    }
                                    this.ui.resetCursor();
                                    break;
                                }
                                // Shows reply field 1 only when the server sent one.
                                case 709:
                                case 710:
                                    if (packets[i].getString((short) 1) != null)
                                    {
                                        this.ui.showPopup(packets[i].getString((short) 1), 99,
                                                          Resources.getString(287), AppState.screen, 1, -1);
                                    }
                                    notify = false;
                                    break;
                                // With request field 4 equal to 1, the target and group are kept
                                // for the follow-up popup (action 29); any other value shows a
                                // confirmation that leads to screen 10.
                                case 800:
                                    this.ui.stopWaiting();
                                    if (request.getByte((short) 4).byteValue() == 1)
                                    {
                                        AppState.pendingTarget = request.getString((short) 1);
                                        AppState.pendingGroup = request.getString((short) 2);
                                        this.ui.showPopup(packets[i].getString((short) 1), 29,
                                                          Resources.getString(68), AppState.screen, 3, -1);
                                        break;
                                    }
                                    this.ui.showPopup(packets[i].getString((short) 1), 16,
                                                      Resources.getString(287), 10, 1, -1);
                                    break;
                                // Shows reply field 1 with the same popup action used for media
                                // confirmations.
                                case 805:
                                    this.ui.stopWaiting();
                                    this.ui.showPopup(packets[i].getString((short) 1), 43,
                                                      Resources.getString(139), AppState.screen, 1, -1);
                                    break;
                                // Resets the cursor and menu and reopens the current chat.
                                case 807:
                                    this.ui.stopWaiting();
                                    this.ui.resetCursor();
                                    this.ui.rebuildMenu();
                                    this.chatManager.openChat(this.chatManager.currentIndex);
                                    break;
                                // Reopens the current chat, then shows the server's confirmation.
                                case 900:
                                    this.ui.stopWaiting();
                                    this.chatManager.openChat(this.chatManager.currentIndex);
                                    this.ui.showPopup(packets[i].getString((short) 1), 16,
                                                      Resources.getString(287), AppState.screen, 1, -1);
                                    break;
                                // Moves to screen 15.
                                case 904:
                                    this.ui.stopWaiting();
                                    AppState.screen = 15;
                                    break;
                                // The request is the servicePacket reused by sendMode. Field 1
                                // equal to 1 ends the wait indicator. In service mode 3 the
                                // service of the current step loses its registration and the mode
                                // becomes 4.
                                case 907:
                                {
                                    if (request.getByte((short) 1).byteValue() == 1)
                                    {
                                        this.ui.stopWaiting();
                                    }
                                    if (this.ui.serviceMode == 3)
                                    {
                                        if (this.ui.serviceStep == 85)
                                        {
                                            AppState.service2Registered = false;
                                        }
                                        if (this.ui.serviceStep == 86)
                                        {
                                            AppState.service4Registered = false;
                                        }
                                        if (this.ui.serviceStep == 87)
                                        {
                                            AppState.service6Registered = false;
                                        }
                                        if (this.ui.serviceStep == 88)
                                        {
                                            AppState.service3Registered = false;
                                        }
                                        this.ui.serviceMode = 4;
                                        this.ui.rebuildMenu();
                                        this.ui.resetCursor();
                                        break;
                                    }
                                    // Non-empty fields 15, 18, 24 and 21 of the request mark
                                    // services 2, 4, 6 and 3 as registered; when the current step
                                    // is that service's step, its setting (4, 5, 3 or 7) is set to
                                    // 1.
                                    if (request.getString((short) 15) != null && !request.getString((short) 15).equals(""))
                                    {
                                        AppState.service2Registered = true;
                                        if (this.ui.serviceStep == 85)
                                        {
                                            AppState.setSetting(4, 1);
                                        }
                                    }
                                    if (request.getString((short) 18) != null && !request.getString((short) 18).equals(""))
                                    {
                                        AppState.service4Registered = true;
                                        if (this.ui.serviceStep == 86)
                                        {
                                            AppState.setSetting(5, 1);
                                        }
                                    }
                                    if (request.getString((short) 24) != null && !request.getString((short) 24).equals(""))
                                    {
                                        AppState.service6Registered = true;
                                        if (this.ui.serviceStep == 87)
                                        {
                                            AppState.setSetting(3, 1);
                                        }
                                    }
                                    if (request.getString((short) 21) != null && !request.getString((short) 21).equals(""))
                                    {
                                        AppState.service3Registered = true;
                                        if (this.ui.serviceStep == 88)
                                        {
                                            AppState.setSetting(7, 1);
                                        }
                                    }
                                    // Mode 0 goes straight to screen 3; any other mode becomes
                                    // mode 4 and rebuilds the service list.
                                    if (this.ui.serviceMode == 0)
                                    {
                                        this.ui.showScreen(3);
                                        break;
                                    }
                                    this.ui.serviceMode = 4;
                                    this.chatManager.openChat(this.chatManager.currentIndex);
                                    this.ui.createServiceList();
                                    break;
                                }
                                default:
                                    this.ui.stopWaiting();
                                    break;
                            }
                            // Wakes run() only for request types it waits on, then drops the
                            // request and repaints.
                            if (notify)
                            {
                                this.ready = true;
                                this.notify();
                            }
                            this.removePacket(request.getId());
                            this.ui.repaint(Integer.MAX_VALUE);
                        }
                    }
                    break;
                    // Type 3 reply to a connection probe. On setup screens 54, 49 and 13 the
                    // working mode and address are saved as defaults, the next screen is 15 with
                    // an account or 43 without, and the probe connection is closed so later
                    // requests reconnect with the saved settings.
                    case 3:
                    {
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            if (AppState.screen == 54 || AppState.screen == 49 || AppState.screen == 13)
                            {
                                this.ui.stopWaiting();
                                this.ui.resetCursor();
                                AppState.setSetting(10, Main.connectionMode);
                                if (Main.connectionMode == Main.httpMode)
                                {
                                    AppState.setGatewaySetting(1, gatewayUrl.substring(7, gatewayUrl.length() - 1));
                                }
                                else
                                {
                                    AppState.setGatewaySetting(1, gatewayHost);
                                    AppState.setGatewaySetting(2, gatewayPort);
                                }

                                if (AppState.hasAccount)
                                {
                                    AppState.screen = 15;
                                }
                                else
                                {
                                    AppState.screen = 43;
                                }

                                this.connection.close();
                                this.connection = null;
                                this.ui.repaint(Integer.MAX_VALUE);
                                this.ready = true;
                                this.notify();
                            }
                            // The probe request is removed whatever screen is showing, but run()
                            // is woken only on the setup screens.
                            this.removePacket(packets[i].getId());
                        }
                    }
                    break;
                    case 5:
                    {
                        // Pushed notice: a ServerEvent of kind 2 is built from fields 1 to 4 and
                        // queued on AppState.events for the UI to show; fields 1 and 3 must be
                        // present.
                        ServerEvent event = new ServerEvent((byte) 2,
                                                            packets[i].getByte((short) 1).byteValue(),
                                                            packets[i].getString((short) 2),
                                                            packets[i].getByte((short) 3).byteValue(),
                                                            packets[i].getString((short) 4));
                        AppState.events.addElement(event);
                        this.ui.repaint(Integer.MAX_VALUE);
                    }
                    break;
                    // Reply carrying a form: the request's field 1 picks the screen, 4 for screen
                    // 18 and 5 for screen 36, and any other value only ends the wait.
                    case 6:
                    {
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            this.ui.resetCursor();
                            this.ui.stopWaiting();
                            if (request.getInt((short) 1).intValue() == 4)
                            {
                                this.ui.pendingScreen = new Screen(Resources.getString(173), 18,
                                                                   packets[i].getString((short) 1), null);
                                AppState.screen = 18;
                            }
                            else if (request.getInt((short) 1).intValue() == 5)
                            {
                                this.ui.pendingScreen = new Screen(Resources.getString(236), 36,
                                                                   packets[i].getString((short) 1), null);
                                AppState.screen = 36;
                            }
                            this.removePacket(packets[i].getId());
                            this.ready = true;
                            this.notify();
                            this.ui.repaint(Integer.MAX_VALUE);
                        }
                    }
                    break;
                    case 8:
                    {
                        // Pushed event of kind 1; a missing field 5 becomes 0, and the reply id is
                        // kept with the event.
                        ServerEvent event = new ServerEvent((byte) 1,
                                                            packets[i].getByte((short) 1).byteValue(),
                                                            packets[i].getString((short) 2),
                                                            packets[i].getString((short) 3),
                                                            packets[i].getString((short) 4),
                                                            packets[i].getInt((short) 5) != null
                                                                                                 ? packets[i].getInt((short) 5).intValue()
                                                                                                 : 0,
                                                            packets[i].getId());
                        AppState.events.addElement(event);
                        this.ui.repaint(Integer.MAX_VALUE);
                    }
                    break;
                    // Server writes a local value: selector 1 parses fields 2 and 3 as the numeric
                    // setting index and value, and selector 2 stores them as a named property.
                    case 11:
                    {
                        if (packets[i].getByte((short) 1).byteValue() == 1)
                        {
                            AppState.setSetting(Integer.parseInt(packets[i].getString((short) 2)),
                                                Integer.parseInt(packets[i].getString((short) 3)));
                        }
                        else if (packets[i].getByte((short) 1).byteValue() == 2)
                        {
                            AppState.property(packets[i].getString((short) 2),
                                              packets[i].getString((short) 3));
                        }
                    }
                    break;
                    // Server reads a local value and gets it back through sendNotice with the same
                    // selector and key; for key "17" with setting 17 equal to 1, the notice is (1,
                    // "17", "1").
                    case 12:
                    {
                        if (packets[i].getByte((short) 1).byteValue() == 1)
                        {
                            this.sendNotice(packets[i].getByte((short) 1).byteValue(),
                                            packets[i].getString((short) 2),
                                            "" + AppState.getSetting(Integer.parseInt(packets[i].getString((short) 2))));
                        }
                        else if (packets[i].getByte((short) 1).byteValue() == 2)
                        {
                            this.sendNotice(packets[i].getByte((short) 1).byteValue(),
                                            packets[i].getString((short) 2),
                                            AppState.property(packets[i].getString((short) 2), null));
                        }
                    }
                    break;
                    // A non-empty field 1 keeps the whole reply as the identity list; contacts get
                    // the identity, and the type 1 chat is selected.
                    case 14:
                    {
                        if (packets[i].getString((short) 1) != null)
                        {
                            AppState.identityList = packets[i];
                        }
                        else
                        {
                            AppState.identityList = null;
                        }

                        this.contactManager.setIdentity(packets[i].getString((short) 1),
                                                        packets[i].getString((short) 2));

                        this.chatManager.selectChat(this.chatManager.findChatByType(1), true);
                        this.ui.repaint(Integer.MAX_VALUE);
                    }
                    break;
                    // Keeps the reply as Screen.currentPacket and shows screen 30; a later 104
                    // reply adds to this same packet.
                    case 102:
                    {
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            this.ui.stopWaiting();
                            AppState.screen = 30;
                            Screen.currentPacket = packets[i];
                            this.ready = true;
                            this.notify();
                            this.removePacket(request.getId());
                            this.ui.repaint(Integer.MAX_VALUE);
                        }
                    }
                    break;
                    // Appends fields 2 and 3 to the packet saved by the 102 reply, so a 102 must
                    // have arrived first, then refreshes the form and shows field 1.
                    case 104:
                    {
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            this.ui.stopWaiting();
                            Screen.currentPacket.add(new PacketField((short) 2, packets[i].getString((short) 2)));
                            Screen.currentPacket.add(new PacketField((short) 3, packets[i].getBytes((short) 3)));

                            this.ui.form.refresh();
                            this.ui.showPopup(packets[i].getString((short) 1), AppState.popupAction,
                                              Resources.getString(108), AppState.screen, 2, -1);

                            this.ready = true;
                            this.notify();
                            this.removePacket(request.getId());
                            this.ui.repaint(Integer.MAX_VALUE);
                        }
                    }
                    break;
                    // Second step of login. The working mode and address are saved as defaults,
                    // field 2 becomes the session key sent in later logins, and sendHashed answers
                    // with the password combined with field 1.
                    case 201:
                    {
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            AppState.setSetting(10, Main.connectionMode);

                            if (Main.connectionMode == Main.httpMode)
                            {
                                AppState.setGatewaySetting(1, gatewayUrl.substring(7, gatewayUrl.length() - 1));
                            }
                            else
                            {
                                AppState.setGatewaySetting(1, gatewayHost);
                                AppState.setGatewaySetting(2, gatewayPort);
                            }

                            GatewayConnection.sessionKey = packets[i].getString((short) 2);

                            this.ui.statusBar.setText(Resources.getString(168));
                            this.sendHashed(AppState.account.getString((short) 2), packets[i].getString((short) 1));

                            this.ready = true;
                            this.notify();
                            this.removePacket(request.getId());
                            this.ui.repaint(16);
                        }
                    }
                    break;
                    // Login accepted. The session opens, and anything still queued from before the
                    // login is discarded. Then profile data is loaded (unless reconnecting),
                    // service states are set, and the contact-list fetch is queued.
                    case 203:
                    {
                        // login accepted
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            GatewayThread.sessionOpen = true;
                            this.pendingQueue.removeAllElements();

                            AppState.selectedOperator = AppState.defaultOperator;

                            this.stopped = false;
                            this.paused = false;

                            // A reconnect keeps the user's profile, categories, promo and skin as
                            // they are; only a fresh login reloads them.
                            if (!this.ui.reconnecting)
                            {
                                AppState.username = packets[i].getString((short) 1);
                                AppState.verified = packets[i].getByte((short) 2).byteValue() != 0;
                                AppState.statusExtra = packets[i].getString((short) 28);
                                AppState.upgraded = packets[i].getByte((short) 27).byteValue() == 2
                                                    || packets[i].getByte((short) 27).byteValue() == 3;

                                AppState.notice = packets[i].getString((short) 13);
                                if (AppState.notice != null)
                                {
                                    AppState.unreadCount = packets[i].getInt((short) 14);
                                }

                                if (packets[i].getByte((short) 18) != null)
                                {
                                    AppState.muted = packets[i].getByte((short) 18).byteValue() == 1;
                                }

                                // The category lists are emptied here and filled again by the type
                                // 911 replies that follow.
                                AppState.category3.removeAllElements();
                                AppState.category4.removeAllElements();
                                AppState.category5.removeAllElements();
                                AppState.category6.removeAllElements();
                                AppState.category8.removeAllElements();
                                AppState.category2.removeAllElements();
                                AppState.category7.removeAllElements();
                                AppState.category1.removeAllElements();
                                AppState.category11.removeAllElements();
                                AppState.category10.removeAllElements();
                                AppState.category9.removeAllElements();

                                // Field 4 decides how field 3 is used: promo type 1 makes it a
                                // link, and any other value makes it text.
                                if (packets[i].getString((short) 3) != null)
                                {
                                    AppState.promoType = packets[i].getByte((short) 4);
                                    if (AppState.promoType == 1)
                                    {
                                        AppState.promoLink = packets[i].getString((short) 3);
                                    }
                                    else
                                    {
                                        AppState.promoText = packets[i].getString((short) 3);
                                    }
                                }
                                AppState.account.add(new PacketField((short) 9, packets[i].getString((short) 23)));
                                this.ui.saveAccount();

                                // keep the scheme and host, up to the first slash after "http://"
                                AppState.serverBase = packets[i].getString((short) 26)
                                    .substring(0, packets[i].getString((short) 26).indexOf("/", 7) + 1);

                                if (packets[i].getInt((short) 24) != null)
                                {
                                    AppState.serverOption = packets[i].getInt((short) 24);
                                }

                                // The skin is reloaded only when the server's skin id differs from
                                // the current one, and the new id is saved as setting 12.
                                if (packets[i].getInt((short) 16) != null
                                    && AppState.skinId != packets[i].getInt((short) 16).intValue())
                                {
                                    AppState.skinId = packets[i].getInt((short) 16);
                                    AppState.setSetting(12, AppState.skinId);

                                    AppState.skin.reload();
                                    this.ui.reloadSkin();
                                }
                            }
                            // Each service byte means: 0 not registered, 2 registered and online,
                            // any other value registered but offline.
                            AppState.service2Registered = packets[i].getByte((short) 6).byteValue() != 0;
                            AppState.service2Online = packets[i].getByte((short) 6).byteValue() == 2;

                            AppState.service6Registered = packets[i].getByte((short) 17).byteValue() != 0;
                            AppState.service6Online = packets[i].getByte((short) 17).byteValue() == 2;

                            AppState.service4Registered = packets[i].getByte((short) 8).byteValue() != 0;
                            AppState.service4Online = packets[i].getByte((short) 8).byteValue() == 2;

                            AppState.service3Registered = packets[i].getByte((short) 7).byteValue() != 0;
                            AppState.service3Online = packets[i].getByte((short) 7).byteValue() == 2;

                            // Remembered registrations are written to settings 4, 5, 7 and 3.
                            if (AppState.rememberServices)
                            {
                                AppState.setSetting(4, AppState.service2Registered ? 1 : 0);
                                AppState.setSetting(5, AppState.service4Registered ? 1 : 0);
                                AppState.setSetting(7, AppState.service3Registered ? 1 : 0);
                                AppState.setSetting(3, AppState.service6Registered ? 1 : 0);
                            }

                            // No cached version gives -1 and no cached timestamp gives the current
                            // time. Equal versions send the timestamp (419) for an update;
                            // otherwise the contacts are cleared (kept when the cached version is
                            // 0), the store is deleted and the whole list is requested (400).
                            int cachedVersion = AppState.getListInfo(1) == null
                                                                                ? -1
                                                                                : Integer.parseInt(AppState.getListInfo(1));

                            long cachedTimeStamp = AppState.getListInfo(2) == null
                                                                                   ? new Date().getTime()
                                                                                   : Long.parseLong(AppState.getListInfo(2));

                            // check for contact list version mismatch
                            if (packets[i].getInt((short) 20).intValue() == cachedVersion)
                            {
                                this.ui.statusBar.setText(Resources.getString(226));
                                this.sendTimestamp(cachedTimeStamp);
                            }
                            else
                            {
                                if (cachedVersion != 0)
                                {
                                    this.contactManager.clearContacts();
                                }
                                ContactManager.deleteStore();
                                this.ui.statusBar.setText(Resources.getString(94));
                                this.sendEmpty((short) 400);
                            }
                            // After a reconnect, chats are refreshed and a system line warns that
                            // messages may have been missed.
                            if (this.ui.reconnecting)
                            {
                                this.chatManager.refresh();

                                this.chatManager
                                    .postSystemMessage("Reconnected. Some chat may have been missed whilst offline.", 3, 16711680);
                            }
                            this.ready = true;
                            this.notify();
                            this.removePacket(packets[i].getId());
                            this.ui.repaint(Integer.MAX_VALUE);
                        }
                    }
                    break;
                    case 207:
                    {
                        // Field 2 equal to 1 only marks the service in field 1 online.
                        if (packets[i].getByte((short) 2).byteValue() == 1)
                        {
                            if (packets[i].getByte((short) 1).byteValue() == 2)
                            {
                                AppState.service2Online = true;
                            }
                            else if (packets[i].getByte((short) 1).byteValue() == 4)
                            {
                                AppState.service4Online = true;
                            }
                            else if (packets[i].getByte((short) 1).byteValue() == 6)
                            {
                                AppState.service6Online = true;
                            }
                            else if (packets[i].getByte((short) 1).byteValue() == 3)
                            {
                                AppState.service3Online = true;
                            }
                            break;
                        }

                        // Otherwise the service in field 1 went offline: its message is shown and
                        // its contacts cleared, with ids 2, 4, 6 and 3 mapping to contact service
                        // numbers 1, 2, 4 and 3.
                        if (packets[i].getByte((short) 1).byteValue() == 2)
                        {
                            this.ui.showPopup(packets[i].getString((short) 3).toString(), AppState.popupAction,
                                              Resources.getString(192), AppState.screen, 2, -1);
                            this.contactManager.clearService(1);
                            AppState.service2Online = false;
                        }
                        else if (packets[i].getByte((short) 1).byteValue() == 4)
                        {
                            this.ui.showPopup(packets[i].getString((short) 3).toString(), AppState.popupAction,
                                              Resources.getString(320), AppState.screen, 2, -1);
                            this.contactManager.clearService(2);
                            AppState.service4Online = false;
                        }
                        else if (packets[i].getByte((short) 1).byteValue() == 6)
                        {
                            this.ui.showPopup(packets[i].getString((short) 3).toString(), AppState.popupAction,
                                              Resources.getString(131), AppState.screen, 2, -1);
                            this.contactManager.clearService(4);
                            AppState.service6Online = false;
                        }
                        else if (packets[i].getByte((short) 1).byteValue() == 3)
                        {
                            this.ui.showPopup(packets[i].getString((short) 3).toString(), AppState.popupAction,
                                              Resources.getString(16), AppState.screen, 2, -1);
                            this.contactManager.clearService(3);
                            AppState.service3Online = false;
                        }
                        this.ui.repaint(Integer.MAX_VALUE);
                    }
                    break;
                    // Server-side error text: handleError resets the session, then run() is woken
                    // so it stops waiting.
                    case 301:
                    {
                        this.handleError(packets[i].getString((short) 1));
                        this.ready = true;
                        this.notify();
                    }
                    break;
                    case 401:
                    {
                        // Group record: name from field 2 and id from field 1.
                        Contact c = new Contact(packets[i].getString((short) 2),
                                                packets[i].getInt((short) 1).intValue(), false, 0);

                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            // A group returned for a 408 request is added; on screens 57 and 52
                            // the open form's group choice is rebuilt, and elsewhere screen 10 is
                            // shown.
                            if (request.getType() == 408)
                            {
                                if (AppState.screen == 57 || AppState.screen == 52)
                                {
                                    this.contactManager.add(c, true, false);

                                    // refresh the group choice on the open form
                                    for (int j = this.ui.form.getItemCount(); j > 0; j--)
                                    {
                                        // Scans the form from its last item back to the first item
                                        // of type 12 and replaces its choices: index 0 is the
                                        // default entry, 1 the "create" command, and groups start
                                        // at 2. With three groups where the new one is second, the
                                        // new group is at index 3 and becomes selected.
                                        if (this.ui.form.getItemType(j - 1) == 12)
                                        {
                                            int defIndex = 0;
                                            Vector groups = this.contactManager.getGroups();
                                            ChoiceItem[] content = new ChoiceItem[groups.size() + 2];
                                            content[0] = new ChoiceItem(Resources.getString(207), Resources.getString(207));
                                            ChoiceItem createItem = new ChoiceItem("Create Friend Group", "Create Friend Group");
                                            createItem.isCommand = true;
                                            content[1] = createItem;

                                            if (groups.size() > 0)
                                            {
                                                for (int k = 0; k < groups.size(); k++)
                                                {
                                                    Contact group = (Contact) groups.elementAt(k);
                                                    content[k + 2] = new ChoiceItem(group.groupName,
                                                                                    String.valueOf(group.id));
                                                    if (group.groupName.equals(c.groupName))
                                                    {
                                                        defIndex = k + 2;
                                                    }
                                                }
                                            }

                                            ChoiceField field = (ChoiceField) this.ui.form.items.elementAt(j - 1);
                                            field.selectedIndex = defIndex;
                                            field.choices = content;
                                            this.ui.repaint(Integer.MAX_VALUE);
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    AppState.screen = 10;
                                    this.contactManager.add(c, true, false);
                                }
                                this.ui.stopWaiting();
                                this.ready = true;
                                this.notify();
                                this.removePacket(request.getId());
                            }
                            else
                            {
                                // Groups answering other requests are added only when their id is
                                // not known yet; during a full-list fetch (400) they are not saved
                                // one by one.
                                if (this.contactManager.findGroup(c.id) == -1)
                                {
                                    this.contactManager.add(c, false, false);
                                }
                                if (request.type == 400)
                                {
                                    this.ui.repaint(Integer.MAX_VALUE);
                                    break;
                                }
                            }
                            this.ui.repaint(Integer.MAX_VALUE);
                            ContactManager.saveGroup(c);
                            break;
                        }
                        // An unrequested group push is added, and the contact view is repainted
                        // when it is showing.
                        this.contactManager.add(c, true, false);
                        if (this.chatManager.getChatType(this.chatManager.currentIndex) == 1)
                        {
                            this.ui.repaint(2);
                        }
                    }
                    break;
                    case 402:
                    {
                        // Contact record. The icon starts from the address slot chosen below: a
                        // slot with a known status (not 99) wins over one with status 99, slots
                        // are tried in order 1 to 5, and a nickname-only contact gets icon 7. Slot
                        // base icons are 8, 12, 20, 16 and 24.
                        int icon = 8;
                        Contact e = new Contact(null, 99, -1, 0);
                        // Each address field pair maps to property pairs (12/13 to 57/58, 14/15 to
                        // 59/60, 18/19 to 75/76, 22/23 to 79/80, 16/17 to 77/78); a missing status
                        // byte is stored as 99.
                        e.setProperty(53, "" + packets[i].getInt((short) 1));

                        if (packets[i].getInt((short) 2) != null)
                        {
                            e.setProperty(54, "" + packets[i].getInt((short) 2));
                        }

                        if (packets[i].getString((short) 3) != null)
                        {
                            e.setProperty(4, packets[i].getString((short) 3));
                        }

                        if (packets[i].getString((short) 8) != null)
                        {
                            e.setProperty(1, packets[i].getString((short) 8));
                        }

                        if (packets[i].getString((short) 12) != null)
                        {
                            e.setProperty(57, packets[i].getString((short) 12));
                            e.setProperty(58, "" + packets[i].getByte((short) 13).byteValue());
                        }

                        if (packets[i].getString((short) 14) != null)
                        {
                            e.setProperty(59, packets[i].getString((short) 14));
                            e.setProperty(60, "" + (packets[i].getByte((short) 15) != null
                                                                                           ? packets[i].getByte((short) 15).byteValue()
                                                                                           : 99));
                        }

                        if (packets[i].getString((short) 18) != null)
                        {
                            e.setProperty(75, packets[i].getString((short) 18));
                            e.setProperty(76, "" + (packets[i].getByte((short) 19) != null
                                                                                           ? packets[i].getByte((short) 19).byteValue()
                                                                                           : 99));
                        }

                        if (packets[i].getString((short) 22) != null)
                        {
                            e.setProperty(79, packets[i].getString((short) 22));
                            e.setProperty(80, "" + (packets[i].getByte((short) 23) != null
                                                                                           ? packets[i].getByte((short) 23).byteValue()
                                                                                           : 99));
                        }

                        if (packets[i].getString((short) 16) != null)
                        {
                            e.setProperty(77, packets[i].getString((short) 16));
                            e.setProperty(78, "" + (packets[i].getByte((short) 17) != null
                                                                                           ? packets[i].getByte((short) 17).byteValue()
                                                                                           : 99));
                        }

                        // pick the icon from the first address, preferring one with a known status
                        if (e.address1 != null && e.status1 != 99)
                        {
                            e.setProperty(69, "" + e.status1);
                            icon = 8;
                        }
                        else if (e.address2 != null && e.status2 != 99)
                        {
                            e.setProperty(69, "" + e.status2);
                            icon = 12;
                        }
                        else if (e.address3 != null && e.status3 != 99)
                        {
                            e.setProperty(69, "" + e.status3);
                            icon = 20;
                        }
                        else if (e.address4 != null && e.status4 != 99)
                        {
                            e.setProperty(69, "" + e.status4);
                            icon = 16;
                        }
                        else if (e.address5 != null && e.status5 != 99)
                        {
                            e.setProperty(69, "" + e.status5);
                            icon = 24;
                        }
                        else if (e.address1 != null)
                        {
                            e.setProperty(69, "" + e.status1);
                            icon = 8;
                        }
                        else if (e.address2 != null)
                        {
                            e.setProperty(69, "" + e.status2);
                            icon = 12;
                        }
                        else if (e.address3 != null)
                        {
                            e.setProperty(69, "" + e.status3);
                            icon = 20;
                        }
                        else if (e.address4 != null)
                        {
                            e.setProperty(69, "" + e.status4);
                            icon = 16;
                        }
                        else if (e.address5 != null)
                        {
                            e.setProperty(69, "" + e.status5);
                            icon = 24;
                        }
                        else if (e.nickname != null)
                        {
                            icon = 7;
                        }

                        // Presence shifts the icon: 4 adds 1, 3 adds 2, and 99 adds 3. A contact
                        // with only slot 2 filled and presence 3 gets 12 + 2 = 14.
                        if (icon != 7)
                        {
                            if (e.presence == 4)
                            {
                                icon++;
                            }
                            else if (e.presence == 3)
                            {
                                icon += 2;
                            }
                            else if (e.presence == 99)
                            {
                                icon += 3;
                            }
                        }
                        e.setProperty(91, "" + icon);

                        if (packets[i].getString((short) 27) != null)
                        {
                            e.setProperty(2, packets[i].getString((short) 27));
                        }

                        if (packets[i].getString((short) 28) != null)
                        {
                            e.setProperty(90, packets[i].getString((short) 28));
                        }

                        Packet request;

                        // A record answering an add (405) or update (407) drives the UI: for
                        // updates the selected contact is removed first; then either the contact
                        // chat is refreshed on screen 6 or the current chat is reopened.
                        if ((request = this.findPacket(packets[i].getId())) != null
                            && (request.getType() == 405 || request.getType() == 407))
                        {
                            this.ui.stopWaiting();

                            if (request.getType() == 407)
                            {
                                this.contactManager.remove(this.ui.selectedContact);
                            }
                            this.contactManager.add(e, true, false);

                            if (this.chatManager.getChatType(this.chatManager.currentIndex) == 3)
                            {
                                AppState.screen = 6;
                                if (this.chatManager.getChat(this.chatManager.currentIndex).getName() != null
                                    && this.chatManager.getChat(this.chatManager.currentIndex).getName().equals(e.address1))
                                {
                                    this.chatManager.getChat(this.chatManager.currentIndex).contact = e;
                                }
                            }
                            else
                            {
                                this.chatManager.openChat(this.chatManager.currentIndex);
                            }

                            // A contact is saved only when it has a non-empty first address or
                            // nickname.
                            if (e.address1 != null && !e.address1.equals("")
                                || e.nickname != null && !e.nickname.equals(""))
                            {
                                ContactManager.saveContact(e);
                            }

                            this.ready = true;
                            this.notify();
                            this.removePacket(request.getId());
                            this.ui.repaint(Integer.MAX_VALUE);
                            break;
                        }

                        // Unrequested or list records replace any entry with the same id; during a
                        // full-list fetch (400) nothing is saved here.
                        int dataIndex;
                        if ((dataIndex = this.contactManager.findContact(packets[i].getInt((short) 1).intValue())) != -1)
                        {
                            this.contactManager.remove(this.contactManager.getContact(dataIndex));
                        }
                        this.contactManager.add(e, false, false);

                        if (request != null && request.type == 400)
                        {
                            break;
                        }

                        if (e.address1 != null && !e.address1.equals("")
                            || e.nickname != null && !e.nickname.equals(""))
                        {
                            ContactManager.saveContact(e);
                        }
                        this.ui.repaint(2);
                    }
                    break;
                    // End of a list fetch. The version and timestamp kept from the 420 reply are
                    // saved when a store exists, then the main screen is shown and the connection
                    // mode is recorded if unset.
                    case 403:
                    {
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            this.ui.statusBar.setText(Resources.getString(226));
                            this.ui.repaint(Integer.MAX_VALUE);
                            if (ContactManager.isStored())
                            {
                                AppState.setListVersion(pendingPacket.getInt((short) 1).intValue(),
                                                        pendingPacket.getLong((short) 2).longValue());
                            }
                            this.ui.closeDialogs();
                            this.ui.showScreen(0);
                            if (AppState.getSetting(10) == -1)
                            {
                                AppState.setSetting(10, Main.connectionMode);
                            }
                            this.removePacket(request.getId());
                            this.ready = true;
                            this.notify();
                            this.ui.repaint(Integer.MAX_VALUE);
                        }
                    }
                    break;
                    case 404:
                    {
                        // Absent presence bytes are passed as -1; note that field 5 is passed
                        // before field 4.
                        this.contactManager.updatePresence(packets[i].getInt((short) 1).intValue(),
                                                           packets[i].getByte((short) 2) != null
                                                                                                 ? packets[i].getByte((short) 2).byteValue()
                                                                                                 : -1,
                                                           packets[i].getByte((short) 3) != null
                                                                                                 ? packets[i].getByte((short) 3).byteValue()
                                                                                                 : -1,
                                                           packets[i].getByte((short) 5) != null
                                                                                                 ? packets[i].getByte((short) 5).byteValue()
                                                                                                 : -1,
                                                           packets[i].getByte((short) 4) != null
                                                                                                 ? packets[i].getByte((short) 4).byteValue()
                                                                                                 : -1,
                                                           packets[i].getByte((short) 7) != null
                                                                                                 ? packets[i].getByte((short) 7).byteValue()
                                                                                                 : -1);
                        this.ui.repaint(Integer.MAX_VALUE);
                    }
                    break;
                    // A contact removed by the server: its chat is closed first, then the contact
                    // is removed from memory and store.
                    case 406:
                    {
                        synchronized (this)
                        {
                            int index = this.contactManager.findContact(packets[i].getInt((short) 1).intValue());

                            if (index != -1)
                            {
                                Contact e = this.contactManager.getContact(index);

                                if (e.address1 != null)
                                {
                                    int ci = this.chatManager.findChat(e.address1);
                                    if (ci != -1)
                                    {
                                        this.chatManager.closeChat(ci);
                                    }
                                }
                                this.contactManager.remove(e);
                                ContactManager.deleteContact(e);
                            }
                        }
                        this.ui.repaint(Integer.MAX_VALUE);
                    }
                    break;
                    // Version notice: one answering a request is kept for the 403 reply; an
                    // unrequested one updates the stored version directly, but only when one is
                    // already cached.
                    case 420:
                    {
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            pendingPacket = packets[i];
                            break;
                        }
                        if (AppState.getListInfo(1) != null)
                        {
                            AppState.setListVersion(packets[i].getInt((short) 1).intValue(),
                                                    packets[i].getLong((short) 2).longValue());
                        }
                    }
                    break;
                    case 421:
                    {
                        // Missing id becomes -1 and missing text becomes an empty string.
                        this.contactManager.setStatusMessage(packets[i].getInt((short) 1) != null
                                                                                                  ? packets[i].getInt((short) 1).intValue()
                                                                                                  : -1,
                                                             packets[i].getString((short) 2) != null
                                                                                                     ? packets[i].getString((short) 2)
                                                                                                     : "");

                        if (this.chatManager.getChatType(this.chatManager.currentIndex) == 1)
                        {
                            this.ui.repaint(2);
                        }

                        // A timestamp in field 3 updates the stored one while the cached version
                        // stays the same; a cached version must exist for the parse.
                        if (packets[i].getString((short) 3) != null)
                        {
                            AppState.setListVersion(Integer.parseInt(AppState.getListInfo(1)),
                                                    packets[i].getLong((short) 3).longValue());
                        }
                    }
                    break;
                    case 422:
                    {
                        int chatIndex;

                        // New mail is recorded only when a type 2 chat exists and field 4 is
                        // non-empty.
                        if ((chatIndex = this.chatManager.findChatByType(2)) != -1
                            && packets[i].getString((short) 4) != null
                            && !"".equals(packets[i].getString((short) 4)))
                        {
                            this.ui.mailbox.add(packets[i].getInt((short) 1).intValue(),
                                                packets[i].getByte((short) 2).byteValue(),
                                                packets[i].getString((short) 3),
                                                packets[i].getString((short) 4));

                            // Viewing the mail chat repaints it; otherwise the alert fires once
                            // and the chat's alerted flag stops repeat alerts.
                            if (this.chatManager.getChatType(this.chatManager.currentIndex) == 2)
                            {
                                this.ui.repaint(2);
                            }
                            else if (!((Chat) this.chatManager.chats.elementAt(chatIndex)).isAlerted())
                            {
                                ((Chat) this.chatManager.chats.elementAt(chatIndex)).setAlerted(true);
                                this.ui.alertNewMessage();
                            }
                        }
                    }
                    break;
                    case 423:
                    {
                        // Missing id becomes -1 and a missing picture reference becomes an empty
                        // string.
                        this.contactManager.setDisplayPicture(packets[i].getInt((short) 1) != null
                                                                                                   ? packets[i].getInt((short) 1).intValue()
                                                                                                   : -1,
                                                              packets[i].getString((short) 2) != null
                                                                                                      ? packets[i].getString((short) 2)
                                                                                                      : "");

                        if (packets[i].getString((short) 3) != null)
                        {
                            AppState.setListVersion(Integer.parseInt(AppState.getListInfo(1)),
                                                    packets[i].getLong((short) 3).longValue());
                        }

                        if (this.chatManager.getChatType(this.chatManager.currentIndex) == 1)
                        {
                            this.ui.repaint(2);
                        }
                    }
                    break;
                    case 500:
                    {
                        // Incoming message. Kinds other than 2 and 3 pass field 2 as both sender
                        // and room. Kinds 2 and 3 use message type 4 when field 9 is present (1
                        // otherwise), pass no room and include field 4. Missing position and
                        // fields 12 and 13 become -1.
                        if (packets[i].getByte((short) 3).byteValue() != 3
                            && packets[i].getByte((short) 3).byteValue() != 2)
                        {
                            this.chatManager.addMessage(1,
                                                        packets[i].getInt((short) 5) != null
                                                                                             ? packets[i].getInt((short) 5).intValue()
                                                                                             : -1,
                                                        packets[i].getString((short) 8),
                                                        packets[i].getByte((short) 1).byteValue(),
                                                        packets[i].getString((short) 2),
                                                        packets[i].getString((short) 2),
                                                        packets[i].getByte((short) 3).byteValue(), null,
                                                        packets[i].getString((short) 11),
                                                        packets[i].getShort((short) 6).shortValue(),
                                                        packets[i].getInt((short) 12) != null
                                                                                              ? packets[i].getInt((short) 12).intValue()
                                                                                              : -1,
                                                        packets[i].getInt((short) 13) != null
                                                                                              ? packets[i].getInt((short) 13).intValue()
                                                                                              : -1,
                                                        packets[i].getString((short) 14));
                        }
                        else
                        {
                            this.chatManager.addMessage(packets[i].getByte((short) 9) != null ? 4 : 1, -1,
                                                        packets[i].getString((short) 8),
                                                        packets[i].getByte((short) 1).byteValue(), null,
                                                        packets[i].getString((short) 2),
                                                        packets[i].getByte((short) 3).byteValue(),
                                                        packets[i].getString((short) 4),
                                                        packets[i].getString((short) 11),
                                                        packets[i].getShort((short) 6).shortValue(),
                                                        packets[i].getInt((short) 12) != null
                                                                                              ? packets[i].getInt((short) 12).intValue()
                                                                                              : -1,
                                                        packets[i].getInt((short) 13) != null
                                                                                              ? packets[i].getInt((short) 13).intValue()
                                                                                              : -1,
                                                        packets[i].getString((short) 14));
                        }

                        // The chat screen is repainted only when no popup or dialog is showing or
                        // queued.
                        if (this.ui.activePopup == null
                            && this.ui.popupQueue.isEmpty()
                            && this.ui.dialogQueue.isEmpty()
                            && AppState.screen == 6)
                        {
                            this.ui.repaint(3);
                        }
                    }
                    break;
                    case 502:
                    {
                        // Hands the profile reply to the UI as it is.
                        this.ui.showProfile(packets[i]);
                        this.ui.repaint(Integer.MAX_VALUE);
                    }
                    break;
                    case 503:
                    {
                        // Updates the unread count and repaints when screen 10 is showing.
                        AppState.unreadCount = packets[i].getInt((short) 1);
                        if (AppState.screen == 10)
                        {
                            this.ui.repaint(2);
                        }
                    }
                    break;
                    // Profile updates. A new credential in field 2 is stored as account field 3
                    // and the cached credential is dropped.
                    case 603:
                    {
                        if (packets[i].getString((short) 1) != null)
                        {
                            AppState.statusMessage = packets[i].getString((short) 1);
                        }

                        if (packets[i].getString((short) 2) != null)
                        {
                            AppState.cachedCredential = null;
                            AppState.account.add(new PacketField((short) 3, packets[i].getString((short) 2)));
                            this.ui.saveAccount();
                        }

                        if (packets[i].getString((short) 3) != null)
                        {
                            AppState.statusExtra = packets[i].getString((short) 3);
                        }
                        if (this.chatManager.getChatType(this.chatManager.currentIndex) == 1)
                        {
                            this.ui.repaint(2);
                        }
                    }
                    break;
                    case 701:
                    {
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null
                            && this.ui.roomTree.getCount() > 0)
                        {
                            // Room entry for the room tree, labelled "(field 4/field 3)", so 5 and
                            // 20 give "(5/20)"; replies are ignored while the tree is empty.
                            RoomNode addNode = new RoomNode(packets[i].getString((short) 1), 2,
                                                            packets[i].getShort((short) 6), 57,
                                                            "(" + packets[i].getInt((short) 4).intValue() + "/"
                                                                + packets[i].getInt((short) 3).intValue() + ")",
                                                            null);

                            // For a favorite request (711) the room is added only under a
                            // collapsed node and only once; a successful add posts a notice. The
                            // request is removed only here, so other requests can receive many 701
                            // replies.
                            if (request.getType() == 711)
                            {
                                RoomNode existingNode = this.ui.roomTree.findNode(addNode.id);
                                boolean exists = false;
                                if (!existingNode.expanded)
                                {
                                    exists = this.ui.roomTree.addUnique(addNode, false);
                                }

                                if (exists)
                                {
                                    this.chatManager.postNotice(packets[i].getString((short) 1), 5, 3,
                                                                "Chatroom added to your favorites.", 16741120);
                                }
                                this.removePacket(request.getId());
                            }
                            else
                            {
                                this.ui.roomTree.add(addNode, false);
                            }
                            this.ui.repaint(Integer.MAX_VALUE);
                        }
                    }
                    break;
                    case 708:
                    case 755:
                    {
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            // User list reply. Fields 3, 4 and 2 hold owners, moderators and all
                            // names, each name ending with ';'. "a;b;" yields a and b; a last name
                            // without ';' cannot be read by this loop.
                            int ownerStart = 0;
                            Vector owners = new Vector();
                            Vector mods = new Vector();

                            int selectedId = -1;

                            // The id of the item selected in the active list changes the output:
                            // 103 skips names already in the contacts, and 105 labels moderators.
                            if (this.ui.getActiveList() != null)
                            {
                                selectedId = this.ui.getActiveList().getItemId(this.ui.getActiveList().selectedIndex);
                            }

                            UserList list = new UserList(44, Resources.getString(307));

                            // names are separated by ';'
                            if (packets[i].getString((short) 3) != null)
                            {
                                int end;
                                for (; ownerStart < packets[i].getString((short) 3).length(); ownerStart = end + 1)
                                {
                                    end = packets[i].getString((short) 3).indexOf(";", ownerStart);
                                    owners.addElement(packets[i].getString((short) 3).substring(ownerStart, end));
                                }
                            }

                            int modStart = 0;
                            if (packets[i].getString((short) 4) != null)
                            {
                                int end;
                                for (; modStart < packets[i].getString((short) 4).length(); modStart = end + 1)
                                {
                                    end = packets[i].getString((short) 4).indexOf(";", modStart);
                                    mods.addElement(packets[i].getString((short) 4).substring(modStart, end));
                                }
                            }

                            int nameStart = 0;
                            if (packets[i].getString((short) 2) != null)
                            {
                                int end;
                                for (; nameStart < packets[i].getString((short) 2).length(); nameStart = end + 1)
                                {
                                    end = packets[i].getString((short) 2).indexOf(";", nameStart);
                                    String name = packets[i].getString((short) 2).substring(nameStart, end);

                                    if (selectedId != 103 || this.contactManager.findByName(name) == -1)
                                    {
                                        // Each name becomes an item; moderators get a sub-item
                                        // with icon 73 and owners one with icon 72.
                                        list.addItem(74, name, (byte) 1, null, 3, false, null);

                                        for (int j = 0; j < mods.size(); j++)
                                        {
                                            if (name.equals(mods.elementAt(j).toString()))
                                            {
                                                list.addSubItem(list.getCount() - 1, 73, name, (byte) 1,
                                                                selectedId == 105
                                                                         ? "(" + Resources.getString(302) + ")"
                                                                         : null, 2, null, false);
                                                break;
                                            }
                                        }

                                        for (int j = 0; j < owners.size(); j++)
                                        {
                                            if (name.equals(owners.elementAt(j).toString()))
                                            {
                                                list.addSubItem(list.getCount() - 1, 72, name, (byte) 1,
                                                                null, 1, null, false);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            list.complete();

                            // A non-empty list is queued as a dialog; an empty one shows a popup
                            // instead.
                            if (list.getCount() > 0)
                            {
                                this.ui.dialogQueue.addElement(list);
                            }
                            else
                            {
                                this.ui.showPopup(Resources.getString(206), AppState.popupAction,
                                                  Resources.getString(108), AppState.screen, 2, -1);
                            }
                            this.ready = true;
                            this.notify();
                            this.removePacket(packets[i].getId());
                            this.ui.stopWaiting();
                            this.ui.repaint(Integer.MAX_VALUE);
                        }
                    }
                    break;
                    case 714:
                    {
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            // Category node: field 4 sets notifyUser, field 5 canAdd and field 3
                            // canInvite; notifyUser also picks icon 5 over 4.
                            boolean notifyUser = packets[i].getByte((short) 4).byteValue() == 1;
                            boolean add = packets[i].getByte((short) 5).byteValue() == 1;
                            boolean invite = packets[i].getByte((short) 3).byteValue() == 1;

                            RoomNode category = new RoomNode(packets[i].getString((short) 2), 1,
                                                             packets[i].getShort((short) 1),
                                                             notifyUser ? 5 : 4, null, null);

                            category.canAdd = add;
                            category.notifyUser = notifyUser;
                            category.canInvite = invite;

                            this.ui.roomTree.add(category, false);

                            // A category that comes out expanded without notifyUser is collapsed,
                            // gets a hidden banner placeholder, and its banner is requested with
                            // 716. The request stays in sentPackets because several 714 replies
                            // can answer it.
                            if (category.expanded && !category.notifyUser)
                            {
                                category.expanded = false;
                                RoomNode bannerEntry = new RoomNode(Resources.getString(226), 3,
                                                                    category.id, 44, null, null);
                                bannerEntry.visible = false;
                                this.ui.roomTree.add(bannerEntry, false);
                                this.sendByteOption(category.id, (byte) 1);
                            }
                            this.ui.repaint(Integer.MAX_VALUE);
                        }
                    }
                    break;
                    case 715:
                    {
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null
                            && this.ui.roomTree.getCount() > 0)
                        {
                            // Adds a search link node with the fixed id 1000 pointing at the built
                            // room-search URL, then drops the request.
                            RoomNode searchLink = new RoomNode(Resources.getString(252), 4, (short) 1000, 51, null,
                                                              Resources.buildUrl("/search/rooms/?v=midlet", null));

                            this.ui.roomTree.add(searchLink, false);
                            this.removePacket(request.getId());
                            this.ui.repaint(Integer.MAX_VALUE);
                        }
                    }
                    break;
                    case 717:
                    {
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null
                            && this.ui.roomTree.getCount() > 0)
                        {
                            // Banner for the category in request field 1: updated and shown when
                            // text arrives, removed when the text is empty, or created when
                            // missing and text arrives.
                            RoomNode category = this.ui.roomTree.findNode(request.getShort((short) 1).shortValue());
                            RoomNode banner = this.ui.roomTree.findBanner(request.getShort((short) 1).shortValue());

                            if (banner != null)
                            {
                                if (packets[i].getString((short) 1) != null)
                                {
                                    banner.label = packets[i].getString((short) 1);
                                    banner.visible = true;
                                }
                                else
                                {
                                    this.ui.roomTree.remove(banner);
                                }
                            }
                            else if (packets[i].getString((short) 1) != null)
                            {
                                RoomNode bannerEntry = new RoomNode(packets[i].getString((short) 1), 3,
                                                                    category.id, 44, null, null);
                                this.ui.roomTree.add(bannerEntry, false);
                            }
                            this.removePacket(request.getId());
                            this.ui.repaint(Integer.MAX_VALUE);
                        }
                    }
                    break;
                    case 750:
                    {
                        Packet request;
                        // A reply to this client's own request updates the room with no second
                        // value and drops the request; an unrequested one passes field 2.
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            this.chatManager.updateRoom(packets[i].getString((short) 1), null);
                            this.removePacket(packets[i].getId());
                        }
                        else
                        {
                            this.chatManager.updateRoom(packets[i].getString((short) 1),
                                                        packets[i].getString((short) 2));
                        }
                        this.ui.repaint(Integer.MAX_VALUE);
                    }
                    break;
                    case 804:
                    {
                        // Invitation: with text in field 2 a popup offers it; otherwise the invite
                        // view opens for the target.
                        AppState.pendingTarget = packets[i].getString((short) 1);
                        if (packets[i].getString((short) 2) != null)
                        {
                            this.ui.showPopup(packets[i].getString((short) 2), 28, Resources.getString(68),
                                              AppState.screen, 3, -1);
                        }
                        else
                        {
                            this.ui.showInvite(AppState.pendingTarget);
                        }
                        this.ui.repaint(Integer.MAX_VALUE);
                    }
                    break;
                    case 806:
                    {
                        // Replaces any queued dialogs with a form on screen 53 and sets the
                        // current room from field 2.
                        this.ui.dialogQueue.removeAllElements();
                        this.ui.form = new Screen(Resources.getString(22), 53,
                                                  packets[i].getString((short) 1), null);
                        AppState.currentRoom = packets[i].getString((short) 2);

                        AppState.screen = 53;
                        this.ui.repaint(Integer.MAX_VALUE);
                    }
                    break;
                    case 906:
                    {
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            this.ui.stopWaiting();

                            // Kept as servicePacket for a later sendMode. Steps 85, 86, 88 and 87
                            // map to services 2, 4, 3 and 6: an unregistered service gets its form
                            // on screen 22, and a registered one gets the service list dialog.
                            this.ui.servicePacket = packets[i];
                            if (this.ui.serviceStep == 85)
                            {
                                if (!AppState.service2Registered)
                                {
                                    this.ui.form = new Screen(Resources.getString(193), 22,
                                                              Resources.getString(192), null);
                                    AppState.screen = 22;
                                    this.ui.resetCursor();
                                }
                                else
                                {
                                    this.ui.dialogQueue.addElement(this.ui.createServiceList());
                                }
                            }
                            else if (this.ui.serviceStep == 86)
                            {
                                if (!AppState.service4Registered)
                                {
                                    this.ui.form = new Screen(Resources.getString(321), 22,
                                                              Resources.getString(320), null);
                                    AppState.screen = 22;
                                    this.ui.resetCursor();
                                }
                                else
                                {
                                    this.ui.dialogQueue.addElement(this.ui.createServiceList());
                                }
                            }
                            else if (this.ui.serviceStep == 88)
                            {
                                if (!AppState.service3Registered)
                                {
                                    this.ui.form = new Screen(Resources.getString(17), 22,
                                                              Resources.getString(16), null);
                                    AppState.screen = 22;
                                    this.ui.resetCursor();
                                }
                                else
                                {
                                    this.ui.dialogQueue.addElement(this.ui.createServiceList());
                                }
                            }
                            else if (this.ui.serviceStep == 87)
                            {
                                if (!AppState.service6Registered)
                                {
                                    this.ui.form = new Screen(Resources.getString(132), 22,
                                                              Resources.getString(131), null);
                                    AppState.screen = 22;
                                    this.ui.resetCursor();
                                }
                                else
                                {
                                    this.ui.dialogQueue.addElement(this.ui.createServiceList());
                                }
                            }

                            this.ready = true;
                            this.notify();

                            this.removePacket(packets[i].getId());
                            this.ui.repaint(Integer.MAX_VALUE);
                        }
                    }
                    break;
                    case 911:
                    {
                        // Category entry: field 1 picks one of the eleven lists emptied by the
                        // last 203 reply; other values drop the entry.
                        ListEntry entry = new ListEntry(-1, packets[i].getString((short) 3).toString(), (byte) 1, null,
                                                      packets[i].getInt((short) 2).intValue(),
                                                      packets[i].getString((short) 4).toString(), false);

                        switch (packets[i].getInt((short) 1))
                        {
                            case 1:
                                AppState.category1.addElement(entry);
                                break;
                            case 2:
                                AppState.category2.addElement(entry);
                                break;
                            case 3:
                                AppState.category3.addElement(entry);
                                break;
                            case 4:
                                AppState.category4.addElement(entry);
                                break;
                            case 5:
                                AppState.category5.addElement(entry);
                                break;
                            case 6:
                                AppState.category6.addElement(entry);
                                break;
                            case 7:
                                AppState.category7.addElement(entry);
                                break;
                            case 8:
                                AppState.category8.addElement(entry);
                                break;
                            case 9:
                                AppState.category9.addElement(entry);
                                break;
                            case 10:
                                AppState.category10.addElement(entry);
                                break;
                            case 11:
                                AppState.category11.addElement(entry);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                    case 914:
                    {
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            // Media type defaults to 1, comes from field 5 when present, and is 0
                            // when no data arrived. Types 2 and 4 alert or play only when request
                            // field 2 is 1.
                            byte mediaType = 1;
                            if (packets[i].getByte((short) 5) != null)
                            {
                                mediaType = packets[i].getByte((short) 5);
                            }
                            if (packets[i].getBytes((short) 4) == null)
                            {
                                mediaType = 0;
                            }
                            this.ui.showMedia(mediaType, packets[i].getString((short) 1), packets[i].getString((short) 2),
                                              packets[i].getString((short) 3), packets[i].getBytes((short) 4));
                            this.ui.layoutContent();
                            if (mediaType == 2 && request.getInt((short) 2).intValue() == 1)
                            {
                                this.ui.alert(500);
                            }
                            else if (mediaType == 4 && request.getInt((short) 2).intValue() == 1)
                            {
                                this.ui.playMedia(packets[i].getBytes((short) 4), null);
                            }
                            this.removePacket(packets[i].getId());
                            // Repaints only on screens 6 and 7 with no popup or dialog showing or
                            // queued.
                            if (this.ui.activePopup == null
                                && this.ui.popupQueue.isEmpty()
                                && this.ui.dialogQueue.isEmpty()
                                && (AppState.screen == 6 || AppState.screen == 7))
                            {
                                this.ui.repaint(2);
                            }
                        }
                    }
                    break;
                    case 915:
                    {
                        // Reloads the skin on server request.
                        this.ui.reloadSkin();
                    }
                    break;
                    case 916:
                    {
                        // Shows a note built from fields 1 and 2.
                        this.ui.showNote(packets[i].getString((short) 1), packets[i].getString((short) 2));
                    }
                    break;
                    case 918:
                    {
                        // Field 2 equal to 1 is passed as the third openUrl argument.
                        this.ui.openUrl(packets[i].getString((short) 1).toString(), null,
                                        packets[i].getByte((short) 2).byteValue() == 1, true);
                    }
                    break;
                    case 920:
                    {
                        // Server command: 1 selects the first message, 2 reloads config, 3 the
                        // skin, 4 the catalog, and 5 refreshes the menu and home.
                        switch (packets[i].getInt((short) 1))
                        {
                            case 1:
                                this.ui.messageList.select(0);
                                break;
                            case 2:
                                AppState.config = AppState.loadConfig(true);
                                this.ui.applyConfig();
                                break;
                            case 3:
                                this.ui.reloadSkin();
                                break;
                            case 4:
                                AppState.catalog = AppState.loadCatalog(true);
                                this.ui.resetCursor();
                                this.ui.rebuildMenu();
                                break;
                            case 5:
                                this.ui.resetCursor();
                                this.ui.rebuildMenu();
                                this.ui.refreshHome();
                                break;
                            default:
                                break;
                        }
                        this.ui.repaint(Integer.MAX_VALUE);
                    }
                    break;
                    case 923:
                    {
                        Packet request;
                        if ((request = this.findPacket(packets[i].getId())) != null)
                        {
                            // Web fetch result. Request field 4 equal to 2 is a download: a 200
                            // status loads the body into the browser, or saves it to the file
                            // named in request field 5; other statuses do the same with no body.
                            if (request.getInt((short) 4).intValue() == 2)
                            {
                                this.removePacket(request.getId());
                                if (packets[i].getInt((short) 1).intValue() == 200)
                                {
                                    if (request.getField((short) 5) == null)
                                    {
                                        this.ui.browser.load(request.getString((short) 2),
                                                             packets[i].getField((short) 3) != null
                                                                                                    ? packets[i].getLong((short) 3).longValue()
                                                                                                    : -1L,
                                                             packets[i].getBytes((short) 2));
                                    }
                                    else
                                    {
                                        this.ui.saveFile(request.getString((short) 5), packets[i].getBytes((short) 2));
                                    }
                                }
                                else if (request.getField((short) 5) == null)
                                {
                                    this.ui.browser.load(request.getString((short) 2),
                                                         packets[i].getField((short) 3) != null
                                                                                                ? packets[i].getLong((short) 3).longValue()
                                                                                                : -1L,
                                                         null);
                                }
                                else
                                {
                                    this.ui.saveFile(request.getString((short) 5), null);
                                }
                                this.ui.repaint(2);
                            }
                            else if (request.getInt((short) 4).intValue() == 1)
                            {
                                this.removePacket(request.getId());
                                // Request field 4 equal to 1 is a page load. A 200 status loads
                                // the body, with field 3 multiplied by 1000 only in this branch.
                                if (packets[i].getInt((short) 1).intValue() == 200)
                                {
                                    this.ui.browser.load(request.getString((short) 2), request.getString((short) 3),
                                                         packets[i].getBytes((short) 2),
                                                         packets[i].getField((short) 3) != null
                                                                                                ? packets[i].getLong((short) 3).longValue() * 1000L
                                                                                                : 0L);
                                }
                                else
                                {
                                    // build an error page that lets the user retry the request
                                    String page;
                                    // Other statuses build an error page with a retry: a POST form
                                    // repeating the original parameters, or a plain link when
                                    // there were none.
                                    if (request.getString((short) 3) != null)
                                    {
                                        String inputs = "";
                                        // Each parameter becomes a hidden input split at its first
                                        // '='; "a=1&b=2" gives inputs a=1 and b=2. Every parameter
                                        // must contain '='.
                                        String[] params = Resources.split(request.getString((short) 3), "&");
                                        for (int j = 0; j < params.length; j++)
                                        {
                                            inputs += "<input type=\"hidden\" name=\""
                                                      + params[j].substring(0, params[j].indexOf("="))
                                                      + "\" value=\""
                                                      + params[j].substring(params[j].indexOf("=") + 1, params[j].length())
                                                      + "\">";
                                        }
                                        page = "<html><head><title>" + Resources.getString(108)
                                               + "</title></head><body><p>Response code:"
                                               + packets[i].getInt((short) 1).intValue() + " hitting url:"
                                               + request.getString((short) 2) + " " + Resources.getString(291)
                                               + "</p><br><form method=\"POST\" action=\""
                                               + request.getString((short) 2) + "\">" + inputs
                                               + "<input type=\"submit\" value=\"Try again.\"></form></body></html>";
                                    }
                                    else
                                    {
                                        page = "<html><head><title>" + Resources.getString(108)
                                               + "</title></head><body><p>Response code:"
                                               + packets[i].getInt((short) 1).intValue() + " hitting url:"
                                               + request.getString((short) 2) + " " + Resources.getString(291)
                                               + "</p><br><a href=\"" + request.getString((short) 2)
                                               + "\">Try again.</a>" + "</body></html>";
                                    }
                                    this.ui.browser.load(request.getString((short) 2), request.getString((short) 3),
                                                         page.getBytes(),
                                                         packets[i].getField((short) 3) != null
                                                                                                ? packets[i].getLong((short) 3).longValue()
                                                                                                : 0L);
                                }
                                this.ui.repaint(Integer.MAX_VALUE);
                            }
                            // Set whenever the reply matched a request, whatever its mode.
                            Browser.loaded = true;
                        }
                    }
                    break;
                    case 924:
                    {
                        // Port list: index 0 holds 0, followed by the ';'-separated values of
                        // field 2, so "80;8080" gives [0, 80, 8080]; then a new connection attempt
                        // starts.
                        AppState.ports.removeAllElements();

                        AppState.ports.addElement(new Integer(0));

                        String[] parts = Resources.split(packets[i].getString((short) 2), ";");

                        for (int j = 0; j < parts.length; j++)
                        {
                            AppState.ports.addElement(Integer.valueOf(parts[j]));
                        }

                        this.ui.retryConnection();
                    }
                    break;
                    case 1000:
                    {
                        // The new config is saved first, then swapped in and applied under
                        // configLock so readers never see a half-applied config.
                        AppState.saveConfig(packets[i]);
                        synchronized (AppState.configLock)
                        {
                            AppState.config = packets[i];
                            this.ui.applyConfig();
                        }

                        this.ui.repaint(Integer.MAX_VALUE);
                    }
                    break;
                    default:
                        break;
                }
            }
            return;
        }

        // No reply at all: after a server-error packet the application exits; otherwise a lost
        // connection is reported.
        debugLog += "RP:null:";

        if (this.serverError)
        {
            this.midlet.exit();
            return;
        }
        this.ui.connectionLost(true);
    }

    /**
     * Closes the connection and falls back to the saved mode from setting 10; the next send
     * reconnects through connect().
     */
    public synchronized void resetConnection()
    {
        if (this.connection != null)
        {
            this.connection.close();
            this.connection = null;
            Main.connectionMode = AppState.getSetting(10);
        }
    }

    /**
     * Passes the clear flag to the UI's lost-connection handling.
     */
    public void showStatus(boolean clear)
    {
        this.ui.connectionLost(clear);
    }

    /**
     * Restarts the login: the timer is cancelled and all queued and in-flight packets dropped, so
     * late replies to them match nothing; then login() queues a new type 200 with the stored
     * credentials.
     */
    public synchronized void stopSession()
    {
        this.stopped = true;

        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer = null;
        }

        this.sentPackets.removeAllElements();
        this.pendingQueue.removeAllElements();

        this.login(AppState.account.getString((short) 1),
                   AppState.account.getString((short) 2));
    }

    public void quit()
    {
        this.midlet.exit();
    }

    /**
     * Full failure reset: UI cleanup, a popup (the setup help text on screen 13), connection and
     * session key dropped, views cleared if a session was open, ladder reset, and a return to
     * login. The session key must be cleared so the next login does not reuse it.
     */
    public void handleError(String error)
    {
        this.ui.stopWaiting();
        this.ui.closeDialogs();
        this.ui.rebuildMenu();

        if (AppState.screen == 13)
        {
            this.ui.showPopup("Unable to connect. Your phone may not be setup correctly. Would you like to learn how to correct this?",
                              108, Resources.getString(108), AppState.screen, 9, -1);
        }
        else
        {
            this.ui.showPopup(error, AppState.popupAction, Resources.getString(108), AppState.screen, 2, -1);
        }

        if (this.connection != null)
        {
            this.connection.close();
            this.connection = null;
            Main.connectionMode = AppState.getSetting(10);
        }
        GatewayConnection.sessionKey = null;

        this.ui.reconnecting = false;

        if (GatewayThread.sessionOpen)
        {
            GatewayThread.sessionOpen = false;
            this.reset();
        }

        this.ui.resetSession();
        GatewayThread.retryCount = 1;

        this.chatManager.openChat(this.chatManager.findChatByType(1));
        this.ui.returnToLogin();
        this.ui.repaint(Integer.MAX_VALUE);
    }

    /**
     * Empties contacts, messages, mail and the room tree and forgets the pending list-version
     * reply.
     */
    public synchronized void reset()
    {
        this.ui.contactView.clear();
        this.ui.messageList.clear();
        this.ui.mailbox.clear();
        this.ui.roomTree.clear();
        pendingPacket = null;
        this.ui.resetCursor();
    }

    /**
     * Checks queued packets first, then in-flight ones, each under its own lock; a packet moving
     * between the two during the call may be missed.
     */
    public boolean hasPending(short type)
    {
        synchronized (this.pendingQueue)
        {
            int size = this.pendingQueue.size();
            for (int i = 0; i < size; i++)
            {
                if (((Packet) this.pendingQueue.elementAt(i)).type == type)
                {
                    return true;
                }
            }
        }

        synchronized (this.sentPackets)
        {
            int size = this.sentPackets.size();
            for (int i = 0; i < size; i++)
            {
                if (((Packet) this.sentPackets.elementAt(i)).type == type)
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Walks backwards so that removing an element does not skip the one after it.
     */
    public void removePending(short type)
    {
        synchronized (this.pendingQueue)
        {
            for (int i = this.pendingQueue.size() - 1; i >= 0; i--)
            {
                if (((Packet) this.pendingQueue.elementAt(i)).type == type)
                {
                    this.pendingQueue.removeElementAt(i);
                }
            }
        }

        synchronized (this.sentPackets)
        {
            for (int i = this.sentPackets.size() - 1; i >= 0; i--)
            {
                if (((Packet) this.sentPackets.elementAt(i)).type == type)
                {
                    this.sentPackets.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Returns the first in-flight packet with this id, or null. Ids come from run()'s sequence (1
     * to 32767), so a match is unique unless a request stays in flight that long.
     */
    public Packet findPacket(long id)
    {
        synchronized (this.sentPackets)
        {
            int size = this.sentPackets.size();
            for (int i = 0; i < size; i++)
            {
                if (((Packet) this.sentPackets.elementAt(i)).getId() == id)
                {
                    return (Packet) this.sentPackets.elementAt(i);
                }
            }
            return null;
        }
    }

    /**
     * Removes only the first match and stops.
     */
    public void removePacket(long id)
    {
        synchronized (this.sentPackets)
        {
            int size = this.sentPackets.size();
            for (int i = 0; i < size; i++)
            {
                if (((Packet) this.sentPackets.elementAt(i)).getId() == id)
                {
                    this.sentPackets.removeElementAt(i);
                    return;
                }
            }
        }
    }

    /**
     * Endless send loop: handles the location timeout, picks the next packet or an idle poll or
     * keep-alive, connects, sends, and then waits for or handles the replies.
     */
    public void run()
    {
        // lastSendTime drives the idle interval. sequence grows only after a send attempt, and ids
        // are sequence % 32767 + 1, so 0 gives 1 and 32766 gives 32767.
        long lastSendTime = 0L;
        short sequence = 0;
        Packet packet = null;

        while (true)
        {
            // A location lookup running longer than 5 seconds is abandoned: screen 10 and home
            // screen 3 are shown and the menu is rebuilt.
            if (AppState.locating)
            {
                if (AppState.locateStart == 0L)
                {
                    AppState.locateStart = System.currentTimeMillis();
                }
                else if (System.currentTimeMillis() - AppState.locateStart > 5000L)
                {
                    // give up waiting for the location
                    AppState.screen = 10;
                    AppState.promoLink = null;
                    AppState.popupAction = 0;
                    this.ui.showScreen(3);

                    AppState.locating = false;
                    this.ui.rebuildMenu();
                    this.ui.locationDone();
                    this.ui.repaint(Integer.MAX_VALUE);
                }
            }

            synchronized (this.pendingQueue)
            {
                // With nothing queued, nothing is sent until a session is open and the idle
                // interval has passed (5 seconds in HTTP mode, 60 in socket mode); until then the
                // loop waits up to one second for enqueue to notify.
                if (this.pendingQueue.isEmpty())
                {
                    // when idle, poll (HTTP) or send a keep-alive (socket) once the interval has passed
                    if (!GatewayThread.sessionOpen
                        || System.currentTimeMillis() - lastSendTime <= (Main.connectionMode == Main.httpMode
                                                                                                                  ? 5000
                                                                                                                  : 60000))
                    {
                        try
                        {
                            this.pendingQueue.wait(1000L);
                        }
                        catch (Exception e)
                        {
                        }
                        continue;
                    }

                    // HTTP idle sends a null packet as a plain poll; socket idle sends a type 2
                    // keep-alive whose field 1 tells the code below not to wait for a reply.
                    if (Main.connectionMode == Main.httpMode)
                    {
                        packet = null;
                    }
                    else if (Main.connectionMode == Main.socketMode)
                    {
                        packet = new Packet((short) 2);
                        packet.add(new PacketField((short) 1, 1));
                        packet.setId((short) ((sequence % 32767) + 1));
                    }
                }
                else
                {
                    // Takes the oldest queued packet; its id is set before removal.
                    packet = (Packet) this.pendingQueue.firstElement();
                    packet.setId((short) ((sequence % 32767) + 1));
                    this.pendingQueue.removeElementAt(0);
                }
            }

            // Cleared here so only a reply to this round can set it.
            this.ready = false;

            try
            {
                // A failed connect becomes an exception caught at the end of the loop, which
                // reports it as a type 301 error.
                if (!this.connect(packet))
                {
                    if (AppState.screen == 13)
                    {
                        throw new Exception(Resources.getString(257) + ":D7");
                    }
                    throw new Exception(Resources.getString(258) + ":D8");
                }

                if (packet != null)
                {
                    // Recorded before sending so that a reply arriving during the send can already
                    // be matched.
                    this.sentPackets.addElement(packet);
                }

                // Sends while holding this monitor, so handleResponses (also synchronized) runs
                // only while this thread is inside wait(), which releases the monitor.
                synchronized (this)
                {
                    Packet[] res = this.connection.send(packet);

                    if (AppState.redrawPending)
                    {
                        AppState.redrawPending = false;
                        this.ui.repaint(Integer.MAX_VALUE);
                    }

                    // The idle clock restarts after every send, including HTTP polls.
                    if (packet != null
                        || Main.connectionMode == Main.httpMode)
                    {
                        lastSendTime = System.currentTimeMillis();
                    }

                    // Socket replies arrive separately, so the wait depends on the request type.
                    // Type 300 marks a server error and then falls into the type 2 handling.
                    // Keep-alives and the listed no-wait types set ready at once; a full list
                    // (400) waits up to 90 seconds and everything else up to 60.
                    if (Main.connectionMode == Main.socketMode
                        && res == null)
                    {
                        // socket mode: responses arrive asynchronously, wait for them
                        switch (packet.type)
                        {
                            case 300:
                                this.serverError = true;
                                // falls through
                            case 2:
                                if (packet.getField((short) 1) != null)
                                {
                                    this.ready = true;
                                }
                                else
                                {
                                    try
                                    {
                                        this.wait(60000L);
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                                break;
                            case 9:
                            case 10:
                            case 11:
                            case 206:
                            case 302:
                            case 417:
                            case 500:
                            case 600:
                            case 601:
                            case 602:
                            case 704:
                            case 706:
                            case 709:
                            case 710:
                            case 711:
                            case 712:
                            case 713:
                            case 716:
                            case 751:
                            case 752:
                            case 753:
                            case 913:
                            case 921:
                            case 922:
                                this.ready = true;
                                break;
                            default:
                                try
                                {
                                    if (packet.getType() == 400)
                                    {
                                        this.wait(90000L);
                                    }
                                    else
                                    {
                                        this.wait(60000L);
                                    }
                                }
                                catch (Exception e)
                                {
                                }
                                break;
                        }

                        // Timed out: a probe before the session opens, or a login (200), closes
                        // the connection and is queued again at the next ladder stage (1 to 2 to
                        // 3); at stage 3 nothing more is queued. Any other timeout is a lost
                        // connection.
                        if (!this.ready)
                        {
                            if (packet.type == 2
                                && !GatewayThread.sessionOpen
                                || packet.type == 200)
                            {
                                if (GatewayThread.retryCount == 1)
                                {
                                    this.connection.close();
                                    this.connection = null;
                                    GatewayThread.retryCount = 2;
                                    this.enqueue(packet);
                                }
                                else if (GatewayThread.retryCount == 2)
                                {
                                    this.connection.close();
                                    this.connection = null;
                                    GatewayThread.retryCount = 3;
                                    this.enqueue(packet);
                                }
                                this.ready = true;
                                this.notify();
                            }
                            else
                            {
                                this.ui.connectionLost(true);
                            }
                        }
                    }
                    else if (Main.connectionMode == Main.httpMode)
                    {
                        // In HTTP mode replies come back from send itself. A null result is
                        // handled only after a server-error packet, which exits; an exception
                        // while handling shows an error with the ":D1:" trail.
                        if (packet != null
                            && packet.type == 300)
                        {
                            this.serverError = true;
                        }

                        try
                        {
                            if (res == null)
                            {
                                if (this.serverError)
                                {
                                    this.handleResponses(res);
                                }
                            }
                            else
                            {
                                this.handleResponses(res);
                            }
                        }
                        catch (Exception ex)
                        {
                            GatewayThread.debugLog += ":D1:PS:"
                                                      + packet.getType() + ":EX:"
                                                      + ex.getMessage();

                            this.handleError(Resources.getString(300) + GatewayThread.debugLog);
                        }
                    }
                    else if (GatewayThread.sessionOpen)
                    {
                        // A reply array in socket mode while the session is open is treated as a
                        // lost connection.
                        this.ui.connectionLost(true);
                    }
                    else if (AppState.screen != 13)
                    {
                        // Before the session opens, outside screen 13: the packet is queued again
                        // at stage 2, and at stage 3 only from screens 49 or 54.
                        if (GatewayThread.retryCount == 1)
                        {
                            this.connection.close();
                            this.connection = null;
                            GatewayThread.retryCount = 2;
                            this.enqueue(packet);
                        }
                        else if ((AppState.screen == 49 || AppState.screen == 54)
                                 && GatewayThread.retryCount == 2)
                        {
                            this.connection.close();
                            this.connection = null;
                            GatewayThread.retryCount = 3;
                            this.enqueue(packet);
                        }
                        this.ready = true;
                        this.notify();
                    }
                    else
                    {
                        // On screen 13 a type 301 error packet is built and routed through
                        // handleResponses, so handleError shows the message with the ":D4:" trail.
                        final short ERROR_TEXTMODE = 301;

                        Packet errorPacket = new Packet(ERROR_TEXTMODE);
                        GatewayThread.debugLog += ":D4:PS:"
                                                  + packet.getType();
                        errorPacket.add(new PacketField((short) 1, Resources.getString(257) + GatewayThread.debugLog));

                        try
                        {
                            this.handleResponses(new Packet[]
                                {
                                    errorPacket
                                });
                        }
                        catch (Exception ex)
                        {
                            GatewayThread.debugLog += ":D44:EX:"
                                                      + ex.getMessage();
                            this.handleError(ex.getMessage());
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // Any exception in this round becomes a type 301 error with the ":D5:" trail; if
                // handling that also throws, handleError is called directly with the second
                // exception's message.
                ex.printStackTrace();
                final short ERROR_CATCH = 301;

                Packet errorPacket = new Packet(ERROR_CATCH);
                GatewayThread.debugLog += ":D5:EX:"
                                          + ex.toString();
                errorPacket.add(new PacketField((short) 1, Resources.getString(300) + GatewayThread.debugLog));

                try
                {
                    this.handleResponses(new Packet[]
                        {
                            errorPacket
                        });
                }
                catch (Exception ex2)
                {
                    GatewayThread.debugLog += ":D55:EX:"
                                              + ex2.getMessage();

                    this.handleError(ex2.getMessage());
                }
            }

            // Advances the id source only after an attempt; the idle continue above skips this
            // line.
            sequence++;
        }
    }
}
