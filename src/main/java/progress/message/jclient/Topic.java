/*
 * Holds a topic name fixed at construction; getTopicName and toString both return it.
 */
package progress.message.jclient;

import java.io.Serializable;

/** A topic, by name. */
public class Topic implements javax.jms.Topic, Serializable
{
    private final String name;

    public Topic(String name) { this.name = name; }
    public String getTopicName() { return name; }
    public String toString() { return name; }
}
