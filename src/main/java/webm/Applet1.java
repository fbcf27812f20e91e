package webm;

import java.applet.Applet;

public class Applet1 extends Applet {
	boolean useSystemProperties = true;

	//Get a parameter value
	public String getParameterOrProperty(String key, String def) {
		// True until start runs, so calls made during init read system properties.
		if (useSystemProperties)
			return System.getProperty(key, def);
		else
			return (getParameter(key) != null ? getParameter(key) : def);
	}

	// Construct the applet
	public Applet1() {
	}

	// Initialize the applet
	public void init() {
		try {
			loadConfig();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty here; init prints any exception it throws and carries on.
	 */
	public void loadConfig() throws Exception {}

	// Start the applet
	public void start() {
		Webmaster.standalone = false;
		// Cleared before reading cabbase, so start reads the applet parameter instead of the
		// system property.
		useSystemProperties = false;
		String cabbase = getParameterOrProperty("cabbase", "localhost"); System.out.println("Parameter cabbase="+cabbase);
		// Base directory "websites" and the server named by cabbase, as four arguments.
		String[] args = { "-dir", "websites", "-server", cabbase };
		Webmaster.main(args);
	}

	// Stop the applet
	public void stop() {
	}

	// Destroy the applet
	public void destroy() {
	}

	// Get Applet information
	public String getAppletInfo() {
		return "Applet Information";
	}

	// Get parameter info
	public String[][] getParameterInfo() {
		return null;
	}

	//Main method
	public static void main(String[] args) {
		Webmaster.main(args);
	}
}
