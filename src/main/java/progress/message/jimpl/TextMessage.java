/*
 * A Message whose body is a string, which body() exposes to getBody.
 */
package progress.message.jimpl;

public class TextMessage extends Message implements javax.jms.TextMessage
{
    private String m_text;

    public void setText(String text) { m_text = text; }
    public String getText() { return m_text; }
    public void clearBody() { m_text = null; }
    Object body() { return m_text; }
}
