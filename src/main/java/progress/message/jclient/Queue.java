/*
 * Holds a queue name fixed at construction; getQueueName and toString both return it.
 */
package progress.message.jclient;

import java.io.Serializable;

/** A queue, by name. */
public class Queue implements javax.jms.Queue, Serializable
{
    private final String name;

    public Queue(String name) { this.name = name; }
    public String getQueueName() { return name; }
    public String toString() { return name; }
}
