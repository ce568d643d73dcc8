package gateway;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the SMS and MMS gateways of other companies: one HTTP server on 127.0.0.1 playing Dodoca (SOAP:
 * validateUser, getUserInfo, sendBatchMessage, getReceipt), Sylazo (SOAP: getAmount, sendMms, getMmsStates),
 * EachWe (form POST: method=sendsms, else the balance) and XCust (.../SendSms, .../GetBalance). It keeps accounts
 * and balances, prints and keeps each message it takes, and hands each delivery report out once. The SOAP
 * clients' fixed hosts reach it as their HTTP proxy.
 */
public class SmsGateway {
	private static final String DODOCA = "http://service.valrofen.com";
	private static final String SYLAZO = "http://service.webservice.sylazo.com";

	private static class Account {
		String password;
		String corpId;
		int balance;
		String expire;
	}

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<Integer, String> receipts = new HashMap<Integer, String>();
	private final List<String> mmsReports = new ArrayList<String>();
	/** each message taken, as printed */
	public final List<String> received = new ArrayList<String>();
	private final PrintStream out;
	private HttpServer server;

	/**
	 * @param accountList name:password:balance[:corpid], comma separated
	 */
	public SmsGateway(String accountList, PrintStream out) {
		this.out = out;
		for (String spec : accountList.split(",")) {
			String[] f = spec.trim().split(":");
			Account a = new Account();
			a.password = f[1];
			a.balance = Integer.parseInt(f[2]);
			a.corpId = f.length > 3 ? f[3] : null;
			a.expire = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
			accounts.put(f[0], a);
		}
	}

	/**
	 * @param port 0 for any free port
	 * @return the port it listens on
	 */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace(out);
				reply(ex, 500, e.toString());
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws Exception {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = ex.getRequestURI().getPath();
		if (body.trim().startsWith("<")) {
			Element op = firstElement(firstElement(DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement(), "Body"), null);
			Map<String, String> args = new HashMap<String, String>();
			for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					args.put(n.getLocalName(), n.getTextContent());
				}
			}
			String ns = op.getNamespaceURI();
			String result = DODOCA.equals(ns) ? dodoca(op.getLocalName(), args) : sylazo(op.getLocalName(), args);
			String ret = DODOCA.equals(ns) ? op.getLocalName() + "Return" : "out";
			reply(ex, 200, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ns:" + op.getLocalName()
					+ "Response xmlns:ns=\"" + ns + "\"><ns:" + ret + ">" + escape(result) + "</ns:" + ret + "></ns:" + op.getLocalName()
					+ "Response></soap:Body></soap:Envelope>");
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : (body + "&" + ex.getRequestURI().getRawQuery()).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		if (path.endsWith("/SendSms") || path.endsWith("/GetBalance")) {
			reply(ex, 200, xcust(path.endsWith("/SendSms"), form));
		} else {
			reply(ex, 200, eachwe(form));
		}
	}

	private Account login(String name, String password) {
		Account a = accounts.get(name);
		return a != null && a.password.equals(password) ? a : null;
	}

	/**
	 * Takes a message to the phones if the account can pay for them.
	 * 
	 * @return the phones taken, null when the balance is short
	 */
	private String[] take(String channel, String name, Account a, String phones, String text) {
		String[] list = phones.split("[;,]");
		if (a.balance < list.length) {
			return null;
		}
		a.balance -= list.length;
		String line = "[" + channel + "] " + name + " -> " + String.join(",", list) + ": " + text;
		received.add(line);
		out.println(line);
		return list;
	}

	private String dodoca(String op, Map<String, String> args) {
		Account a = login(args.get("account"), args.get("password"));
		switch (op) {
		case "validateUser":
			return a == null ? "0" : "1";
		case "getUserInfo":
			return a == null ? "-2" : String.valueOf(a.balance);
		case "sendBatchMessage":
			String phones = args.get("destmobile"), text = args.get("msgText");
			if (a == null) {
				return "-2";
			}
			if (text == null || text.isEmpty()) {
				return "-6";
			}
			if (phones == null || phones.isEmpty()) {
				return "-7";
			}
			String[] taken = take("dodoca", args.get("account"), a, phones, text);
			if (taken == null) {
				return "-1";
			}
			int task = receipts.size() + 1000;
			receipts.put(task, String.join(":DELIVRD;", taken) + ":DELIVRD");
			return String.valueOf(task);
		case "getReceipt":
			String receipt = a == null ? null : receipts.put(Integer.parseInt(args.get("taskID")), "");
			return receipt == null ? "" : receipt;
		default:
			throw new IllegalArgumentException("Unknown Dodoca operation " + op);
		}
	}

	private String sylazo(String op, Map<String, String> args) throws Exception {
		switch (op) {
		case "getAmount":
			Account a = login(args.get("in0"), args.get("in1"));
			return a == null ? "-1" : String.valueOf(a.balance);
		case "sendMms":
			a = login(args.get("in1"), args.get("in2"));
			Element mms = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(args.get("in0").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			String spnumber = mms.getElementsByTagName("spnumber").item(0).getTextContent();
			String text = mms.getElementsByTagName("subject").item(0).getTextContent() + " (" + mms.getElementsByTagName("page").getLength() + " pages, "
					+ mms.getElementsByTagName("img").getLength() + " images)";
			String[] taken = a == null ? null : take("sylazo mms", args.get("in1"), a, mms.getElementsByTagName("phone").item(0).getTextContent(), text);
			if (taken == null) {
				return a == null ? "-1" : "-2";
			}
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			for (String phone : taken) {
				mmsReports.add("<result><spnumber>" + spnumber + "</spnumber><phone>" + phone + "</phone><status>DELIVRD</status><sendtime>" + time
						+ "</sendtime></result>");
			}
			return String.valueOf(taken.length);
		case "getMmsStates":
			if (login(args.get("in0"), args.get("in1")) == null) {
				return "-1";
			}
			if (mmsReports.isEmpty()) {
				return "0";
			}
			String states = "<smsResult>" + String.join("", mmsReports) + "</smsResult>";
			mmsReports.clear();
			return states;
		default:
			throw new IllegalArgumentException("Unknown Sylazo operation " + op);
		}
	}

	private String eachwe(Map<String, String> form) {
		Account a = login(form.get("username"), form.get("password"));
		String result;
		if (a == null) {
			result = "<error>2</error><message>login failed</message>";
		} else if (form.get("method") == null) {
			result = "<error>0</error><remainder>" + a.balance + "</remainder><expire>" + a.expire + "</expire>";
		} else if (!"sendsms".equals(form.get("method"))) {
			result = "<error>4</error><message>unknown method</message>";
		} else if (form.get("mobile") == null || form.get("mobile").isEmpty() || form.get("msg") == null || form.get("msg").isEmpty()) {
			result = "<error>5</error><message>mobile or msg empty</message>";
		} else {
			result = take("eachwe", form.get("username"), a, form.get("mobile"), form.get("msg")) == null ? "<error>6</error><message>quota used up</message>"
					: "<error>0</error><message>ok</message>";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + result + "</response>";
	}

	private String xcust(boolean send, Map<String, String> form) {
		String result;
		if (!send) {
			result = "<double xmlns=\"http://tempuri.org/\">-1</double>";
			for (Account a : accounts.values()) {
				if (a.corpId != null && a.corpId.equals(form.get("CoreId"))) {
					result = "<double xmlns=\"http://tempuri.org/\">" + a.balance + "</double>";
				}
			}
			return result;
		}
		Account a = login(form.get("Userid"), form.get("Password"));
		String phone = form.get("Phone"), content = form.get("Content");
		int code;
		if (a == null || a.corpId == null || !a.corpId.equals(form.get("CoreId"))) {
			code = -20;
		} else if (phone == null || phone.isEmpty()) {
			code = -40;
		} else if (content == null || content.isEmpty()) {
			code = -50;
		} else {
			String[] taken = take("xcust", form.get("Userid"), a, phone, content);
			code = taken == null ? -30 : taken.length;
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><int xmlns=\"http://tempuri.org/\">" + code + "</int>";
	}

	private static Element firstElement(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("No element " + localName + " in " + parent.getNodeName());
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
