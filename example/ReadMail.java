import TorneTix.MailMsg;
import TorneTix.MailMsgPart;
import TorneTix.PopServer;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 An example caller of PopServer: lists the messages of a mailbox with their decoded parts.<br>
 java -cp target/classes example/ReadMail.java HOST PORT USER PASSWORD
 */
public class ReadMail {
	public static void main(String[] args) {
		PopServer pop = new PopServer();
		pop.popPort = Integer.parseInt(args[1]);
		pop.liste = s -> System.out.println("status: " + s);
		if (!pop.connect(args[0], args[2], args[3])) System.exit(1);
		System.out.println(pop.msgs + " messages");
		for (int i = 1; i <= pop.msgs; i++) {
			System.out.println("Message " + i + ", " + pop.getSizeMsg(i) + " bytes");
			MailMsg msg = pop.retrieveMsg(i);
			if (msg == null) continue;
			System.out.println("  From: " + msg.from);
			System.out.println("  Subject: " + msg.subject);
			System.out.println("  Date: " + msg.smtpDate);
			printParts(msg.parts, "  ");
		}
		pop.disconnect();
	}

	static void printParts(Vector<MailMsgPart> parts, String indent) {
		for (MailMsgPart part : parts) {
			System.out.println(indent + "Part " + part.ContentType + "/" + part.ContentSubType + " "
				+ part.FileName + " (" + part.data.length + " bytes)");
			// A part without a type is the body of a plain message: text
			if (part.ContentType.equalsIgnoreCase("text") || part.ContentType.length() == 0) {
				System.out.println(indent + "  " + new String(part.data, StandardCharsets.UTF_8).trim().replace("\n", "\n" + indent + "  "));
			}
			printParts(part.parts, indent + "  ");
		}
	}
}
