/*
 * Builds a text listing of every file and subdirectory beneath a directory, one CRLF-terminated
 * line per entry. Each entry reuses a 14-character field from a cache file when the file's
 * modification time matches the stamp stored in the cache. The constructor loads the cache, checks
 * that the directory exists, and then calls listDirectory. listDirectory recurses and calls
 * findCachedEntry for each entry. Errors are recorded in error and errorMessage and logged rather
 * than thrown.
 */
package webm;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class dirlist{

	public int count;
	public String listing = "";
	public DataInputStream input;
	public File cacheFile;
	public String cache;
	public String owner;
	public String label;
	public boolean error;
	public String errorMessage;
	int searchPos;

	/**
	 * The cache is read from "~owner~label" in cacheDir. A missing or unreadable cache file leaves
	 * an empty cache.
	 */
	dirlist(String owner,String label,String dir,String cacheDir,boolean freshen)
	{
		this.owner = owner;
		this.label = label;
		error = false;

		// The cache file is named "~" + owner + "~" + label inside cacheDir.
		cacheFile = new File(cacheDir+"/~"+owner+"~"+label);
		try
		{
			input = new DataInputStream(new FileInputStream(cacheFile));
			// The whole cache is read with one read call sized from the file length.
			byte[] bytes = new byte[(int)cacheFile.length()];
			input.read(bytes,0,bytes.length);
			cache = new String(bytes);
			input.close();
		}catch(FileNotFoundException fnfe){this.cache="";
		}catch(IOException ioe){this.cache="";logMessage("Error: "+ioe);
			try{input.close();}catch(IOException e){}
		}

		//  verify access to fsys
		if (dir.endsWith("/")||dir.endsWith("\\")) dir = dir.substring(0,dir.length()-1);
		File f = new File(dir+"/");
		if (f.exists())
		{
			// The base path is passed as listDirectory's owner and "" as the relative name, so
			// every child name starts with "/".
			listing = listDirectory(dir,"",freshen).toString();
		}
		else
		{
			listing = "";
			error = true;
			errorMessage = "Access failed: '"+dir+"'";
			logMessage(errorMessage);
		}

	}//dirlist()




void logMessage(String message)
{
	System.out.println(message);
}


	StringBuffer listDirectory(String owner,String dir,boolean freshen)
	{
		File file;
		String compact;

		String actualName = "";
		StringBuffer listing = new StringBuffer(4096);

		//  restore full pathname to file
		if (dir.startsWith("/")||dir.startsWith("\\")) actualName = owner+dir;
		else actualName = owner+"/"+dir;
		file = new File(actualName);

		if (file.isDirectory())
		{
			// A directory line is "D0" plus 19 spaces, then the cache field, a dot and the
			// relative path. The base directory itself, with its empty name, gets no line.
			if (dir.equals("")==false) listing.append("D0                   "+findCachedEntry(owner,dir,freshen)+"."+dir+"\r\n"); // include this if it is not the basedir
			// list() returns null when the directory cannot be read; that case is recorded as an
			// error.
			String fileList[] = file.list();
			if (fileList != null)
			{
			//  cycle through the entries inside dir
			for (int k=0;k<fileList.length;k++)
			{
				listing.append(listDirectory(owner,dir+"/"+fileList[k],freshen).toString());
			}//for(k)
			}
			else
			{// fsys is inaccessible
				error = true;
				errorMessage = "Access denied: '"+actualName+"'";
				logMessage(errorMessage);
			}
		}
		else
		{
			//  this is not a dir; the blank basedir itself is not listed
			if (dir.equals("")==false)
			{
				count++;
				String length = Long.toString(file.length())+" ";
				// Pads the length to 20 characters. For example, 1234 becomes "1234 " (5
				// characters) plus 15 spaces.
				String compactLength = length+"                    ".substring(0,20-length.length());
				compact = findCachedEntry(owner,dir,freshen);
				// Layout of a file line: a space, the 20-character length, the 14-character cache
				// field, ".", then the path.
				listing.append(" "+compactLength+compact+"."+dir+"\r\n"); // space-separated fields, leading space marks a file entry
			}
		}//	if (isdir) ... else ...
		return listing;
	}//listDirectory()




	/**
	 * Any character that is not a hex digit counts as 0.
	 */
	public static int hexValue(char c){
		if(      (c>='0')&&(c<='9')  ) return c-'0';
		else if( (c>='a')&&(c<='f')  ) return c-'a'+10;
		else if( (c>='A')&&(c<='F')  ) return c-'A'+10;
		else return 0;
	}//hexValue()
	/**
	 * Left-pads m to 16 digits, then adds each digit shifted 4 bits per position from the right.
	 * For example, "1F" gives 0x1F = 31. Any radix other than 16 returns -1.
	 */
	public static long parseHexLong(String m,int  radix){
		long n=0;
		String zeros="0000000000000000";
		m=m.trim();
		zeros=zeros.substring(0,16-m.length());
		m=zeros+m;
		if(radix==16){
			int L=m.length();
			for(int k=0;k<16;k++){
				int h=dirlist.hexValue(m.charAt(L-k-1));
				n+=((long)h)<<(4*k);
			}
		}
		else n=-1;
		return n;
	}

	/**
	 * Looks for a cache line ending in "!*." + name + CRLF, starting at searchPos so that lookups
	 * in listing order scan forward; on a miss it retries once from 0. The 14 characters before
	 * the match are the cache field, and the 16 before those are a hex stamp. When freshen is
	 * false and lastModified equals the stamp, the field is returned. Every other case returns 14
	 * spaces.
	 */
	public String findCachedEntry(String owner,String name,boolean freshen)
	{
		long ms=0;
		long stamp=0;
		String answer="";
		// name begins with "/", so owner+name forms the full path.
		File file = new File(owner+name);
		int spos = cache.indexOf("!*."+name+"\r\n",searchPos);
		if((spos==-1)&&(searchPos!=0)){
			searchPos=0;
			 spos = cache.indexOf("!*."+name+"\r\n",searchPos);
		}
		if((spos!=-1)&&(freshen==false))
		{
			searchPos=spos;
			stamp = dirlist.parseHexLong(cache.substring(spos-14-16, spos-14),16);
			try{
				ms = file.lastModified();
			}catch(Exception e)
			{
				System.out.print("Access denied: ");
				e.printStackTrace();
			}
			// lastModified returns 0 for a missing or unreadable file, so such entries get the
			// blank field.
			if(ms==0)
				System.out.println("File inaccessible: '"+name+"'");
			else if(ms==stamp)
				return cache.substring(spos-14,spos);
		}
		return "              ";
	}//dirlist.findCachedEntry()

	public String toString()
	{
		return listing;
	}//toString()

}//class dirlist
