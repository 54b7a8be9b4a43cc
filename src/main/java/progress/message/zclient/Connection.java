/*
 * Performs blocking request-reply exchanges with a broker over Java object streams on one socket.
 * Each call sends an array holding the operation name and then its arguments, and reads back one
 * reply object. A reply that is an EGeneralException is thrown rather than returned. Calls are
 * synchronized, so requests and replies on the shared streams never interleave.
 */
package progress.message.zclient;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.EUnusableConnection;

/** One socket to the broker; see the wire protocol in the broker stand-in. */
public class Connection
{
    private final String m_broker;
    private final Socket m_socket;
    private final ObjectOutputStream m_out;
    private final ObjectInputStream m_in;
    private volatile boolean m_closed;

    public Connection(String host, int port) throws ENetworkFailure
    {
        m_broker = host + ":" + port;
        try
        {
            m_socket = new Socket(host, port);
            m_out = new ObjectOutputStream(m_socket.getOutputStream());
            // Sends the stream header before the input stream is opened, because the peer's
            // ObjectInputStream constructor blocks until it reads that header.
            m_out.flush();
            m_in = new ObjectInputStream(m_socket.getInputStream());
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(m_broker + ": " + e);
        }
    }

    public synchronized Object call(String op, Object... args) throws EGeneralException
    {
        if (m_closed)
            throw new EUnusableConnection("connection closed");
        Object[] req = new Object[args.length + 1];
        req[0] = op;
        System.arraycopy(args, 0, req, 1, args.length);
        Object answer;
        try
        {
            m_out.writeObject(req);
            // Clears the back-reference table so a resent object is written in full, not as a
            // reference to its earlier state.
            m_out.reset();
            m_out.flush();
            answer = m_in.readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new ENetworkFailure(e.toString());
        }
        if (answer instanceof EGeneralException)
            throw (EGeneralException) answer;
        return answer;
    }

    public void close()
    {
        m_closed = true;
        try
        {
            m_socket.close();
        }
        catch (IOException e)
        {
        }
    }

    public String getBroker() { return m_broker; }
}
