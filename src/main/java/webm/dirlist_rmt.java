/*
 * Client side of a fixed-width binary request/reply protocol carried over a pair of data streams.
 * sendCommand writes a 42-byte header, an 8-byte command name, four '0' bytes and a 135-byte body
 * chosen by command. It then reads a fixed-size reply whose last byte must equal the client
 * version, and fills statusMessage, check_state, checkedBy, sessionToken, ssn or errorText from
 * it. flushRequest writes the stored request text. getListLength reads a 21-byte decimal length,
 * and receiveList reads that many bytes into listText, which totalListSize then scans. State set
 * by one call is reused by later ones; for example, the token from LOGIN is sent with AUTH1 and
 * LOGOUT.
 */
package webm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class dirlist_rmt
{
	public String userId = "";
	public String sessionToken = "";
	public String statusMessage = "";
	public String requestText = "";
	public String ssn = "";
	public String errorText = "";

	String authResponse = "";
	String listText = "";
	DataInputStream input;
	DataOutputStream output;
	String checkedBy = "";
	int check_state = 0;
	/**
	 * Starts as 42 zero bytes; sendCommand replaces it with the bytes of the padded header part it
	 * was given.
	 */
	byte [] header = new byte [42];
	/**
	 * Four ASCII '0' bytes written right after the 8-byte command name in every request.
	 */
	byte [] padding = "0000".getBytes();
	byte [] command;
	/**
	 * Every fixed-size reply must end with this byte, or sendCommand fails with a version or reset
	 * message.
	 */
	byte version = 10;
	int serverBuild;
	int maxlength = 64;
	String nulstr;
	String dblcrlf;
	String crlf;

	public dirlist_rmt(String request, DataInputStream in, DataOutputStream out, String from)
	{
		byte [] data = new byte[1];
		data[0] = (byte)0;
		// A single NUL character, used to terminate the fixed-width name, extension, length and
		// user fields.
		nulstr = new String(data,0,1);
		data = new byte[5];
		data[0] = (byte)13;
		data[1] = (byte)10;
		data[2] = (byte)13;
		data[3] = (byte)10;
		data[4] = (byte)0;
		// dblcrlf takes the first four bytes (CR LF CR LF) and crlf takes the first two.
		dblcrlf = new String(data,0,4);
		crlf = new String(data,0,2);
		// The request ends with a blank line, and its length including these four characters is
		// what sendCommand puts in the length field.
		requestText = request + dblcrlf;
		input = in;
		output = out;
		userId = from;
	}
	void logError(String s)
	{
	}

	/**
	 * Reads until 21 bytes arrive, the stream ends, or a read fails, then parses the trimmed text
	 * as a decimal number. Empty or unparseable text gives 0. After a short read the zero bytes
	 * left in the field fall below space, so trim removes them.
	 */
	public int getListLength()
	{
		int n_read = 0;
		int total_read = 0;
		int len = 0;
		byte [] lengthField = new byte[21];

		while (true)
		{
			try
			{
				n_read = input.read(lengthField,total_read,lengthField.length-total_read);
			}
			catch (IOException e)
			{
				logError("get_list_len()#1: Error: " + e);
				n_read = -1;
			}
			if (n_read != -1)
				total_read += n_read;
			if (n_read == -1 || total_read >= lengthField.length)
				break;
		}
		
		String ss = new String(lengthField);
		ss = ss.trim();
		try
		{
			if (ss.equals(""))
				len = 0;
			else
				len = Integer.parseInt(ss);
		}
		catch (Exception e)
		{
			logError("get_list_len()#2: " + e);
			len = 0;
		}
		return len;
	}

	/**
	 * Reads at most len bytes, in reads capped at 8192 bytes, and stops early at end of stream or
	 * on an error. For example, len 20000 takes reads of up to 8192, 8192 and 3616 bytes. A len of
	 * 0 or less returns "" without reading.
	 */
	public String receiveList(int len)
	{
		int n_read,total_read = 0;
		String response = "";
		byte [] data;
		if (len > 0)
		{
			// The initial capacity is capped so that a large announced length does not allocate
			// everything up front; the buffer grows as data arrives.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(len, 8192));
			byte [] chunk = new byte[8192];

			while (total_read < len)
			{
				try
				{
					n_read = input.read(chunk,0,Math.min(chunk.length,len-total_read));
				}
				catch (IOException e)
				{
					logError("rcvlist()#2: Error: " + e);
					n_read = -1;
				}
				if (n_read == -1)
					break;
				buffer.write(chunk,0,n_read);
				total_read += n_read;
			}
			data = buffer.toByteArray();
			response = new String(data);
		}

		// totalListSize later parses listText.
		return listText = response;
	}

	public void flushRequest()
	{
		byte [] request = requestText.getBytes();
		try
		{
			output.write(request,0,request.length);
			output.flush();
		}
		catch (Exception e)
		{
			logError("Error writing to socket: " + e);
		}
	}

	/**
	 * Sends with the header bytes left by the previous sendCommand call, or 42 zero bytes before
	 * any call.
	 */
	public boolean sendRequest(String cmd, String fname, String extension, boolean is_changed)
	{
		return sendCommand(cmd, fname, extension, is_changed, new String(header));
	}

	/**
	 * Returns false when the reply's last byte is not the version. Returns data[0]=='1' for CHKIN,
	 * CHKIN1, CHKOUT, STAT and ZONES, and true otherwise, including for commands that expect no
	 * reply. Write errors are only passed to logError, and the reply is still read.
	 */
	public boolean sendCommand(String cmd, String fname, String extension, boolean is_changed, String header_part)
	{
		int n_expected = 0;
		int n_read, total_read = 0;
		String ss;
		
		// Pads a short header so that at least 42 bytes exist for the fixed 42-byte write below.
		if (header_part.length() < 42)
			header_part += "                                          ";
		header = header_part.getBytes();
		System.out.print(cmd.charAt(0));

		// Fixed reply sizes for each command; any other command leaves n_expected at 0, so no
		// reply is read.
		if (cmd.equals("CHKIN") || cmd.equals("CHKIN1") || cmd.equals("CHKOUT") || cmd.equals("STAT"))
			n_expected = 44;
		else if (cmd.equals("ZONES") || cmd.equals("AUTH"))
			n_expected = 22;
		else if (cmd.equals("LOGIN") || cmd.equals("AUTH1") || cmd.equals("LOGOUT"))
			n_expected = 446;
		else if (cmd.equals("GETSSN"))
			n_expected = 17;
		else if (cmd.equals("GETERR"))
			n_expected = 40*4;

		// The command name is space-padded and cut to exactly 8 characters; for example, "STAT"
		// becomes "STAT    ".
		command = (cmd+"        ").substring(0,8).getBytes();
		// requestText length in decimal, padded to 20 characters and followed by NUL, which makes
		// 21 bytes.
		ss = Integer.toString(requestText.length()) + "                    ";
		ss = ss.substring(0,20) + nulstr;
		byte [] lengthField = ss.getBytes();

		ss = fname + nulstr;
		byte [] nameField = ss.getBytes();
		ss = extension + nulstr;
		byte [] extensionField = ss.getBytes();
		// Name and extension each fill 16 bytes: the text, a NUL, then zeros. Text longer than 15
		// characters makes the size negative, and the array creation throws.
		byte [] namePadding = new byte[16-fname.length()-1];
		byte [] extensionPadding = new byte[16-extension.length()-1];
		// userId is padded or cut to 80 characters and followed by NUL, which makes 81 bytes.
		ss = (userId + "                                                                                ").substring(0,80) + nulstr;
		byte [] userField = ss.getBytes();
		byte [] changedFlag = new byte[1];
		// The flag is 0 when is_changed is true and 1 otherwise; ZONES overrides it with ASCII
		// '2'.
		changedFlag[0] = (byte)(is_changed?0:1);
		if (cmd.equals("ZONES"))
			changedFlag[0] = (byte)'2';

		try
		{
			// Login-type commands put the first 42 bytes of the user field where the header goes.
			if (cmd.equals("LOGIN") || cmd.equals("AUTH1") || cmd.equals("LOGOUT"))
				output.write(userField,0,42);
			else
				output.write(header,0,42);

			output.write(command,0,8);
			output.write(padding,0,4);

			if (cmd.equals("GETSSN") || cmd.equals("GETERR"))
			{
				// GETSSN and GETERR send an all-zero 135-byte body.
				output.write(new byte[135]);
			}
			else if (cmd.equals("LOGIN") || cmd.equals("AUTH1") || cmd.equals("LOGOUT"))
			{
				int slen = 32;
				String blanks = "                                ";
				ss = sessionToken + blanks + blanks + blanks + blanks + "       ";
				// 32*4+7 = 135 characters: the token, space-padded or cut to that width.
				output.write(ss.getBytes(),0,slen+slen+slen+slen+7);
			}
			else
			{
				// This body is 21+16+16+81+1 = 135 bytes with single-byte characters, the same
				// size as the other two bodies.
				output.write(lengthField,0,lengthField.length);
				output.write(nameField,0,nameField.length);
				output.write(namePadding,0,namePadding.length);
				output.write(extensionField,0,extensionField.length);
				output.write(extensionPadding,0,extensionPadding.length);
				output.write(userField,0,userField.length);
				output.write(changedFlag,0,1);
			}
			output.flush();
		}
		catch (Exception e)
		{
			logError("sendreq(): Error writing to socket: " + e);
		}

		if (n_expected !=  0)
		{
			// A short read leaves zeros, so a last byte of 0 is reported as a reset by the server.
			byte data[] = new byte[n_expected];
			while (true)
			{
				try
				{
					n_read = input.read(data,total_read,data.length-total_read);
				}
				catch (IOException e)
				{
					logError("sendreq(): Error reading confirm/deny response: " + e);
					n_read = -1;
				}
				if (n_read != -1)
					total_read += n_read;
				if (n_read == -1 || total_read >= data.length)
					break;
			}

			if (data[data.length-1] != version)
			{
				if (data[data.length-1] != 0)
					statusMessage = "Wrong client version: " + version + ".  Server is " + data[data.length-1] + ".";
				else
					statusMessage = "Connection reset by server.";
				System.out.println("why=" + statusMessage);

				return false;
			}
			
			// For status replies, data[1] holds the state code '0' to '3', and the trimmed text
			// from index 2 is a user name. Text starting with '*' is a ready-made message shown as
			// it stands.
			if (!cmd.equals("AUTH") && !cmd.equals("AUTH1") && !cmd.equals("ZONES") && !cmd.equals("LOGIN") && !cmd.equals("LOGOUT"))
			{
				ss = ((new String(data)).substring(2)).trim();
				if (data[1] == '0')
				{
					statusMessage = "Authentication failure.";
					if (ss.equals("") || ss.startsWith(" "))
						statusMessage = "Never previously checked in or out.";
					else if (!ss.startsWith("*"))
						{statusMessage = "Checked in by " + ss + "."; checkedBy = ss;}
					else
						statusMessage = ss;
					check_state = 0;
				}
				else if (data[1] == '1')
				{
					if ((ss.equals("") || ss.startsWith(" ")) && (!(fname + nulstr).equals("")) && (!(extension + nulstr).equals("")))
						statusMessage = "Checked out anonymously.";
					else if (!ss.startsWith("*"))
						{statusMessage = "Checked out to " + ss + "."; checkedBy = ss;}
					else
						statusMessage = ss;
					check_state = 1;
				}
				else if (data[1] == '2')
				{
					if (ss.equals("") || ss.startsWith(" "))
						statusMessage = "Being checked in anonymously.";
					else if (!ss.startsWith("*"))
						{statusMessage = "Being checked in by " + ss + "."; checkedBy = ss;}
					else
						statusMessage = ss;
					check_state = 2;
				}
				else if (data[1] == '3')
				{
					if (ss.equals("") || ss.startsWith(" "))
						statusMessage = "Being checked out anonymously.";
					else if (!ss.startsWith("*"))
						{statusMessage = "Being checked out by " + ss + "."; checkedBy = ss;}
					else
						statusMessage = ss;
					check_state = 3;
				}
			}
			else if (cmd.equals("ZONES"))
				serverBuild = data[1];
			else
				statusMessage = "";

			if (cmd.equals("AUTH"))
			{
				authResponse = new String(data);
			}
			else if (cmd.equals("GETSSN"))
			{
				// Drops the trailing version byte.
				ssn = new String(data,0,data.length-1);
			}
			else if (cmd.equals("GETERR"))
			{
				// A first byte of zero means there is no error text.
				if (data[0] != 0)
					errorText = new String(data,0,data.length-1);
				else
					errorText = "";
			}
			else if (cmd.equals("LOGIN"))
			{
				ss = new String(data);
				// The LOGIN reply holds the token at characters 54 to 181 and a message from 182
				// on. The trailing version byte (10) is below space, so trim drops it. A non-empty
				// message gets the '*' prefix that the status branches treat as ready text.
				sessionToken = ss.substring(54,54+128).trim();
				statusMessage = ss.substring(54+128).trim();
				if (!statusMessage.equals(""))
				{
					System.out.println("LOGIN Error: " + statusMessage);
					statusMessage = "*" + statusMessage;
				}
			}
			else if (cmd.equals("AUTH1"))
			{
				statusMessage = (new String(data)).substring(54+128).trim();
				if (!statusMessage.equals(""))
				{
					System.out.println("AUTH1 Error: " + statusMessage);
					statusMessage = "*" + statusMessage;
				}
			}
			else if (cmd.equals("LOGOUT"))
			{
				statusMessage = (new String(data)).substring(54+128).trim();
				if (!statusMessage.equals(""))
				{
					System.out.println("LOGOUT Error: " + statusMessage);
					statusMessage = "*" + statusMessage;
				}
			}
			else
			{

				// Reached by CHKIN, CHKIN1, CHKOUT, STAT and ZONES.
				if (data[0] == '1')
					return true;
				else
					return false;
			}
		}
		
		return true;
	}

	/**
	 * Adds the decimal number in the first 20 characters of each line longer than 36 characters.
	 * Shorter lines and unparseable numbers are skipped. The scan stops at the first empty line,
	 * at the end of the text, or when the counted bytes reach listText's length. Each counted line
	 * adds its length plus 2 for a CRLF. For example, a 40-character line starting "1234" adds
	 * 1234 and counts 42.
	 */
	public int totalListSize()
	{
		int total = 0, consumed = 0;
		String s;
		lines listLines;
		int len = listText.length();

		listLines = new lines(listText);
		if (len > 0)
		do
		{
			s = listLines.nextLine();
			if (s == null || s.equals("") || s.length() <= 36)
				continue;
			try
			{
				total += Integer.parseInt(s.substring(0,20).trim());
			}
			catch (Exception e) {}
			consumed += s.length()+2;
		}while (s != null && !s.equals("") && consumed < len);

		return total;
	}
}
