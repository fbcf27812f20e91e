/*
 * Handles the local-disk side of transfers and reports overall progress as a percentage to a
 * Progress object. receiveFile copies a known number of bytes from a stream into a file, and
 * sendFile streams a file out, then waits for a one-byte acknowledgement. Both add to the shared
 * done count that updateProgress divides by total. openList opens a temporary list file and a
 * StringBuffer, addListEntry appends the same line to both, and closeList closes the file.
 * openList must run before addListEntry, because both targets are null until then.
 */
package webm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class filer
{
	String baseDir;
	static String emptyString = "";
	/**
	 * total is the denominator for every percentage; done is the amount finished so far, counted
	 * in steps by advanceProgress and in bytes by the transfer methods.
	 */
	int total = 0;
	int done = 0;
	Progress progress = null;
	File tempFile;
	DataOutputStream listOutput;
	StringBuffer serverList;
	/**
	 * Holds CR LF CR LF NUL; addListEntry writes its first two bytes as the line end.
	 */
	byte [] data = new byte[5];
	String dblcrlf;
	String crlf;

	public filer(int n_total, Progress progress, String dir)
	{
		baseDir = dir;
		total = n_total;
		this.progress = progress;
		data = new byte[5];
		data[0] = (byte)13;
		data[1] = (byte)10;
		data[2] = (byte)13;
		data[3] = (byte)10;
		data[4] = (byte)0;
		dblcrlf = new String(data,0,4);
		crlf = new String(data,0,2);
	}
	/**
	 * listItem must hold a 14-character timestamp, then a name of at least one character whose
	 * first character is dropped when the local path is built. Shorter input throws. Each entry is
	 * a 16-character hex stamp of the local file's modification time, the timestamp, "!*" and the
	 * name. Returns false once errorName is met or afterError is passed in as true.
	 */
	public boolean addListEntry(String site, String zone, String listItem, String errorName, boolean afterError)
	{
		String stamp = "                ";
		String timestamp = "              ";
		String filename = emptyString;
		File source;

		try
		{
			timestamp = listItem.substring(0,14);
			filename = listItem.substring(14);
			source = new File(baseDir + "/" + site + "/" + zone + filename.substring(1));
			if (filename.equals(errorName))
				afterError = true;
			if (afterError)
				stamp = (Long.toHexString(-source.lastModified()) + "                ").substring(0,16);
			else
				stamp = (Long.toHexString(source.lastModified()) + "                ").substring(0,16);
			byte [] stampBytes = stamp.getBytes();
			listOutput.write(stampBytes,0,stampBytes.length);
			byte [] timestampBytes = timestamp.getBytes();
			listOutput.write(timestampBytes,0,timestampBytes.length);
			byte [] marker = "!*".getBytes();
			listOutput.write(marker,0,marker.length);
			byte [] nameBytes = filename.getBytes();
			listOutput.write(nameBytes,0,nameBytes.length);
			listOutput.write(data,0,2);
		}
		catch (IOException e)
		{
			System.out.println("Error: addlist(): " + e);
		}

		// The in-memory copy is appended even when the file write failed.
		serverList.append(stamp);
		serverList.append(timestamp);
		serverList.append("!*");
		serverList.append(filename);
		serverList.append(crlf);
		return !afterError;
	}

	public void closeList()
	{
		try
		{
			if (listOutput != null)
				listOutput.close();
		}
		catch (IOException e)
		{
			logError("Error: closelist(): " + e);
		}
	}
	void logError(String s)
	{
	}
	public boolean deleteFile(String filename)
	{
		File f = new File(filename);
		try
		{
			return f.delete();
		}
		catch (Exception e)
		{
			logError("delete(): Error: " + e);
			return false;
		}
	}

	/**
	 * Returns the text after the last '/', for example "a/b/c.txt" gives "c.txt", or the whole
	 * string if it has no slash.
	 */
	public static String baseName(String dirFile)
	{
		int lastSlash = dirFile.lastIndexOf('/');
		if (lastSlash != -1)
			return dirFile.substring(lastSlash+1);
		return dirFile;
	}

	/**
	 * total must not be zero, since the integer division would throw.
	 */
	public void advanceProgress()
	{
		long percent;
		done += 1;

		/*
			Report progress in % to viewer
		*/
		percent = 100*done/total;
		progress.setPercent((int)percent);
	}
	public static long min(long n1, long n2)
	{
			if (n1 < n2)
					return n1;
			else
					return n2;
	}
	public boolean makeDirectory(String path)
	{
		return ensureDirectory("",path);
	}
	/**
	 * Creates the parents first by recursing with the child as topDir. Recursion stops when
	 * parentPath returns its input unchanged. Tracing "a/b": the inner call for "a" gets topDir
	 * "a" and creates nothing, then "a" and "a/b" are created on the way back. Only the result for
	 * this path is returned. Drive roots "c:" and "C:" are never created.
	 */
	public boolean ensureDirectory(String topDir, String path)
	{
		if (!path.equals("") && !path.equals(topDir))
			ensureDirectory(path,parentPath(path));
		if (!path.equals(topDir) && !path.equals("c:") && !path.equals("C:"))
		{
			File f = new java.io.File(path);
			if (!f.isDirectory())
			{
				boolean created = f.mkdir();
				if (created)
					logError("mkdir create: " + path);
				return created;
			}
			return true;
		}
		return false;
	}
	public void openList(String site, String zone, boolean no_list_subdirs)
	{
		// The temporary list file is named "~site~zone" inside baseDir; an open failure is only
		// printed.
		tempFile = new File(baseDir + "/~" + site + "~" + zone);
		serverList = new StringBuffer(65536);
		try
		{
			listOutput = new DataOutputStream(new FileOutputStream(tempFile));
		}
		catch (IOException e)
		{
			System.out.println("Error: " + e);
		}
	}
	/**
	 * A path without '/' comes back unchanged, which ends ensureDirectory's recursion.
	 */
	public static String parentPath(String path)
	{
		int lastSlash = path.lastIndexOf('/');
		if (lastSlash != -1)
			return path.substring(0,lastSlash);
		return path;
	}
	/**
	 * Copies exactly fileSize bytes into fullPath and returns "" on success or an error message.
	 * Reads are capped at the bytes still due, so data after this file stays in the stream. A
	 * fileSize of 0 reads nothing and leaves an empty file.
	 */
	String receiveFile(BufferedInputStream inputStream, String fullPath, long fileSize)
	{
		File f1 = new java.io.File(fullPath);
		BufferedOutputStream outputStream;
		try
		{
			outputStream = new BufferedOutputStream(new FileOutputStream(f1));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				f1 = new java.io.File(fullPath);
				outputStream = new BufferedOutputStream(new FileOutputStream(f1));
			}
			catch (Exception e1)
			{
				logError("Unable to create file " + fullPath + ": " + e1);
				e1.printStackTrace();
				return "Unable to create file " + fullPath + ": " + e1;
			}
		}

		int n_read;
		long total_read;
		byte [] buffer = new byte[8192];
		try
		{

			total_read = 0;
			while (true)
			{
				if (fileSize != 0)
					n_read = inputStream.read(buffer,0,(int)min(buffer.length,fileSize-total_read));
				else 
					n_read = 0;
				if (n_read == -1)
					return "Input stream ended prematurely.  Check Server job log.";
				outputStream.write(buffer,0,n_read);
				outputStream.flush();
				total_read += n_read;
				// Progress is reported after each chunk as done plus the bytes received so far.
				updateProgress(baseName(fullPath),total_read,fileSize,false);

				if (n_read == -1 || total_read >= fileSize)
					break;
			}
			outputStream.close();
		}
		catch (Exception e)
		{
			logError("Error: " + e);
			e.printStackTrace();
			return "Error: " + e;
		}
		finally
		{
			try
			{
				outputStream.close();
			}
			catch (IOException e) {}
		}
		// done moves forward by the whole file size only after a complete copy.
		done += fileSize;
		if (total_read < fileSize)
		{
			System.out.println("filer: " +fullPath + ": " + fileSize + " bytes expected. " + total_read + " received.");
			return "filer: " + fullPath + ": " + fileSize + " bytes expected. " + total_read + " received.";
		}
		return "";
	}
	/**
	 * Streams the file in 8192-byte chunks, then reads one acknowledgement byte; '1' means the
	 * server accepted it. An empty file sends no data, reads no acknowledgement and only reports
	 * progress. Returns "" on success or an error message.
	 */
	String sendFile(DataInputStream inputStream, DataOutputStream outputStream, String fullPath)
	{
		File f = new java.io.File(fullPath);
		BufferedInputStream fileStream = null;

		int n_read;
		long total_read = 0, f_length;
		byte [] buffer = new byte[8192];
		try
		{
			fileStream = new BufferedInputStream(new FileInputStream(f));
			f_length = f.length();
			if (f_length > 0)
			{
				try
				{
					total_read = 0;
					while (true)
					{
						n_read = fileStream.read(buffer,0,buffer.length);
						if (n_read != -1)
						{
							outputStream.write(buffer,0,n_read);
							outputStream.flush();
							total_read += n_read;
							updateProgress(baseName(fullPath),total_read,f_length,true);
						}
						if (n_read == -1)
							break;
					}
					fileStream.close();
					// End of stream before the acknowledgement is reported as a network error.
					if (inputStream.read(buffer,0,1) == -1)
					{
						logError("Network error.");
						return "Network error";
					}
					if (buffer[0] != '1')
					{
						logError("Server reported error.");
						return "Server reported error";
					}
				}
				catch (Exception e)
				{
					logError("Error: " + e);
					return "Error: " + e;
				}
			}
			else {
				updateProgress(baseName(fullPath),0,0,true);
			}
			done += f_length;
		}
		catch (java.io.FileNotFoundException e)
		{
			logError("Unable to open file " + fullPath + ": " + e);
			return "Unable to open file " + fullPath + ": " + e;
		}
		finally
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (IOException e) {}
		}
		if (total_read < f_length)
			return fullPath + ": " + f_length + " bytes to send. " + total_read + " sent.";
		return "";
	}
	/**
	 * Percent is 100*(done+received)/total, or 100 when total is 0; for example, total 1000, done
	 * 400 and received 100 give 50.
	 */
	public void updateProgress(String fileName, long received, long fileSize, boolean isSend)
	{
		long percent;
		received += done;

		/*
			Report overall progress in % to viewer
		*/
		if (total > 0)
			percent = 100*received/total;
		else
			percent = 100;
		progress.setPercent((int)percent);
	}

}
