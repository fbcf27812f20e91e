package webm;

/**
 * Splits text at CRLF, LF or CR.
 */
public class lines {
  private String text;
  private int pos;

	public lines(String s)
  {
    text = s;
    if (text == null) text = "";
    pos = 0;
	}
	/**
	 * Counts lines up to the first empty one and restores the read position.
	 */
	public int count()
	{
int oldPos = pos;
String s = "";
int ret = 0;
while ((s = nextLine()) != null && !s.equals(""))
ret++;

pos = oldPos;
return ret;
	}
	/**
	 * "a\n\nb" gives "a", "", "b", then null. A trailing line end adds no empty line.
	 */
	public String nextLine()
	{
		/*
			Return each line in text with line end stripped.
			Recognizes CRLF, LF or CR as end-of-line
		*/

		int count = 0;

		if (pos >= text.length())
			return null;

		/*
			Find lines end: the first CR or LF, two characters for a CRLF
		*/
		count = 1;
		int target = text.indexOf("\n",pos);
		int cr = text.indexOf("\r",pos);
		if (cr != -1 && (target == -1 || cr < target))
			target = cr;
		if (text.startsWith("\r\n",target))
			count = 2;

		String s = "";
		if (target != -1)
		{
			s = text.substring(pos,target);
			pos = target+count;
		}
		else
		{
			s = text.substring(pos);
			pos = text.length();
		}
		return s;
	}
}
