package nds.portal;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import nds.control.web.WebUtils;

/**
 * Stand-in for the application server's JNDI: binds only the mail session named by setting jndi.mailsession,
 * a javax.mail Session to the SMTP server of settings mail.smtp.host and mail.smtp.port.
 */
public class MailContextFactory implements InitialContextFactory {
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "lookup":
				if (!String.valueOf(args[0]).equals(WebUtils.getProperty("jndi.mailsession", "mail/MailSession"))) {
					throw new NameNotFoundException(String.valueOf(args[0]));
				}
				Properties props = new Properties();
				props.put("mail.smtp.host", WebUtils.getProperty("mail.smtp.host", "127.0.0.1"));
				props.put("mail.smtp.port", WebUtils.getProperty("mail.smtp.port", "25"));
				return Session.getInstance(props);
			case "close":
				return null;
			default:
				throw new OperationNotSupportedException(method.getName());
			}
		});
	}
}
