package nds.control.web;

/**
 * Stand-in for the Portal's registry of web application actors.
 */
public class ServletContextManager {
	static final ServletContextManager instance = new ServletContextManager();
	final nds.util.Configurations configurations = new nds.util.Configurations("portal.properties");
	private final AttachmentManager attachmentManager = new AttachmentManager();

	/**
	 * @param name nds.web.configs, nds.web.webController or nds.web.AttachmentManager
	 */
	public Object getActor(String name) {
		switch (name) {
		case "nds.web.configs":
			return configurations;
		case "nds.web.webController":
			return ClientControllerWebImpl.getInstance();
		case "nds.web.AttachmentManager":
			return attachmentManager;
		default:
			return null;
		}
	}
}
