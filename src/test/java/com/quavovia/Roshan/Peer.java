package com.quavovia.Roshan;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Vector;

import unnamed.Packet;
import unnamed.PacketField;

import static org.junit.Assert.assertNotNull;

/** Another user of the gateway stand-in, on a socket of its own: registers, logs in, sends and collects packets. */
public class Peer extends Thread
{
    /**
     * Holds replies and pushes alike, in arrival order, until request or await removes them.
     */
    public Vector received = new Vector();

    private DataOutputStream out;

    private DataInputStream in;

    /**
     * Pre-incremented before each send, so the first request goes out with id 101 and ids never
     * collide with the 0 carried by pushes.
     */
    private short id = 100;

    public Peer(String name, String password) throws Exception
    {
        Socket socket = new Socket("127.0.0.1", 9119);
        this.out = new DataOutputStream(socket.getOutputStream());
        this.in = new DataInputStream(socket.getInputStream());
        // The reader must run before anything is sent, or a reply could arrive with nobody
        // collecting it.
        this.start();
        Packet register = new Packet((short) 103);
        register.add(new PacketField((short) 1, name));
        register.add(new PacketField((short) 2, password));
        this.request(register);
        Packet login = new Packet((short) 200);
        login.add(new PacketField((short) 5, name));
        // The login reply carries a challenge in field 1, which the next packet must answer.
        String challenge = this.request(login).getString((short) 1);
        Packet hash = new Packet((short) 202);
        // The answer is the String hashCode of the challenge followed by the lowercased password;
        // with challenge "ab" and password "PW", the string hashed is "abpw".
        hash.add(new PacketField((short) 1, (challenge + password.toLowerCase()).hashCode()));
        this.request(hash);
    }

    /**
     * Reads packets until the stream ends or a read fails, and then the thread stops without
     * reporting anything.
     */
    public void run()
    {
        try
        {
            while (true)
            {
                this.received.addElement(Packet.read(this.in));
            }
        }
        catch (Exception e)
        {
        }
    }

    /** sends the packet and waits for the first packet that answers it */
    public synchronized Packet request(Packet packet) throws Exception
    {
        packet.setId(++this.id);
        packet.write(this.out);
        for (int i = 0; i < 100; i++)
        {
            for (int j = 0; j < this.received.size(); j++)
            {
                Packet reply = (Packet) this.received.elementAt(j);
                if (reply.getId() == packet.getId())
                {
                    this.received.removeElementAt(j);
                    return reply;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no reply to " + packet.getType());
    }

    /** waits for a packet of that type that answers nothing */
    public Packet await(int type) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            for (int j = 0; j < this.received.size(); j++)
            {
                Packet push = (Packet) this.received.elementAt(j);
                if (push.getType() == type && push.getId() == 0)
                {
                    this.received.removeElementAt(j);
                    return push;
                }
            }
            Thread.sleep(50);
        }
        // assertNotNull on null always fails with this message, so the method either returns a
        // push or throws.
        assertNotNull("no push " + type, null);
        return null;
    }
}
