package webm;

public class lines {
  private String text;
  private int pos;

	public lines(String s)
  {
    text = s;
    if (text == null) text = "";
    pos = 0;
	}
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
			Find lines end
		*/
		count = 2;
		int target = text.indexOf("\r\n",pos);
		if (target == -1)
		{
			count = 1;
			target = text.indexOf("\n",pos);
		}
		if (target == -1)
			target = text.indexOf("\r",pos);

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
