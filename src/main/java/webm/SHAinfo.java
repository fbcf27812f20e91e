package webm;

import java.security.MessageDigest;

public class SHAinfo
{
	//  fill len byte starting at a with c
	static void fillBytes(byte[] a, int start, byte c, int len)
	{
		for (int k = 0; k < len; k++) a[start++] = c;
	}

	//  convert srclen bytes beginning with src to destlen-1 characters, 6 bits per character
	public void encodeBits(byte[] src, int srclen, byte[] dest, int destlen)
	{
		int byteNo;
		int bitNo;
		int cell;
		int bitpos0;
		int o;
		cell = byteNo = bitNo = 0;

		// If the source would not fit, dest is returned unchanged.
		if (srclen*8/6 >= destlen) return;

		fillBytes(dest,0, (byte)0, destlen);

		//  build cells from bit sequence
		for (int k = 0; k < srclen*8; k++)
		{
			byteNo = k / 8;
			bitNo = k % 8;
			cell = k / 6;
			bitpos0 = k % 6;
			o = src[byteNo] & (1<<bitNo);
			if (o != 0) o = 1;
			dest[cell] = (byte)(dest[cell]|(o<<bitpos0));
		}

		// translate cells to output characters
		for (int k = 0; k < destlen-1; k++)
		{
			cell = dest[k];
			byte ch;
			if (cell >= 0 && cell < 26) ch = (byte)(cell + 'A');
			else if (cell >= 26 && cell < 52) ch = (byte)(cell + 'G');
			else if (cell >= 52 && cell < 62) ch = (byte)(cell - 4);
			else if (cell == 62) ch = (byte)44; // comma
			else if (cell == 63) ch = (byte)46; // dot
			else ch = '*';
			dest[k] = ch;
		}
	}

	/*
	*  Compute the SHA token for the challenge string.
	*  Returns null if no digest could be computed.
	*/
	public String sha1Token(String challenge)
	{
		byte[] digest = sha1Digest(challenge);
		byte[] resultBuffer = new byte[41];
		if (digest != null)
		{
			fillBytes(resultBuffer, 0, (byte)0, resultBuffer.length);
			// A 20-byte SHA-1 digest is 160 bits, which fills 27 cells. Cells 27 to 38 are 'A',
			// and 39 characters are emitted.
			encodeBits(digest, digest.length, resultBuffer, resultBuffer.length - 1); // create the 40-byte result (#41 is a terminating 0)
			String token = new String(resultBuffer).substring(0, 39);
			return token;
		}
		else return null;
	}

	//  SHA digest
	private byte[] sha1Digest(String challenge)
	{
		byte[] result = null;
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("SHA");
		}catch(Throwable tgh){System.err.println("Error: Initializing digestor: "+tgh);}

		if (md==null)return null;

		try{
			// getBytes uses the platform default charset, so a challenge with non-ASCII characters
			// can yield different tokens on different platforms.
			result = md.digest(challenge.getBytes());
			md.reset();
		}catch(Throwable tgh){System.err.println("Error: Digesting: "+tgh);}

		return result;
	}

}
