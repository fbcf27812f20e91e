package webm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class netstr extends Thread
{
	public int responseCode;
	public String responseMessage = "";
	public String contentEncoding = "";
	public int contentLength;
	public String contentType = "";

	public ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(8192);
	public HttpURLConnection connection;
	private URL url;
	private String urlText;
	private boolean postRequest;
	private boolean reportErrors = true;

	public netstr(String url)
	{
		setUrl(url,false,true);
	}

	public void setUrl(String url, boolean post, boolean report)
	{
		reportErrors = report;
		if (url.indexOf("://") != -1)
			urlText = url;
		else
			urlText = "http://" + url;
		try
		{
			setConnectionUrl(new URL(urlText),post);
		}
		catch (MalformedURLException e)
		{
			System.out.println("netstr: Error creating URL: " + e);
		}
	}

	public void setConnectionUrl(URL urlx, boolean post)
	{
		url = urlx;
		responseBuffer = new ByteArrayOutputStream(8192);
		postRequest = post;
	}

	public void run()
	{
	}
	public String getText()
	{
		return getText(null);
	}
	public byte[] getBytes()
	{
		return getBytes(null);
	}
	public String getText(String s)
	{
		fetch(s);
		return responseBuffer.toString();
	}
	public byte[] getBytes(String s)
	{
		fetch(s);
		return responseBuffer.toByteArray();
	}
	void fetch(String s)
	{
		BufferedInputStream inputStream = null;
		String message = "";
		byte [] inputBytes;
		int bytesRead;
		// Once set, POST stays on for later fetches until setConnectionUrl resets the flag.
		if (s != null)
			postRequest = true;

		try
		{
			connection = (HttpURLConnection)url.openConnection();
			if (connection != null)
			{
				if (postRequest)
				{
					if (s == null)
						s = "";
					try
					{
						connection.setRequestMethod("POST");
					}
					catch (ProtocolException pe)
					{
						System.out.println("jvhsm#1:Unable to set POST request method!");
					}
					connection.setDoOutput(true);
					BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
					int remaining = s.length();
					// The whole body goes out in one write; an empty body writes zero bytes.
					do
					{
						byte [] buffer = s.getBytes();
					  outputStream.write(buffer,0,buffer.length);
						outputStream.flush();
						remaining -= buffer.length;
					}
					while (remaining > 0);
					outputStream.close();
				}
				if (postRequest)
					inputStream = new BufferedInputStream(connection.getInputStream());
				else
					inputStream = new BufferedInputStream(url.openStream());
				inputBytes = new byte[8192];
				// Clears the previous response, so a repeated fetch does not append to it.
				responseBuffer.reset();
				while ((bytesRead = inputStream.read(inputBytes,0,inputBytes.length)) > 0)
					responseBuffer.write(inputBytes,0,bytesRead);
				inputStream.close();

				responseCode = connection.getResponseCode();
				responseMessage = connection.getResponseMessage();
				contentEncoding = connection.getContentEncoding();
				contentLength = connection.getContentLength();
				contentType = connection.getContentType();
			}
		}
		catch (IOException e)
		{
			message = "I/O Error: " + e.toString();
		}
		catch (Exception e)
		{
			message = "Invalid URL for request: " + urlText;
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (inputStream != null)
					inputStream.close();
			}
			catch (IOException e) {}
		}
		if (!message.equals(""))
		{
			// With reportErrors off, only a generic line is printed.
			if (reportErrors)
				System.out.println("netstr: " + message);
			else 
				System.out.println("netstr: IO/Error.");
		}
	}
}
