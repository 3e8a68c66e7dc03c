/*
 * Carries packets between the program and the gateway in one of two ways, chosen by
 * Main.connectionMode. In socket mode, connect opens the streams and starts run on a new thread.
 * After that, send only writes, and the replies reach GatewayThread.handleResponses on the reader
 * thread. In HTTP mode no link is kept: each send is a whole request, and the reply's packets go
 * back to the caller. The open flag is shared by send, run and close. close clears it first, so
 * the reader loop stops and does not report a failure that the close itself caused.
 */
package com.quavovia.Roshan;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import unnamed.Packet;

/**
 * The link to the gateway. Socket mode: send writes the packet, a reader thread hands each incoming packet to the
 * GatewayThread. HTTP mode: send POSTs the session key and zero or one packet to GatewayThread.gatewayUrl and returns
 * the packets of the reply.
 */
public class GatewayConnection implements Runnable
{
    /**
     * Static, so every connection sends the same key; while it is null an empty string is sent in
     * its place.
     */
    public static String sessionKey;

    private GatewayThread thread;

    private StreamConnection socket;

    private DataInputStream in;

    private DataOutputStream out;

    /**
     * Set only once both streams exist, and read by the reader loop on every pass.
     */
    private boolean open = false;

    public GatewayConnection(GatewayThread thread)
    {
        this.thread = thread;
    }

    public boolean isConnected()
    {
        return this.open;
    }

    public void connect(String host, String port) throws Exception
    {
        this.socket = (StreamConnection) Connector.open("socket://" + host + ":" + port);
        this.out = this.socket.openDataOutputStream();
        this.in = this.socket.openDataInputStream();
        // The flag must be true before the thread starts, because run leaves its loop at once
        // while open is false.
        this.open = true;
        new Thread(this).start();
    }

    /**
     * The result differs by mode. HTTP gives the reply's packets, or null when the status is not
     * 200. Socket gives null after a write, because the answer comes through run, and an empty
     * array when the link is closed or the write fails. Callers must tell null from empty.
     */
    public Packet[] send(Packet packet) throws Exception
    {
        if (Main.connectionMode == Main.httpMode)
        {
            HttpConnection http = (HttpConnection) Connector.open(GatewayThread.gatewayUrl);
            try
            {
                http.setRequestMethod(HttpConnection.POST);
                DataOutputStream body = http.openDataOutputStream();
                body.writeUTF(sessionKey != null ? sessionKey : "");
                // The body is the key, then a short count of 1 or 0, then the packet; with a null
                // packet the request carries only the key and the count 0.
                body.writeShort(packet != null ? 1 : 0);
                if (packet != null)
                {
                    packet.write(body);
                }
                body.close();
                if (http.getResponseCode() != HttpConnection.HTTP_OK)
                {
                    return null;
                }
                DataInputStream reply = http.openDataInputStream();
                // The reply mirrors the request, a short count followed by that many packets; a
                // count of 0 gives an empty array.
                Packet[] packets = new Packet[reply.readShort()];
                for (int i = 0; i < packets.length; i++)
                {
                    packets[i] = Packet.read(reply);
                }
                reply.close();
                return packets;
            }
            finally
            {
                // Runs on every path, including the early return of null for a status other than
                // 200.
                http.close();
            }
        }
        if (!this.open)
        {
            return new Packet[0];
        }
        try
        {
            // Locking on the stream keeps packets sent from different threads from mixing their
            // bytes.
            synchronized (this.out)
            {
                // Unlike HTTP mode, no count goes before the packet, and packet may not be null
                // here.
                packet.write(this.out);
                this.out.flush();
            }
            return null;
        }
        catch (IOException e)
        {
            // A failed write ends the link; the reader then finds open already false and does not
            // report the loss a second time.
            this.close();
            return new Packet[0];
        }
    }

    /** the reader: hands every packet to the thread, and null once the link is gone */
    public void run()
    {
        try
        {
            while (this.open)
            {
                Packet packet = Packet.read(this.in);
                try
                {
                    // Each packet is handed on alone; an exception from the handler is printed and
                    // the loop keeps reading, so a handler error does not end the link.
                    this.thread.handleResponses(new Packet[] { packet });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (IOException e)
        {
            // Only a failure on a link still meant to be open is reported, by handing null to the
            // thread; a read ending because of close stays silent.
            if (this.open)
            {
                this.close();
                this.thread.handleResponses(null);
            }
        }
    }

    /** closes the link; safe on one that never opened and when called again */
    public void close()
    {
        // Cleared before the streams close, so run, woken by the closing, sees that the end was
        // meant.
        this.open = false;
        try
        {
            if (this.socket != null)
            {
                this.socket.close();
            }
            if (this.in != null)
            {
                this.in.close();
            }
        }
        catch (IOException e)
        {
        }
    }
}
