// A stand-in for the real message broker, a server that can't be had here: small and working,
// for the tests and the example. Wire protocol: Java serialization, a request is
// Object[] {op, args...}, the answer is the result or the EGeneralException to throw.
package broker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;

import javax.transaction.xa.Xid;

import progress.message.client.*;

public class Broker
{
    private final Map<String, String> users = new HashMap<>();
    // queue entries {Long id, message, Boolean redelivered} by key: "queue:"+N, "durable:"+D, "sub:"+n
    private final Map<String, LinkedList<Object[]>> queues = new HashMap<>();
    private final Map<String, String> subs = new HashMap<>(); // subscription key -> topic
    private final TreeMap<Long, Object[]> delivered = new TreeMap<>(); // id -> {key, entry, owner}
    /**
     * Transactions, prepared ones included, and durable subscription queues are kept only in this
     * process's memory, so they are lost when it ends. The XA model that recover serves requires a
     * prepared branch to outlast a restart until it is committed or rolled back.
     */
    private final Map<Object, Tx> txs = new HashMap<>();
    private long ids, subIds;

    static class Tx
    {
        String state = "ACTIVE";
        final Object owner;
        final List<Object[]> sends = new ArrayList<>();
        final List<Long> acks = new ArrayList<>();
        Tx(Object owner) { this.owner = owner; }
    }

    class Conn implements Runnable
    {
        final Socket s;
        final List<String> subs = new ArrayList<>();
        boolean login, gone;
        Conn(Socket s) { this.s = s; }

        public void run()
        {
            try (Socket c = s)
            {
                ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream());
                out.flush();
                ObjectInputStream in = new ObjectInputStream(c.getInputStream());
                for (;;)
                {
                    Object a;
                    try
                    {
                        a = handle(this, (Object[]) in.readObject());
                    }
                    catch (EGeneralException e)
                    {
                        a = e;
                    }
                    out.writeObject(a);
                    out.reset();
                    out.flush();
                }
            }
            catch (Exception e)
            {
                // the connection ended
            }
            closed(this);
        }
    }

    public static int start(int port, String... users)
    {
        Broker b = new Broker();
        for (String u : users)
            b.users.put(u.substring(0, u.indexOf(':')), u.substring(u.indexOf(':') + 1));
        try
        {
            ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            daemon(() ->
            {
                try
                {
                    for (;;)
                        daemon(b.new Conn(ss.accept()));
                }
                catch (IOException e)
                {
                }
            });
            return ss.getLocalPort();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2506;
        System.out.println("Broker on port " + start(port, Arrays.copyOfRange(args, Math.min(1, args.length), args.length)));
        Thread.currentThread().join();
    }

    private static void daemon(Runnable r)
    {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private synchronized Object handle(Conn c, Object[] r) throws EGeneralException
    {
        Object x = r.length > 1 ? r[1] : null;
        if (r[0].equals("login"))
        {
            if (!users.isEmpty() && (r[3] == null || !r[3].equals(users.get(r[2]))))
                throw new ESecurityPolicyViolation("login refused for " + r[2]);
            c.login = true;
            return null;
        }
        if (!c.login)
            throw new ESecurityPolicyViolation("not logged in");
        switch ((String) r[0])
        {
            case "subscribe":
                String k = (Boolean) x ? (r[3] != null ? "durable:" + r[3] : "sub:" + ++subIds) : "queue:" + r[2];
                if ((Boolean) x && subs.putIfAbsent(k, (String) r[2]) == null && r[3] == null)
                    c.subs.add(k);
                queue(k);
                return k;
            case "unsubscribe":
                if (subs.remove(x) != null)
                    queues.remove(x);
                return null;
            case "send":
                if (x == null)
                    publish(r);
                else
                    tx(x, false).sends.add(r);
                return null;
            case "receive":
                LinkedList<Object[]> q = queues.get(x);
                Object[] e = q == null ? null : q.poll();
                if (e != null)
                    delivered.put((Long) e[0], new Object[] {x, e, c});
                return e;
            case "ack":
                if (x == null)
                    delivered.remove(r[2]);
                else
                    tx(x, false).acks.add((Long) r[2]);
                return null;
            case "begin":
                if (txs.containsKey(x))
                    throw new EXADuplicateXidException("duplicate xid " + x);
                txs.put(x, new Tx(c));
                return null;
            case "resume":
                if (!tx(x, false).state.equals("SUSPENDED"))
                    throw new ETransactionFailure("not suspended: " + x);
            case "join": // resume falls through
                tx(x, false).state = "ACTIVE";
                return null;
            case "end":
                tx(x, false).state = "ENDED";
                return null;
            case "suspend":
                tx(x, false).state = "SUSPENDED";
                return null;
            case "prepare":
                if (tx(x, false).state.equals("PREPARED"))
                    throw new ETransactionAlreadyPrepared("already prepared: " + x);
                tx(x, false).state = "PREPARED";
                return null;
            case "commit":
                Tx t = tx(x, true);
                for (Object[] s : t.sends)
                    publish(s);
                delivered.keySet().removeAll(t.acks);
                return null;
            case "rollback":
                tx(x, true);
                release();
                return null;
            case "recover":
                List<Object> p = new ArrayList<>();
                for (Map.Entry<Object, Tx> en : txs.entrySet())
                    if (en.getValue().state.equals("PREPARED"))
                        p.add(en.getKey());
                return p.toArray(new Xid[0]);
            default:
                throw new EGeneralException("unknown op " + r[0]);
        }
    }

    private Tx tx(Object xid, boolean remove) throws EXAThereIsNoXidException
    {
        Tx t = remove ? txs.remove(xid) : txs.get(xid);
        if (t == null)
            throw new EXAThereIsNoXidException("unknown xid " + xid);
        return t;
    }

    private LinkedList<Object[]> queue(String k) { return queues.computeIfAbsent(k, n -> new LinkedList<>()); }

    // r is a send request {"send", xid, Boolean topic, String name, message}
    private void publish(Object[] r)
    {
        for (String k : (Boolean) r[2] ? subs.keySet() : Collections.singleton("queue:" + r[3]))
            if (!(Boolean) r[2] || subs.get(k).equals(r[3]))
                queue(k).add(new Object[] {++ids, r[4], false});
    }

    // Back to the head of its queue, redelivered: a delivered message whose owner connection is
    // gone and that no remaining transaction acks.
    private void release()
    {
        Set<Long> held = new HashSet<>();
        for (Tx t : txs.values())
            held.addAll(t.acks);
        for (Iterator<Object[]> i = delivered.descendingMap().values().iterator(); i.hasNext();)
        {
            Object[] d = i.next(), e = (Object[]) d[1];
            if (((Conn) d[2]).gone && !held.contains(e[0]))
            {
                i.remove();
                e[2] = true;
                if (queues.containsKey(d[0]))
                    queues.get(d[0]).addFirst(e);
            }
        }
    }

    private synchronized void closed(Conn c)
    {
        c.gone = true;
        txs.values().removeIf(t -> t.owner == c && !t.state.equals("PREPARED"));
        for (String k : c.subs)
        {
            subs.remove(k);
            queues.remove(k);
        }
        release();
    }
}
