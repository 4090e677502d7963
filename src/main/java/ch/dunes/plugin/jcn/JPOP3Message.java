package ch.dunes.plugin.jcn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.commons.net.pop3.POP3Client;
import org.apache.commons.net.pop3.POP3MessageInfo;

/**
 * A message of a POP3 mailbox, with its header read from the server.
 */
public class JPOP3Message {

    /**
     * Header fields keyed by the exact name as sent. A field that occurs several times keeps only
     * its last value.
     */
    private Properties properties = new Properties();

    /**
     * Shared with JPOP3Client. All later calls on this message use that session.
     */
    private POP3Client pop3Client;

    private String identifier;

    /**
     * POP3 message numbers are valid only within the current session. The UIDL identifier is the
     * value that stays stable across sessions.
     */
    private int messageId;

    private int size;

    /**
     * Creates a new instance of <code>JPOP3Messsage</code>. Reads out the
     * header of this message.
     * 
     * @param mid
     *            the id of this message.
     * @param client
     *            the POP3 client to use.
     * @throws IOException
     *             if the operation fails.
     */
    JPOP3Message(int mid, POP3Client client) throws IOException {
        messageId = mid;
        pop3Client = client;
        // Two extra round trips: LIST gives the size in octets, and UIDL gives the unique
        // identifier.
        POP3MessageInfo sizeInfo = client.listMessage(messageId);
        POP3MessageInfo idInfo = client.listUniqueIdentifier(messageId);
        if (sizeInfo != null) {
            size = sizeInfo.size;
        }
        if (idInfo != null) {
            identifier = idInfo.identifier;
        }
        // The header is read once, here; later getHeader calls do not contact the server.
        readHeader();
    }

    /**
     * Reads out header data from the server.
     * 
     * @throws IOException
     *             if the operation fails.
     */
    private void readHeader() throws IOException {
        // TOP with 1 returns the header plus at most one body line. Lines up to the blank line
        // that ends the header are passed to the parser.
        Reader r = pop3Client.retrieveMessageTop(messageId, 1);
        BufferedReader sr = new BufferedReader(r);
        String line = sr.readLine();
        while (line != null && line.length() > 0) {
            parseHeaderLine(line);
            line = sr.readLine();
        }
        sr.close();
        r.close();
    }

    /**
     * Parses and stores a header line.
     * 
     * @param line
     *            the line to parse.
     */
    private void parseHeaderLine(String line) {
        // Lines without a colon, such as blank lines, are skipped.
        int i = line.indexOf(':');
        if (i == -1) {
            return;
        }
        // A line that ends at the colon, like "X-Empty:", has no value and is skipped.
        if (line.length() <= (i + 1)) {
            return;
        }
        String key = line.substring(0, i);
        // The value starts after the colon, with surrounding whitespace removed;
        // for example "Subject: Hi" stores key "Subject" with value "Hi".
        String val = line.substring(i + 1).trim();
        properties.put(key, val);
    }

    /**
     * Delete the message on the server.
     * 
     * @throws IOException
     *             if the operation fails.
     */
    public void deleteFromServer() throws IOException {
        pop3Client.deleteMessage(messageId);
    }

    /**
     * Receives the value of a mail header field.
     * 
     * @param key
     *            Header field name
     * @return the String with the field data
     */
    public String getHeader(String key) {
        // The lookup is case-sensitive, so "from" does not find a field stored as "From".
        return properties.getProperty(key);
    }

    /**
     * Returns the id of the message.
     * 
     * @return the id of the message.
     */
    public Number getId() {
        // The int message number is autoboxed to an Integer.
        return messageId;
    }

    /**
     * Returns the from field of the email.
     * 
     * @return the from field of the email.
     */
    public String getFrom() {
        return getHeader("From");
    }

    /**
     * Returns the to field of the email.
     * 
     * @return the to field of the email.
     */
    public String getTo() {
        return getHeader("To");
    }

    /**
     * Returns the subject field of the email.
     * 
     * @return the subject field of the email.
     */
    public String getSubject() {
        return getHeader("Subject");
    }

    /**
     * Returns the body of the email.
     * 
     * @return the body of the email.
     * @throws IOException if something goes wrong.
     */
    public String getBody() throws IOException {
        // RETR returns the whole message, header included, and each call fetches it again from the
        // server.
        Reader r = pop3Client.retrieveMessage(messageId);
        StringWriter w = new StringWriter();
        int c = r.read();
        while (c != -1) {
            w.write(c);
            c = r.read();
        }
        w.flush();
        w.close();
        r.close();
        return w.getBuffer().toString();
    }
}
