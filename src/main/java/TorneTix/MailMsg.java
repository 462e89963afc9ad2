package TorneTix;

import java.util.Vector;

/**
 A downloaded message, parsed by PopServer.<P>
 The header fields are "" when the message has none.<br>
 The parts of the message are stored in 'parts', in the order of the message.
 */
public class MailMsg {
	/** The message as downloaded */
	public String rawMsg="";
	/** The header lines of the message */
	public String rawHDR="";
	public String from="";
	public String subject="";
	public String smtpDate="";
	public String msgId="";
	public String replyTo="";
	/** Given Content-Type: text/plain, ContentType is text and ContentSubType is plain */
	public String ContentType="";
	public String ContentSubType="";
	public String FileName="";
	/** The MailMsgPart objects of the message */
	public Vector<MailMsgPart> parts = new Vector<MailMsgPart>();

	public void addPart(MailMsgPart part) {
		parts.addElement(part);
	}
}
