package TorneTix;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Vector;

/**
 One part of a MailMsg.<P>
 A part of type multipart holds its own parts in 'parts'; any other part
 holds its decoded body in 'data'.
 */
public class MailMsgPart {
	/** 0 = as it is, 1 = base64 (ENC_BASE64), 2 = quoted-printable */
	public int Encoding=0;
	public String boundary="";
	public String ContentType="";
	public String ContentSubType="";
	public String FileName="";
	/** The decoded body of the part */
	public byte[] data=new byte[0];
	/** The parts of a multipart part */
	public Vector<MailMsgPart> parts = new Vector<MailMsgPart>();

	public void addPart(MailMsgPart part) {
		parts.addElement(part);
	}

	/**
	 Decodes the body of the part, as it stands in the message, into 'data'
	 */
	public void setCodedData(String body) {
		if ( Encoding == 1) {
			data = Base64.getMimeDecoder().decode(body);
		} else if ( Encoding == 2) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < body.length(); i++) {
				char c = body.charAt(i);
				if ( c == '=' && body.startsWith("\r\n", i+1)) {
					i += 2; // Soft line break
				} else if ( c == '=' && i+2 < body.length() && Character.digit(body.charAt(i+1),16) >= 0 && Character.digit(body.charAt(i+2),16) >= 0) {
					out.write(Integer.parseInt(body.substring(i+1, i+3), 16));
					i += 2;
				} else {
					out.write(c);
				}
			}
			data = out.toByteArray();
		} else {
			data = body.getBytes();
		}
	}
}
