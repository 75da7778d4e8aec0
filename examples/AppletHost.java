/*
 * Runs ClientApplet outside a browser. An AppletStub answers getParameter from the positional
 * command-line arguments and reports the applet as active. It returns no document base, code base
 * or context, and then init() and start() run in that order, as a browser would call them.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

/**
 * Plays the browser's applet host for ClientApplet, nothing more: the parameters host, port,
 * user and pass come from the command line, then init() and start().
 * java -cp target/classes:AbsoluteLayout.jar examples/AppletHost.java host port user pass
 */
public class AppletHost {
	public static void main(final String[] args) {
		final String[] names = { "host", "port", "user", "pass" };
		alvodor.ClientApplet applet = new alvodor.ClientApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return null;
			}

			public URL getCodeBase() {
				return null;
			}

			public String getParameter(String name) {
				// Stops at the shorter of names and args, so a parameter without its argument (for
				// example only host and port given) reads as null, as does any name not in the
				// list.
				for (int i = 0; i < names.length && i < args.length; i++)
					if (names[i].equals(name))
						return args[i];
				return null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		applet.init();
		applet.start();
	}
}
