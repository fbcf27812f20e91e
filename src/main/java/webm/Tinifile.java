package webm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Tinifile
{
	String path = "";
	String contents = "";

	/**
	 * A '/' is inserted between directory and file name only when the directory does not already
	 * end with one.
	 */
	public Tinifile(String deviceAndDirectory, String filename)
	{
		trace("Tinifile.Tinifile()");
		path = deviceAndDirectory;
		if (!deviceAndDirectory.endsWith("/")) path = path+"/";
		path = path + filename;
	}

	void trace(String message)
	{
	}
	void reportError(String message)
	{
	}

	/**
	 * A missing file leaves contents as it was, so values from an earlier load remain.
	 */
	void load()
	{
		trace("Tinifile.read()");
		try
		{
			byte[] byteArray = null;
			long length = 0;
			File inFile = new File(path);
			DataInputStream dataInput = new DataInputStream(new FileInputStream(inFile));
			length = inFile.length();
			byteArray = new byte[(int)length];
			dataInput.read(byteArray,0,byteArray.length);
			contents = new String(byteArray);
			dataInput.close();
		}
		catch (FileNotFoundException fileNotFound)
		{
			// a missing ini file is not an error
		}
		catch (IOException ioe){reportError("Error reading ini file: "+ioe);}
	}

	void save()
	{
		trace("Tinifile.write()");
		try (DataOutputStream dataOutput = new DataOutputStream(new FileOutputStream(path)))
		{
			byte[] bytes = contents.getBytes();
			dataOutput.write(bytes,0,bytes.length);
		}
		catch (IOException ioe){reportError("Error writing ini file: "+ioe);}
	}

	/**
	 * The file is reread on every lookup. The value runs from the first '=' after the key to the
	 * next CRLF.
	 */
	String getValue(String key,String defaultValue)
	{
		trace("Tinifile.get()");

		int index = 0;
		int lineStart = 0;
		int lineEnd = 0;
		int equals = 0;

		load();

		if (!contents.endsWith("\r\n") && !contents.equals(""))	contents = contents + "\r\n";	// ensure a trailing line terminator

		// A match preceded by CRLF starts a line; the +2 skips that terminator.
		index = contents.indexOf("\r\n" + key + "=");
		if (index == -1)
		{
			// only accept a match on the first line
			index = contents.indexOf(key + "=");
			// Without a preceding CRLF, the key counts only at position 0, the start of the first
			// line.
			if (index > 0) index = -1;
		}
		else
		{
			index += 2;
		}
		if (index != -1)
		{
			lineStart = index;
			lineEnd = contents.indexOf("\r\n", lineStart);
			equals = contents.indexOf("=", lineStart);

			return contents.substring(equals+1, lineEnd);
		}
		else return defaultValue;
	}
	String getValueOrEmpty(String key)
	{
		trace("Tinifile.()");
		return getValue(key,"");
	}

	/**
	 * This replaces the line from the key to its CRLF, or appends a new line, and then writes the
	 * whole file back. As in getValue, the key must start a line.
	 */
	void setValue(String key, String value)
	{
		int index = 0;
		int lineStart = 0;
		int lineEnd = 0;

		trace("Tinifile.set()");
		load();

		if (!contents.endsWith("\r\n") && !contents.equals(""))	contents = contents + "\r\n";	// ensure a trailing line terminator

		index = ("\r\n" + contents).indexOf("\r\n" + key + "=");
		if (index != -1)
		{
			lineStart = index;
			lineEnd = contents.indexOf("\r\n", lineStart);
			contents = contents.substring(0, lineStart) + key + "=" + value + contents.substring(lineEnd);
		}
		else
		{
			contents = contents + key + "=" + value + "\r\n";
		}
		save();
	}
}
