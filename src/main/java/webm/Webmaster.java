/*
 * Reads command-line options into static settings shared by the whole class, then lets non-empty
 * entries in webmst.ini under the base directory replace several of them. main parses the
 * arguments, checks that a base directory and server are known, normalizes the base directory and
 * reads the ini file. Only then does it call init, which creates the main frame and the action
 * handler. If the base directory or server is missing, the frame is shown at once with a logged
 * message, and normalization and the ini step are skipped.
 */
package webm;

import java.awt.Frame;

public class Webmaster
{
  /**
   * The dialog passed to init, kept for later use by this instance.
   */
  Info1             infoDialog;
  /**
   * Static, so that code holding no Webmaster reference can reach the handler once init has run;
   * it is null before then.
   */
  static actions       actionHandler;
  static NewFrame1     mainFrame;
  static String        baseDir        = "";
  static String        server         = "";
  static String        user           = "";
  static String        password       = "";
  static String        command        = "";
  static String        hsmPath        = "";    //**** HSM *************;
  static String        hsmServer      = "";    //**** HSM *************;
  static boolean       refreshButton  = true;
  static boolean       getButton      = true;
  static boolean       zoneStatus     = true;
  static boolean       beep           = true;
  static boolean       hasNextServer  = false;
  static boolean       standalone     = true;
  static boolean       autoUpgrade    = false;
  static boolean       forceUpgrade   = false;

  public void init(Info1 infoDialog)
  {
    this.infoDialog = infoDialog;
    mainFrame = new NewFrame1(this);
    mainFrame.setVisible(false);
    // The frame is kept off-screen and zero-sized until fitWindow sizes and centres it.
    mainFrame.setLocation(-10000,-10000);
    mainFrame.setSize(0, 0);
    actionHandler = new actions(this);
  }


  /**
   * Arguments: [basedir] [server] [-user userid] [-pass password] [-cmd command]
   * [-dir basedir] [-server server] [-hsmpth path] [-hsmsvr server] and flags.
   * Settings from webmst.ini in the base directory are read afterwards.
   */
  public static void main(String[] args)
  {
    System.out.println("Webmaster initializing...");
    Info1 id = new Info1(new Frame(), "  Webmaster initializing...  ");
    Webmaster webm = new Webmaster();
    boolean  argError = false;
    try
    {
      for(int ii=0;ii<args.length;ii++)
      {
        // A null entry ends parsing; any later arguments are ignored.
        if(args[ii]==null) break;
        // Options that take a value consume the next argument; a missing value throws, and the
        // catch below reports it as an argument error.
        if(args[ii].equals("-user"))
          user = args[++ii];
        else if(args[ii].equals("-pass"))
          password = args[++ii];
        else if(args[ii].equals("-cmd"))
          command = args[++ii];
        else if(args[ii].equals("-dir"))
          baseDir = args[++ii];
        else if(args[ii].equals("-server"))
          server = args[++ii];
        else if(args[ii].equals("-hsmpth"))   //**** HSM *************;
          hsmPath = args[++ii];               //**** HSM *************;
        else if(args[ii].equals("-hsmsvr"))   //**** HSM *************;
          hsmServer = args[++ii];             //**** HSM *************;
        else if(args[ii].equals("-refbtn"))
          refreshButton = true;
        else if(args[ii].equals("-nogetbtn"))
          getButton = false;
        else if(args[ii].equals("-nobeep"))
          beep = false;
        else if(args[ii].equals("-zonsts"))
          zoneStatus = true;

        else if(args[ii].equals("-norefbtn"))
        {
          // -norefbtn clears both buttons, but -refbtn sets only refreshButton. So "-norefbtn
          // -refbtn" leaves getButton false.
          refreshButton = false;
          getButton     = false;
        }
        else if(args[ii].equals("-nozonsts"))
          zoneStatus = false;

        else if(args[ii].equals("-autoupgd"))
          autoUpgrade = true;

        else if(args[ii].equals("-forcupgd"))
          forceUpgrade = true;

        else if(args[ii].equals("-banner"))
          id.setVisible(true);
        else if(!args[ii].startsWith("-"))
        {
          // Only positions 0 and 1 may hold bare values. "C:\web srv1" sets baseDir and server,
          // but "-user bob C:\web" puts C:\web at index 2 and exits with an error.
          if(ii==0)
            baseDir = args[ii];
          else if (ii==1)
            server = args[ii];
          else
          {
            System.out.println("Argument error: '"+args[ii]+"'");
            System.exit(1);
          }
        }
        else
        {
          System.out.println("Argument error: '"+args[ii]+"'");
          System.exit(1);
        }
      }
      if(baseDir.equals("") || server.equals(""))
      {
        // init must run before actionHandler.log, because the handler does not exist until init
        // creates it.
        webm.init(id);
        mainFrame.setVisible(true);
        actionHandler.log("Missing parms: basedir and/or server.");
        argError = true;
      }

      // normalize the base directory: forward slashes, no trailing slash
      if(!argError)
      {
        // Each pass either replaces one backslash or trims one trailing slash, and the loop stops
        // when neither applies. "C:\web\" becomes "C:/web/" and then "C:/web".
        while(true)
        {
          int slash  = -1;
          if((slash = baseDir.indexOf("\\")) != -1)
            baseDir = baseDir.substring(0,slash) + "/" + baseDir.substring(slash+1);
          else if(baseDir.endsWith("/"))
              baseDir = baseDir.substring(0, baseDir.length()-1);
          else break;
        }
      }
    }
    catch(ArrayIndexOutOfBoundsException ex)
    {
      // Only the final argument can run past the end of args, so it is the option whose value is
      // missing.
      System.out.println("Argument error: '"+args[args.length-1]+"' needs a value");
      System.exit(1);
    }
    catch(Exception ex)
    {
    }
    //*********** need to read tini file ***************;
    if(!argError)
    {
      String value;
      // The ini file is looked up in the already normalized base directory. A BaseDir entry inside
      // it then replaces baseDir exactly as written.
      Tinifile ti = new Tinifile(baseDir,"webmst.ini");

      // An empty or absent ini entry keeps the command-line value, while a non-empty one overrides
      // it.
      if(!(value = ti.getValueOrEmpty("AutoUser")).equals(""))
        user = value;

      if(!(value = ti.getValueOrEmpty("AutoPass")).equals(""))
        password = value;

      if(!(value = ti.getValueOrEmpty("AutoCmd")).equals(""))
        command = value;

      if(!(value = ti.getValueOrEmpty("BaseDir")).equals(""))
        baseDir = value;

      if(!(value = ti.getValueOrEmpty("Server")).equals(""))
        server = value;

      // Only whether next_server has a value matters here; the value itself is not kept.
      value = ti.getValueOrEmpty("next_server");
      if(!value.equals("")) hasNextServer = true;

      // init runs after the ini step, so the frame and handler are built with the final settings.
      webm.init(id);
      // When a command is given, the frame stays hidden at its off-screen, zero-size placement.
      if(command.equals(""))
        mainFrame.setVisible(true);
    }
  }
}//end of class Webmaster
