package TorneTix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 This class deals with the POP protocol on port 110 (default).<P>
 It is not necessary to explicitly logon to the POP server.<br>
 The 'connect' command of this module logs on automatically.<P>
 When the connection is established and the user is logged on, you can retrieve
 messages with the <B>retrieveMsg</B> method.<P>
 
 The message that is returned by the download of a message is parsed into a separate MailMsg
 object.<bR>
 
 You can also register a ProgressSMTPListener object to maintain your GUI.<P>
 */
public class PopServer  {
	final int WAIT_TIMEOUT=50000;

	/**
	 Before establishing the connection you can change the port to a new value
	 Default the port is set to the normal POP port number:110
	 */
	public int popPort=110; 

	/**
	 When set, the downloaded message data is also appended to this file.<P>
	 The file is deleted before each new download.
	 */
	public String msgFile="";

	/**
	 This object should return status information of the current command.<br>
	 See <b>ProgressSMTPListener</b> interface for details.
	 */
	public ProgressSMTPListener liste=null;
	/**
	 This variable contains the number of messages waiting for download.<br>
	 The number of messages is calculated when you connect the server.<p>
	 To get a message use the 'retrieveMsg' method.
	 */
	public int msgs = 0;		
	/**
	 Turn on if you need debug information, default is off.<br>
	 Debug information is written to System.out.
	 */
	public boolean debug = false;   
	/***********/
	char cr = 13; // Carriage return
	char lf = 10; // Line feed
	POPIn fromServer;
	POPOut toServer;
	Socket sock;
	String buffer="";
	String response="";  // Contains the last response the server has sent      
	int bufferPos=0;
	
	/**
	 Stores status information in the buffer variable
	 */
	private boolean waitForResponse(POPIn in) throws IOException {
		boolean result=false;
		long startTime = System.currentTimeMillis();
		do {
			if ((System.currentTimeMillis() - startTime) >= WAIT_TIMEOUT) return result;
			buffer="";
			response="";
			buffer = in.ReadFromStream();
			if ( buffer.length() > 0) {
				if ( buffer.indexOf("+OK") == 0) result = true;
				if ( buffer.indexOf("-ERR") == 0) result = false;
				int p = buffer.indexOf(cr + "" + lf);
				response = buffer;
				if (p > -1) {
					response = buffer.substring(0,p);
					buffer = buffer.substring(p+2, buffer.length()); // Cut away line from buffer
				}
				return result;
			}
		}
		while (true);
	}


	
	private boolean readData( POPIn in) throws IOException {
		boolean retEnd=false;
		boolean escapeMode=false;
		byte[] buf = new byte[64000];
		String partialBuffer;
		int p, currentp,partialBufferLen,endp;
		int read=0;
		String lastTwoChars="";
		int offset=0;
		
		if ( buffer.length() >= 2 ) lastTwoChars = buffer.substring(buffer.length()-2,buffer.length()); 
		writeMsgFile ( buffer );
		// A short answer may have come whole with the status line
		endp = buffer.indexOf(  "" +cr+lf+ "." +cr+lf);
		if (endp > -1) buffer = buffer.substring(0,endp+2);
		buffer = buffer.replace("" +cr+lf+ "..", "" +cr+lf+ "."); // Unescape what came with the status line
		if (endp > -1) return true;

		long startTime = System.currentTimeMillis();
		while ((System.currentTimeMillis() - startTime) < WAIT_TIMEOUT ) {     
			partialBuffer="";
			read = in.ReadFromStreamBytes(buf,0);
			if ( read > 0) {

				partialBuffer = new String(buf,0,read);
				writeMsgFile ( partialBuffer );
				// New response received
				startTime = System.currentTimeMillis();
				currentp=0;
				// Look for the end before unescaping, which may turn CR LF .. CR LF into it
				endp = partialBuffer.indexOf(  "" +cr+lf+ "." +cr+lf);
				if (endp > -1) partialBuffer = partialBuffer.substring(0,endp+2);
				// When we get ".CRLF at start, last char = CR LF
				if ( partialBuffer.indexOf("." + cr +lf) == 0 && lastTwoChars.compareTo("" + cr + lf)==0) {
					return true;
				}
				// Unescape CR LF . CR LF
				partialBufferLen = partialBuffer.length();
				p = partialBuffer.indexOf(".",currentp);
				if ( p == 0 && lastTwoChars.compareTo("" +cr+lf) == 0 ) {
					offset=2;
				} else {
					p=-1;
				}
				if ( p == -1) {
					// Look for escape char at next package
					p = partialBuffer.indexOf("" +cr+lf+ ".",currentp);
					offset=0;
				}
				while ( p > -1) {
					if ( p+3-offset < partialBufferLen && partialBuffer.charAt(p+3-offset) != cr) {
						partialBuffer = partialBuffer.substring(0,p+2-offset) + partialBuffer.substring(p+3-offset ,partialBufferLen);
						partialBufferLen = partialBuffer.length();
						currentp=p+2-offset;
					} else {
						currentp=p+2-offset;
					}
					p = partialBuffer.indexOf("" +cr+lf+ ".",currentp);
					offset=0;
				}

				buffer += partialBuffer;
				if (endp > -1) {
					return true;
				} else {
					lastTwoChars = "";
					if ( buffer.length() >= 2 ) lastTwoChars = buffer.substring(buffer.length()-2,buffer.length());
				}
			}
		}
		return retEnd;
	}

	/**
	 Create a MailMsg object and parse the MessageBuffer into it.
	 */
	public MailMsg parseMsg(boolean WeAreInPart, MailMsgPart parentPart ) {
		MailMsg msg = new MailMsg();
		MailMsgPart part=null;

		boolean inHdr=true;
		boolean inPartHdr=false;
		boolean inPart=false;
		boolean multipart=true;
		String boundary="";
		boolean endofmsg = false;
		String body="";
		bufferPos=0;
		if ( WeAreInPart) {
			inHdr=false;
			boundary = parentPart.boundary;
		} else {
			msg.rawMsg = buffer;
			msg.rawHDR = "";
		}
		// Used by part encoding
		int msgEncoding=0;

		if (debug) System.out.println("Parsing header");
		String line = getBufferLine(true);
		while ( line!= null && !endofmsg) {
			boolean lineprocessed=false;
			String lline=line.toLowerCase();
			String content,subcontent;           	
			// Don't stop if we are only parsing header of attachment
			if ( inPartHdr ) {
				lineprocessed=true;
				if ( lline.indexOf("content-transfer-encoding") == 0 && lline.indexOf("quoted-printable") > 0 ) {
					part.Encoding=2;
				}
				if ( lline.indexOf("content-transfer-encoding") == 0 && lline.indexOf("base64") > 0 ) {
					part.Encoding=1; // ENC_BASE64
				}   					
				if ( lline.indexOf("content-type:") == 0) {
					content = getContent(line.substring(13, line.length()));
					subcontent = getSubContent(line.substring(13, line.length()));
					part.boundary = getBoundary(line.substring(13,line.length()));                   
					part.ContentType=content;
					part.ContentSubType=subcontent;
				}
				if ( lline.indexOf("content-disposition:") == 0 && lline.indexOf("filename=") >= 0) {
					part.FileName = getFilename( line);
				}
				body = "";
				if ( line.compareTo(""+cr+lf) == 0 || line.compareTo("") == 0) {
					inPartHdr=false;
					inPart=true;					
				}                                                                 
			}
			// If not in part, then check if first part of a multipart mail
			if (!inPart && line.indexOf("--" + boundary  ) == 0 && boundary.length()>0 ) {
				lineprocessed=true;
				inPartHdr=true;
				part = new MailMsgPart();
				part.Encoding= msgEncoding;
				if (debug) System.out.println("First boundary detected");
			}
			// If not multipart, but only one part, then take the rest as body
			if (inPart && !lineprocessed && boundary.length() == 0) {
				body = buffer.substring( bufferPos, buffer.length());
				bufferPos = buffer.length();
				inPart=false;
				lineprocessed=true;
				endofmsg = true;
			} 
			// If inPart, then check for boundary
			if (inPart && !lineprocessed && boundary.length()>0) {
				// Get the next boundary
				int boundPos = buffer.indexOf("--" + boundary + cr + lf,bufferPos);
				int boundPos2 = buffer.indexOf("--" + boundary + "--",bufferPos);
				if ( boundPos == -1) {boundPos = boundPos2; }
				if ( boundPos == -1) {boundPos = buffer.length(); boundPos2 = boundPos; } // No closing boundary: the part runs to the end

				if ( boundPos > 0 && boundary.length()>0 && !lineprocessed ) {
					// Get part until boundary
					body = buffer.substring( bufferPos, boundPos);
					if ( body.length() >= 2 && body.substring(body.length()-2,body.length()).compareTo( "" +cr+lf) == 0) {
						// clean last CR LF from part body
						body = body.substring(0,body.length()-2);
					}
					String tmpBuffer = buffer;
					if ( parentPart == null ) {
						msg.addPart( part);
					} else {
						parentPart.addPart ( part);
					}
					if ( part.ContentType.toLowerCase().compareTo("multipart") == 0 ) {
						// Re-enter parser on new message, but save old one
						if (debug) System.out.println("Parsing multipart ");
						int tmpPos = bufferPos;
						buffer = body;
						bufferPos = 0;
						parseMsg(true, part);

						buffer = tmpBuffer;
						bufferPos = tmpPos;
					} else {
						part.setCodedData(body);
					}
					if ( boundPos ==  boundPos2) {
						if (debug) System.out.println("Last boundary detected");
						endofmsg=true;
						lineprocessed=true;
						bufferPos = boundPos + boundary.length()+4;    // Set bufferpos after boundary and -- --
					} else {
						if (debug) System.out.println("New part detected");
						bufferPos = boundPos + boundary.length()+4;    // Set bufferpos after boundary and --
						inPartHdr=true;
						body="";
						inPart=false;
						part = new MailMsgPart();
						lineprocessed=true;
					}
				}
			}
			// Get information from header
			if ( inHdr && !lineprocessed ) {
				lineprocessed=true;
				if ( lline.indexOf("from:") == 0 ) msg.from = line.substring(5, line.length()).trim();
				if ( lline.indexOf("subject:") == 0 ) msg.subject = line.substring(8, line.length()).trim();
				if ( lline.indexOf("date:") == 0 ) msg.smtpDate = line.substring(5, line.length()).trim();
				if ( lline.indexOf("message-id:") == 0 ) msg.msgId = line.substring(11,line.length()).trim();
				if ( lline.indexOf("reply-to:") == 0 ) msg.replyTo = line.substring(9,line.length()).trim();
				if ( lline.indexOf("content-transfer-encoding") == 0 && lline.indexOf("quoted-printable") > 0 ) {
					msgEncoding=2;
				}
				if ( lline.indexOf("content-transfer-encoding") == 0 && lline.indexOf("base64") > 0 ) {
					msgEncoding=1;
				}   					
				if ( lline.indexOf("content-type:") == 0) {
					content = getContent(line.substring(13, line.length()));
					subcontent = getSubContent(line.substring(13, line.length()));
					boundary = getBoundary(line.substring(13,line.length()));                   
					msg.ContentType=content;
					msg.ContentSubType=subcontent;
				}
				if ( lline.indexOf("content-disposition:") == 0 && lline.indexOf("filename=") >= 0) {
					msg.FileName = getFilename( line);
				}

				// Header accumulation               				
				msg.rawHDR += line;
				if ( line.compareTo(""+cr+lf) == 0 || line.compareTo("") == 0) {
					// End of header, assume attachement after header when no boundary
					inHdr=false;
					// If part, we don't need the header, just the body
					if (boundary.length()== 0) {
						inPart=true;
						part = new MailMsgPart();
						part.Encoding= msgEncoding ;
						part.FileName = msg.FileName;
					}
				}
			}
			if (!inPart) {
				line = getBufferLine(inHdr || inPartHdr);
			}
		}
		if ( part != null && body.length() != 0 && boundary.length()==0) {
			// If not multipart, but only one part, store the rest as the single part
			msg.addPart(part);
			part.setCodedData(body);
		}
		return msg;
	}
	/**
	 Get the content part of the content type header<br>
	 Given Content-Type: text/calendar; method=REQUEST;<br>
	 Will return text
	 */
	private String getContent( String line) {
		int p = line.indexOf("/");
		String result="";
		if ( p == -1 ) return "";
		for (int i = p-1; i >=0; i--) {
			char c = line.charAt(i);
			if ( c == ' ' || c == '"' || c == ':')  return result;
			result = c + result;  		
		}
		return result;
	}
	/**
	 Deletes message number 'num' from server.<br>
	 BEWARE - NO UNDELETE!<br>
	 Returns true on success.
	 */
	public boolean deleteMsg( int num ) {
		try {
			toServer.WriteToStream("DELE " + num +cr+lf);                         
			if (debug) System.out.println("Deleting message.");
			if (! waitForResponse(fromServer)) {
				if (debug) System.out.println("Error: " + response);
				setStatusText(response);
				return false;
			}
			if (debug) System.out.println(response);                                                            
			return true;
		} catch(Exception e) {
			setStatusText(e.getMessage());
			return false;
		}
	}
	private String getBufferLine( boolean inHDR) {
		if ( bufferPos >= buffer.length()) return null;
		int p=buffer.indexOf(""+cr+lf,bufferPos);
		String result;
		if ( p == -1) {
			result = buffer.substring(bufferPos);
			bufferPos = buffer.length();
			return result;
		} else {    // Handle folding text of HDR
			result = buffer.substring(bufferPos,p+2);
			bufferPos = p+2;
			while ( inHDR) {
				if ( buffer.length() > p+2 && buffer.charAt(p+2) != '\t' && buffer.charAt(p+2) != ' ') {
					return result;
				}
				//	fold detected
				p=buffer.indexOf(""+cr+lf,bufferPos);
				result = result.substring(0,result.length()-2);
				if ( p == -1) {
					result = result + buffer.substring(bufferPos);
					bufferPos = buffer.length();
					return result;
				} else {
					result += buffer.substring(bufferPos,p+2);
					bufferPos = p+2;
				}
			}
		}
		return result;
	}
	/**
	 Get the 'subcontent' part of the content-type header<br>
	 Given Content-Type: text/calendar; method=REQUEST<br>
	 Will return calendar
	 */
	private String getSubContent( String line) {
		int p = line.indexOf("/");
		String result="";
		if ( p == -1 ) return "";
		for (int i = p+1; i < line.length(); i++) {
			char c = line.charAt(i);
			if ( c == ' ' || c == '"' || c == '\t' || c == ';' || c==cr)  return result;
			result = result + c;
		}
		return result;
	}
	/** 
	 Appends data to the message file when one is set
	 */
	private void writeMsgFile(String l) {
		try {
			if ( msgFile.length() > 0) {
				FileWriter fw = new FileWriter( msgFile,true);
				fw.write(l);
				fw.close();
			}
		} catch(Exception e) {
			System.out.println(e.getMessage());
		}
	}
	private String getFilename( String line) {
		try {
			int p = line.toLowerCase().indexOf("filename=");
			if ( p == -1 ) return "";
			line = line.substring(p+9,line.length());
			if ( line.length() == 0 ) return "";
			String result = "";
			boolean inName=false;
			for (int i = 0; i <line.length(); i++) {
				char c = line.charAt(i);
				if ( inName && c == '"' ) break; // Finished
				if ( inName ) result += c;
				if ( !inName && c=='"') inName=true;
			}
			return result;
		} catch(Exception e) {
			System.out.println(e.getMessage());
		}
		return "";
	}
	/**
	 Disconnect from POP server
	 */
	public boolean disconnect() {

		try {
			toServer.WriteToStream( "QUIT" + cr+lf);                         
			if (debug) System.out.println("Disconnecting");
			if (! waitForResponse(fromServer)) {
				if (debug) System.out.println("Error: " + response);
				setStatusText(response);
				return false;
			}
			if (debug) System.out.println(response);                                                            
		} catch(Exception e) {
			setStatusText(e.getMessage());
			if (debug) System.out.println(e.getMessage());
			return false;
		}                
		setStatusText("disconnecting ...");
		try {
			toServer.Close();
		} catch(IOException e) {
			setStatusText("error closing OUTPUT");
		}
		try {
			fromServer.Close();
		} catch(IOException e) {
			setStatusText("error closing INPUT");
		}
		try {
			sock.close();
			setStatusText("");
			return true;
		} catch(IOException e) {
			setStatusText("error closing SOCKET");
		}
		return false;
	}
	/**
	 Retrieve message with index 'num' from POP server.<br>
	 The message that is returned is parsed by the MailMsg parser.<br>
	 When there is a handled exception and debug is set, the error is
	 written to System.out.
	 */
	public MailMsg retrieveMsg( int num ) {
		try {
			if (debug) System.out.println("Requesting message");
			toServer.WriteToStream("RETR " + num +cr+lf);                         
			if (! waitForResponse(fromServer)) {
				setStatusText(response);
				if (debug) System.out.println("Negative response: " + response);
				return null;
			} else {
				if (debug) System.out.println("Positive response: " + response);
				deleteMsgFile();
				if ( readData( fromServer )) {
					if (debug) System.out.println("Parsing message");
					return parseMsg(false, null  );
				}	// End of data
				return null; // Download failed, probably Timeout                                                            
			}
		} catch(Exception e) {
			setStatusText(e.getMessage() );
			if (debug) System.out.println("Error: " +e.getMessage());
			return null;
		}
	}
	private void deleteMsgFile() {
		try {
			if ( msgFile.length() > 0) {
				File f = new File(msgFile);
				f.delete();
			}
		} catch(Exception e) {
		}
	}
	/**
	 Get size of one message
	 */
	public long getSizeMsg( int num ) {
		try {
			if (debug) System.out.println("Getting message size.");
			toServer.WriteToStream("LIST " + num +cr+lf);                         
			if (waitForResponse(fromServer)) {
				setStatusText(response);
				if (debug) System.out.println(response);
				// Response looks like: +OK 1 2343
				if ( response.indexOf("+OK") == 0) response = response.substring(3,response.length());
				response = response.trim();
				int p = response.indexOf(" ");
				if ( p > -1) {
					response = response.substring(p+1,response.length());
					String sizeStr="";
					for (int i=0; i<response.length(); i++) {
						if ( response.charAt(i) >= '0' && response.charAt(i) <= '9') sizeStr+=response.charAt(i);
						else break;
					}
					return  Long.parseLong(sizeStr);
				}						
			}
			return -1;
		} catch(Exception e) {
			setStatusText(e.getMessage());
			if (debug) System.out.println("Error: " + e.getMessage());
			return -1;
		}
	}
	/**
	 If the specified line of the smtp header contains a boundary, then
	 this function will return that boundary string, otherwise ""
	 */
	private String getBoundary( String line) {
		String lline = line.toLowerCase();
		int p = lline.indexOf("boundary");
		String result="";
		if ( p == -1 ) return "";
		boolean quoted=false;
		line = line.substring(p+8,line.length());
		p = line.indexOf("=");
		if ( p == -1 ) return "";
		line = line.substring(p+1,line.length() );
		line = line.trim();
		if ( line.length() == 0 ) return "";
		// Has quotes?
		if (line.charAt(0)=='"') {
			line = line.substring(1,line.length());
			quoted=true;
		}
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"' && quoted) break;
			if (!quoted && (c == '\t' || c == ' ' || c==cr || c == ';' ) ) break;
			result = result + c ;
		}
		return result;
	}
	private void setStatusText( String s ) {
		if ( liste != null) liste.progressText(s);
	}
	/**
	 Connect to pop server with user information.<br>
	 If connected return true, otherwise false<br>
	 */
	public boolean connect(String serverAdd,String userName, String userPwd) {
		if (debug) System.out.println("Connecting ...");
		setStatusText("Connecting ...");
		try {
			sock = new Socket(serverAdd, popPort);
		} catch ( Exception e) {
			setStatusText("unable to connect " + e.getMessage());
			if (debug) System.out.println("Error: " +e.getMessage());
		}
		if (debug) System.out.println("Input stream ...");
		try { 
			fromServer = new POPIn( sock);
		} catch ( Exception e) {
			setStatusText("unable to connect (IS) " + e.getMessage());
			if (debug) System.out.println("Error: " +e.getMessage());
			return false;
		}
		if (debug) System.out.println("Output stream ...");
		try {     
			toServer = new POPOut( sock);
		} catch ( Exception e) {
			setStatusText("unable to connect (OS) " + e.getMessage());
			if (debug) System.out.println("Error: " +e.getMessage());
			return false;
		}
		setStatusText("connected");
		// READY for login - USER <mail> CR LF                          
		try{
			if (! waitForResponse(fromServer)) {
				setStatusText(response);
				if (debug) System.out.println("Error: " + response);
				sock.close();
				return false;
			} else {
				if (debug) System.out.println(response);
			}
			setStatusText("LOGON...");

			if (debug) System.out.println("Logon.");                      

			toServer.WriteToStream("USER " + userName +cr+lf);                         
			if (! waitForResponse(fromServer)) {
				if (debug) System.out.println("Error: " + response);
				setStatusText(response);
				sock.close();
				return false;
			}
			if (debug) System.out.println(response);                                                            

			if (debug) System.out.println("Password");                        

			toServer.WriteToStream("PASS " + userPwd +cr+lf);                         
			if (! waitForResponse(fromServer)) {
				if (debug) System.out.println("Error: " + response);
				setStatusText(response);
				sock.close();
				return false;
			}
			if (debug) System.out.println(response);                                                            

			if (debug) System.out.println("Requesting number of messages");                                             
			toServer.WriteToStream("STAT " + cr+lf);                          
			if (! waitForResponse(fromServer)) {
				if (debug) System.out.println("Error: " + response);
				setStatusText(response);
				sock.close();
				return false;
			}
			if (debug) System.out.println(response);                       
		} catch(Exception e) {
			setStatusText(e.getMessage());
			if (debug) System.out.println(e.getMessage());
			return false;
		}
		String num = response.substring(4 ,response.length() );
		num = num.trim();
		int p=num.indexOf(" ");

		if (p > -1) {
			num = num.substring(0,p);
		}
		msgs = 0;
		try {
			msgs = Integer.parseInt(num);
		} catch( Exception e) {
			if (debug) System.out.println(e.getMessage());
		}
		return true;
	}

	class POPIn  {
		private InputStream in=null;

		String ReadFromStream() throws IOException {
			String s="";
			while ( in.available() > 0 && s.length() < 255 ) {
				s=s+((char)in.read());
			}
			return s;
		}

		POPIn( Socket s) throws IOException {
			in = s.getInputStream();
		}
		int ReadFromStreamBytes( byte[] data, int offset) throws IOException {
			int r=0;
			int l= in.available();
			// We have 64000 bytes, some room for trailing dots
			while (l > 0 && offset < data.length - 10) {
				// Dont read more than space available   
				if ( l >= (data.length - offset) ) l=data.length - offset -1;   // Dont overfill buffer
				int t = in.read(data, offset, l);
				offset+=t;
				r+=t;
				l=in.available();
			}
			return r;
		}

		void Close() throws IOException {
			in.close();
			in=null;
		}
	}


	class POPOut  {
		private OutputStream out=null;

		POPOut( Socket s) throws IOException {
			out = s.getOutputStream();
		}

		void Close() throws IOException {
			out.close();
			out=null;
		}

		void WriteToStream( String s) throws IOException {
			if ( s.length() > 0) {
				for (int i=0; i< s.length(); i++) {
					out.write(s.charAt(i));
				}
			}
		}
	}                      
}
