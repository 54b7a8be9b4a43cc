package progress.message.jimpl;

import java.util.LinkedList;

/** Messages acknowledged inside a transaction branch; cc = delivered to a MessageListener, nonCC = returned by receive(). */
public class UnacknowledgedMessagesQueue
{
    private final LinkedList<Message> m_cc = new LinkedList<>();
    private final LinkedList<Message> m_nonCC = new LinkedList<>();

    public synchronized void addMessage(Message msg, boolean cc) { (cc ? m_cc : m_nonCC).add(msg); }

    public synchronized void removeAllMessages()
    {
        m_cc.clear();
        m_nonCC.clear();
    }

    public synchronized void removeAllMessages(LinkedList ccMsgs, LinkedList nonCCMsgs)
    {
        ccMsgs.addAll(m_cc);
        nonCCMsgs.addAll(m_nonCC);
        removeAllMessages();
    }
}
