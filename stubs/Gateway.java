/*
 * STAND-IN for the messaging gateway, which is not to be had. A small working replacement for local runs and tests:
 * it speaks the program's wire format (unnamed.Packet) on a socket port and an HTTP port of this machine and does the
 * work behind the client's requests for users it keeps in memory (it starts with none; registration makes them).
 * The IM networks behind the services are a plain stand-in: a service counts as signed in when the user stored a
 * name for it. Lines typed on its standard input push a packet to a logged-in user:
 *     USER TYPE KEY=KIND:VALUE|KEY=KIND:VALUE...    (KIND b, s, i, l or S)
 *     close USER                                     (drops the user's link)
 * Run (after mvn compile): java -cp target/classes stubs/Gateway.java [socketPort] [httpPort] [roomsFile]
 */

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.Packet;
import unnamed.PacketField;

/**
 * Serves each socket connection on its own thread and each HTTP POST (a session key, then a
 * counted batch of packets) through the same synchronized handle, so users, sessions and rooms are
 * changed by one request at a time. A session without a socket queues its replies in an outbox,
 * and the next POST for its key drains that outbox. handle itself answers the greeting,
 * registration and the two-step login: a 200 gets a random challenge and key, and the following
 * 202 must carry the hashCode of the challenge plus the lowercased password. Every other type from
 * a logged-in user goes to handleSession, whose default case keeps an unknown request's fields
 * under its type in the user's stored map.
 */
public class Gateway
{
    static class Contact
    {
        int id;
        String name;
        String address;
        int group = -1;
        long modified = System.currentTimeMillis();
    }

    static class User
    {
        String name;
        String password;
        Map<Integer, Contact> contacts = new LinkedHashMap<>();
        Map<Integer, String> groups = new LinkedHashMap<>();
        int listVersion = 1;
        List<String> favorites = new ArrayList<>();
        Map<Short, String> services = new HashMap<>();
        Map<String, String> stored = new HashMap<>();
        byte status = 1;
        byte[] upload;
        byte uploadType;
        Session session;
    }

    static class Room
    {
        String name;
        String owner;
        List<String> members = new ArrayList<>();
    }

    /** one client link: a socket, or the outbox that HTTP polls empty */
    static class Session
    {
        DataOutputStream out;
        Socket socket;
        List<Packet> outbox = new ArrayList<>();
        User user;
        String challenge;
        String key;

        synchronized void send(Packet packet)
        {
            if (this.out == null)
            {
                this.outbox.add(packet);
                return;
            }
            try
            {
                packet.write(this.out);
                this.out.flush();
            }
            catch (Exception e)
            {
                close();
            }
        }

        void close()
        {
            try
            {
                this.socket.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    static final Map<String, User> users = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, Room> rooms = new LinkedHashMap<>();
    /** categories of the room directory: id, name, invite, notify, canAdd */
    static final List<String[]> categories = new ArrayList<>();
    static final Random random = new Random();
    static int nextId = 1;
    static int httpPort;

    public static void main(String[] args) throws Exception
    {
        int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 9119;
        httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9180;
        String roomsFile = args.length > 2 ? args[2] : "stubs/rooms.txt";
        for (String line : Files.readAllLines(Paths.get(roomsFile)))
        {
            if (!line.isBlank() && !line.startsWith("#"))
            {
                categories.add(line.split(";"));
            }
        }
        InetAddress local = InetAddress.getLoopbackAddress();
        ServerSocket server = new ServerSocket(socketPort, 50, local);
        HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", Gateway::serveHttp);
        // a thread a request: a page it serves itself is fetched (922) while an HTTP poll waits for the reply
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        new Thread(() -> readInput()).start();
        System.out.println("gateway stand-in: socket " + socketPort + ", http " + httpPort);
        while (true)
        {
            Socket socket = server.accept();
            new Thread(() -> serveSocket(socket)).start();
        }
    }

    static void serveSocket(Socket socket)
    {
        Session session = new Session();
        session.socket = socket;
        try
        {
            session.out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true)
            {
                handle(session, Packet.read(in));
            }
        }
        catch (Exception e)
        {
            synchronized (Gateway.class)
            {
                if (session.user != null && session.user.session == session)
                {
                    session.user.session = null;
                }
            }
        }
    }

    static void serveHttp(HttpExchange exchange) throws java.io.IOException
    {
        byte[] body;
        int status = 200;
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/") && exchange.getRequestMethod().equals("POST"))
        {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            String key = in.readUTF();
            Session session;
            synchronized (Gateway.class)
            {
                session = sessions.containsKey(key) ? sessions.get(key) : new Session();
            }
            for (int count = in.readShort(); count > 0; count--)
            {
                handle(session, Packet.read(in));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            synchronized (session)
            {
                out.writeShort(session.outbox.size());
                for (Packet packet : session.outbox)
                {
                    packet.write(out);
                }
                session.outbox.clear();
            }
            body = bytes.toByteArray();
        }
        else
        {
            // uploads at /uploads/USER, a user's photos page at /photos/USER/
            String[] parts = path.split("/");
            User user = parts.length > 2 ? users.get(parts[2]) : null;
            if (user != null && user.upload != null && parts[1].equals("uploads"))
            {
                body = user.upload;
            }
            else if (user != null && parts[1].equals("photos"))
            {
                body = ("<html><body><h1>Photos of " + user.name + "</h1>"
                        + (user.upload != null ? "<a href=\"/uploads/" + user.name + "\">upload</a>" : "no photos")
                        + "</body></html>").getBytes("UTF-8");
            }
            else
            {
                status = 404;
                body = "<html><body>Not found</body></html>".getBytes("UTF-8");
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static Packet reply(Packet request, int type, Object... fields)
    {
        Packet packet = new Packet((short) type);
        packet.setId(request != null ? request.getId() : 0);
        for (int i = 0; i < fields.length; i += 2)
        {
            short key = ((Number) fields[i]).shortValue();
            Object value = fields[i + 1];
            if (value instanceof Byte)
            {
                packet.add(new PacketField(key, ((Byte) value).byteValue()));
            }
            else if (value instanceof Short)
            {
                packet.add(new PacketField(key, ((Short) value).shortValue()));
            }
            else if (value instanceof Integer)
            {
                packet.add(new PacketField(key, ((Integer) value).intValue()));
            }
            else if (value instanceof Long)
            {
                packet.add(new PacketField(key, ((Long) value).longValue()));
            }
            else if (value instanceof byte[])
            {
                packet.add(new PacketField(key, (byte[]) value));
            }
            else if (value != null)
            {
                packet.add(new PacketField(key, value.toString()));
            }
        }
        return packet;
    }

    static void push(User user, Packet packet)
    {
        if (user != null && user.session != null)
        {
            user.session.send(packet);
        }
    }

    /** the status a contact's address shows: the user's own while online, else 99 */
    static byte statusOf(String name)
    {
        User user = users.get(name);
        return user != null && user.session != null ? user.status : 99;
    }

    static Packet contactPacket(Packet request, Contact contact)
    {
        return reply(request, 402, 1, contact.id, 2, contact.group != -1 ? contact.group : null, 3, contact.name,
                     12, contact.address, 13, statusOf(contact.address));
    }

    static byte[] captcha() throws java.io.IOException
    {
        BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.drawString(String.valueOf(1000 + random.nextInt(9000)), 10, 15);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static synchronized void handle(Session session, Packet p) throws java.io.IOException
    {
        User user = session.user;
        System.out.println((user != null ? user.name : p.getType() == 200 ? p.getString((short) 5) : "?") + " <- "
                           + p.getType()
                           + (p.getField((short) 18) != null ? " resuming" : "")
                           + (p.getType() == 101 ? " " + p.getInt((short) 1) + "x" + p.getInt((short) 2) : ""));
        switch (p.getType())
        {
            case 2:
                session.send(reply(p, 3));
                break;
            case 7:
                session.send(reply(p, 6, 1, p.getInt((short) 1) == 4 ? "Help: choose a friend and write."
                    : "Terms: be kind to the other users."));
                break;
            case 101:
                session.send(reply(p, 102, 1, "Register a new account", 2, "Choose a user name and a password.",
                                   3, captcha()));
                break;
            case 103:
            {
                String name = p.getString((short) 1);
                String password = p.getString((short) 2);
                if (name == null || name.isEmpty() || password == null || password.isEmpty())
                {
                    session.send(reply(p, 0, 2, "A user name and a password are needed."));
                }
                else if (users.containsKey(name))
                {
                    session.send(reply(p, 104, 1, "The name " + name + " is taken.", 2, "Choose another name.",
                                       3, captcha()));
                }
                else
                {
                    User created = new User();
                    created.name = name;
                    created.password = password;
                    users.put(name, created);
                    session.send(reply(p, 1, 1, "Your account " + name + " is ready. Please log in."));
                }
                break;
            }
            case 200:
            {
                User known = users.get(p.getString((short) 5));
                if (known == null)
                {
                    session.send(reply(p, 0, 2, "Unknown user " + p.getString((short) 5) + "."));
                    break;
                }
                session.user = known;
                session.challenge = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                session.key = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                sessions.put(session.key, session);
                session.send(reply(p, 201, 1, session.challenge, 2, session.key));
                break;
            }
            case 202:
            {
                if (user == null
                    || p.getInt((short) 1) != (session.challenge + user.password.toLowerCase()).hashCode())
                {
                    session.send(reply(p, 0, 2, "Wrong user name or password."));
                    break;
                }
                if (user.session != null && user.session != session && user.session.socket != null)
                {
                    user.session.close();
                }
                user.session = session;
                session.send(reply(p, 203, 1, user.name, 2, (byte) 1, 28, user.stored.get("extra"), 27, (byte) 1,
                                   14, 0, 23, user.name, 26, "http://127.0.0.1:" + httpPort + "/", 16, 1,
                                   6, serviceState(user, 2), 17, serviceState(user, 6), 8, serviceState(user, 4),
                                   7, serviceState(user, 3), 20, user.listVersion));
                break;
            }
            case 300:
                session.send(reply(p, 0, 2, "Goodbye."));
                if (user != null)
                {
                    user.session = null;
                    sessions.remove(session.key);
                }
                if (session.socket != null)
                {
                    session.close();
                }
                break;
            default:
                if (user == null)
                {
                    session.send(reply(p, 0, 2, "Please log in first."));
                }
                else
                {
                    handleSession(session, user, p);
                }
                break;
        }
    }

    static byte serviceState(User user, int service)
    {
        String name = user.services.get((short) service);
        return name == null ? 0 : user.stored.containsKey("online" + service) ? (byte) 2 : (byte) 1;
    }

    /** a new list version, pushed to the user's link (420) */
    static void changed(Session session, User user, Contact contact)
    {
        if (contact != null)
        {
            contact.modified = System.currentTimeMillis();
        }
        user.listVersion++;
        session.send(reply(null, 420, 1, user.listVersion, 2, System.currentTimeMillis()));
    }

    static Contact contact(User user, Packet p, short key)
    {
        Integer id = p.getInt(key);
        return id != null ? user.contacts.get(id) : null;
    }

    /** the requests of a logged-in user */
    static void handleSession(Session session, User user, Packet p) throws java.io.IOException
    {
        switch (p.getType())
        {
            case 400:
            {
                for (Map.Entry<Integer, String> group : user.groups.entrySet())
                {
                    session.send(reply(p, 401, 1, group.getKey(), 2, group.getValue()));
                }
                for (Contact contact : user.contacts.values())
                {
                    session.send(contactPacket(p, contact));
                }
                session.send(reply(p, 420, 1, user.listVersion, 2, System.currentTimeMillis()));
                session.send(reply(p, 403));
                break;
            }
            case 419:
            {
                long since = p.getLong((short) 1);
                for (Contact contact : user.contacts.values())
                {
                    if (contact.modified > since)
                    {
                        session.send(contactPacket(null, contact));
                    }
                    else if (statusOf(contact.address) != 99)
                    {
                        session.send(reply(null, 404, 1, contact.id, 2, statusOf(contact.address)));
                    }
                }
                session.send(reply(p, 1, 1, "Your friends are up to date."));
                break;
            }
            case 405:
            case 407:
            {
                Contact contact = p.getType() == 407 ? contact(user, p, (short) 2) : new Contact();
                if (contact == null)
                {
                    session.send(reply(p, 0, 2, "No such friend."));
                    break;
                }
                if (p.getType() == 405)
                {
                    contact.id = nextId++;
                    user.contacts.put(contact.id, contact);
                }
                Integer group = p.getInt(p.getType() == 405 ? (short) 2 : (short) 1);
                contact.group = group != null && user.groups.containsKey(group) ? group : -1;
                contact.name = p.getString((short) 3) != null ? p.getString((short) 3) : contact.name;
                contact.address = p.getString((short) 12) != null ? p.getString((short) 12) : contact.address;
                changed(session, user, contact);
                session.send(contactPacket(p, contact));
                break;
            }
            case 406:
            {
                Contact contact = user.contacts.remove(p.getInt((short) 1));
                changed(session, user, null);
                session.send(contact != null ? reply(p, 1, 1, contact.name + " was removed.")
                    : reply(p, 0, 2, "No such friend."));
                break;
            }
            case 408:
            {
                int id = nextId++;
                user.groups.put(id, p.getString((short) 2));
                changed(session, user, null);
                session.send(reply(p, 401, 1, id, 2, p.getString((short) 2)));
                break;
            }
            case 409:
            {
                String group = user.groups.remove(p.getInt((short) 1));
                for (Contact contact : user.contacts.values())
                {
                    if (contact.group == p.getInt((short) 1))
                    {
                        contact.group = -1;
                        contact.modified = System.currentTimeMillis();
                    }
                }
                changed(session, user, null);
                session.send(group != null ? reply(p, 1, 1, "The group " + group + " was removed.")
                    : reply(p, 0, 2, "No such group."));
                break;
            }
            case 410:
            case 411:
            {
                Contact contact = null;
                for (Contact each : user.contacts.values())
                {
                    if (p.getType() == 411 ? each.id == p.getInt((short) 1)
                        : each.group == p.getInt((short) 1) && p.getString((short) 2).equals(each.address))
                    {
                        contact = each;
                    }
                }
                Integer group = p.getType() == 411 ? p.getInt((short) 2) : null;
                if (contact == null || group != null && !user.groups.containsKey(group))
                {
                    session.send(reply(p, 0, 2, "No such friend or group."));
                    break;
                }
                contact.group = group != null ? group : -1;
                changed(session, user, contact);
                session.send(reply(p, 1, 1, "Done."));
                break;
            }
            case 921:
            {
                user.status = p.getByte((short) 1);
                for (User other : users.values())
                {
                    for (Contact contact : other.contacts.values())
                    {
                        if (user.name.equals(contact.address))
                        {
                            push(other, reply(null, 404, 1, contact.id, 2, user.status));
                        }
                    }
                }
                session.send(reply(p, 1));
                break;
            }
            case 500:
                message(session, user, p);
                break;
            case 703:
            {
                String name = p.getString((short) 1);
                Room room = rooms.get(name);
                if (name.length() > 20)
                {
                    session.send(reply(p, 0, 2, "That room name is too long."));
                    break;
                }
                if (room == null)
                {
                    room = new Room();
                    room.name = name;
                    room.owner = user.name;
                    rooms.put(name, room);
                }
                if (!room.members.contains(user.name))
                {
                    room.members.add(user.name);
                }
                session.send(reply(p, 1, 1, "You joined " + name + "."));
                break;
            }
            case 707:
            {
                Room room = rooms.get(p.getString((short) 1));
                if (room == null)
                {
                    session.send(reply(p, 708));
                    break;
                }
                String names = "";
                for (String member : room.members)
                {
                    names += member + ";";
                }
                session.send(reply(p, 708, 2, names, 3, room.owner + ";", 4, null));
                break;
            }
            case 713:
            {
                for (String[] category : categories)
                {
                    session.send(reply(p, 714, 1, Short.valueOf(category[0]), 2, category[1],
                                       3, Byte.valueOf(category[2]), 4, Byte.valueOf(category[3]),
                                       5, Byte.valueOf(category[4])));
                }
                session.send(reply(p, 715));
                break;
            }
            case 716:
            {
                short category = p.getShort((short) 1);
                if (categories.stream().noneMatch(c -> Short.parseShort(c[0]) == category))
                {
                    session.send(reply(p, 0, 2, "No such category."));
                    break;
                }
                int count = 0;
                for (Room room : rooms.values())
                {
                    if (category == 6 ? user.favorites.contains(room.name) : category == 1)
                    {
                        session.send(roomPacket(p, room, category));
                        count++;
                    }
                }
                session.send(reply(p, 717, 1, count > 0 ? null : "No rooms yet."));
                break;
            }
            case 711:
            {
                Room room = rooms.get(p.getString((short) 1));
                if (room == null)
                {
                    session.send(reply(p, 0, 2, "No such room."));
                    break;
                }
                if (!user.favorites.contains(room.name))
                {
                    user.favorites.add(room.name);
                }
                session.send(roomPacket(p, room, (short) 6));
                break;
            }
            case 807:
                if (!rooms.containsKey(p.getString((short) 1)))
                {
                    session.send(reply(p, 0, 2, "No such room."));
                    break;
                }
                session.send(reply(p, 1, 1, "Done."));
                break;
            case 504:
                user.upload = p.getBytes((short) 2);
                user.uploadType = p.getByte((short) 5);
                session.send(reply(p, 1, 1, user.uploadType != 0 ? uploadUrl(user) : null));
                break;
            case 913:
            {
                User owner = users.get(p.getString((short) 1));
                if (owner == null || owner.upload == null)
                {
                    session.send(reply(p, 0, 2, "No media."));
                    break;
                }
                session.send(reply(p, 914, 1, owner.name, 2, "from " + owner.name, 3, uploadUrl(owner),
                                   4, owner.upload, 5, owner.uploadType));
                break;
            }
            case 922:
                fetch(session, p);
                break;
            case 905:
            {
                Packet form = reply(p, 906);
                for (short key : new short[] { 15, 18, 21, 24 })
                {
                    form.add(new PacketField(key, user.services.getOrDefault(serviceOf(key), "")));
                }
                session.send(form);
                break;
            }
            case 907:
            {
                for (short key : new short[] { 15, 18, 21, 24 })
                {
                    String name = p.getString(key);
                    if (name == null || name.isEmpty())
                    {
                        user.services.remove(serviceOf(key));
                    }
                    else
                    {
                        user.services.put(serviceOf(key), name);
                    }
                }
                session.send(reply(p, 1, 1, "Services saved."));
                break;
            }
            case 206:
            case 302:
            {
                short service = p.getByte((short) 1);
                if (!user.services.containsKey(service))
                {
                    session.send(reply(p, 0, 2, "That service is not set up."));
                    break;
                }
                if (p.getType() == 206)
                {
                    user.stored.put("online" + service, "1");
                }
                else
                {
                    user.stored.remove("online" + service);
                }
                session.send(reply(p, 1));
                break;
            }
            default:
            {
                // requests that only set something: kept and answered 1, unless key 1 is empty or not above 0
                PacketField first = p.getField((short) 1);
                if (first != null && (first.value instanceof Number ? ((Number) first.value).intValue() <= 0
                    : "".equals(first.value)))
                {
                    session.send(reply(p, 0, 2, "Not accepted."));
                    break;
                }
                String value = "";
                for (Object field : p.fields)
                {
                    value += ((PacketField) field).value + ";";
                }
                user.stored.put(String.valueOf(p.getType()), value);
                System.out.println(user.name + " stored " + p.getType() + ": " + value);
                session.send(reply(p, 1, 1, "Done."));
                break;
            }
        }
    }

    /** field keys 15, 18, 21, 24 of the service form hold the names for services 2, 4, 3, 6 */
    static short serviceOf(short key)
    {
        return key == 15 ? (short) 2 : key == 18 ? (short) 4 : key == 21 ? (short) 3 : (short) 6;
    }

    static String uploadUrl(User user)
    {
        return "http://127.0.0.1:" + httpPort + "/uploads/" + user.name;
    }

    static Packet roomPacket(Packet request, Room room, short category)
    {
        return reply(request, 701, 1, room.name, 6, category, 4, room.members.size(), 3, 50);
    }

    /** a message to the user named in key 4 (key 3 = 1) or to the members of the room named there */
    static void message(Session session, User user, Packet p)
    {
        String target = p.getString((short) 4);
        Packet relayed = reply(null, 500, 1, p.getByte((short) 1), 2, user.name, 3, p.getByte((short) 3),
                               4, target, 6, p.getShort((short) 6), 8,
                               p.getString((short) 8) != null ? p.getString((short) 8) : p.getBytes((short) 8));
        if (p.getByte((short) 3) <= 1)
        {
            User to = users.get(target);
            if (to == null || to.session == null)
            {
                session.send(reply(p, 0, 2, target + " is not online."));
                return;
            }
            push(to, relayed);
            session.send(reply(p, 1, 1, "Sent."));
            return;
        }
        Room room = rooms.get(target);
        if (room == null || !room.members.contains(user.name))
        {
            session.send(reply(p, 0, 2, "You are not in the room " + target + "."));
            return;
        }
        for (String member : room.members)
        {
            if (!member.equals(user.name))
            {
                push(users.get(member), relayed);
            }
        }
        session.send(reply(p, 1, 1, "Sent."));
    }

    /** fetches the URL of key 2 for real: a POST of key 3's parameters when key 1 is 2, else a GET */
    static void fetch(Session session, Packet p)
    {
        try
        {
            HttpURLConnection http = (HttpURLConnection) new URL(p.getString((short) 2)).openConnection();
            if (p.getByte((short) 1) == 2)
            {
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.getOutputStream().write(p.getString((short) 3).getBytes("UTF-8"));
            }
            int status = http.getResponseCode();
            InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
            byte[] body = in != null ? in.readAllBytes() : new byte[0];
            session.send(reply(p, 923, 1, status, 2, body, 3, 60L));
        }
        catch (Exception e)
        {
            session.send(reply(p, 0, 2, "Could not fetch " + p.getString((short) 2) + ": " + e.getMessage()));
        }
    }

    /** standard input: pushes to logged-in users */
    static void readInput()
    {
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null)
            {
                String[] words = line.trim().split(" ", 3);
                synchronized (Gateway.class)
                {
                    User user = users.get(words[words.length > 1 ? 1 : 0]);
                    if (words[0].equals("close") && user != null && user.session != null)
                    {
                        user.session.close();
                        continue;
                    }
                    user = users.get(words[0]);
                    if (user == null || user.session == null || words.length < 2)
                    {
                        System.out.println("not pushed: " + line);
                        continue;
                    }
                    Packet packet = new Packet(Short.parseShort(words[1]));
                    for (String field : words.length > 2 ? words[2].split("\\|") : new String[0])
                    {
                        short key = Short.parseShort(field.substring(0, field.indexOf('=')));
                        String value = field.substring(field.indexOf(':') + 1);
                        switch (field.charAt(field.indexOf('=') + 1))
                        {
                            case 'b':
                                packet.add(new PacketField(key, Byte.parseByte(value)));
                                break;
                            case 's':
                                packet.add(new PacketField(key, Short.parseShort(value)));
                                break;
                            case 'i':
                                packet.add(new PacketField(key, Integer.parseInt(value)));
                                break;
                            case 'l':
                                packet.add(new PacketField(key, Long.parseLong(value)));
                                break;
                            default:
                                packet.add(new PacketField(key, value));
                                break;
                        }
                    }
                    push(user, packet);
                    System.out.println("pushed: " + line);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
