/*
 * Stand-in for the mail server's admin SOAP service (https://HOST:7071/service/admin/soap/),
 * which can't be had on this machine. It is not that server: it keeps a small directory of
 * domains and accounts in memory and answers the requests that veldelor.VeldeLor sends,
 * computed from that directory. TLS uses a throw-away self-signed key made at start with keytool.
 *
 * Start: java stubs/AdminSoapStub.java PORT ADMIN_NAME ADMIN_PASSWORD DOMAIN...
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AdminSoapStub {

	static class Account {
		String name, id = UUID.randomUUID().toString(), password;
		boolean admin;
		Map<String, List<String>> attrs = new LinkedHashMap<>();
	}

	private static SSLContext sslContext;

	private final Map<String, String> domains = new LinkedHashMap<>();
	private final Map<String, Account> accounts = new TreeMap<>();
	private final Map<String, Boolean> tokens = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		HttpsServer server = new AdminSoapStub(args[1], args[2], Arrays.copyOfRange(args, 3, args.length)).serve(Integer.parseInt(args[0]));
		System.out.println("AdminSoapStub on https://127.0.0.1:" + server.getAddress().getPort() + "/service/admin/soap/");
	}

	public AdminSoapStub(String adminName, String adminPassword, String... domainNames) {
		for (String d : domainNames) {
			domains.put(d, UUID.randomUUID().toString());
		}
		domains.putIfAbsent(domainOf(adminName), UUID.randomUUID().toString());
		Account admin = newAccount(adminName, adminPassword);
		admin.admin = true;
	}

	public HttpsServer serve(int port) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.createContext("/service/admin/soap/", this::handle);
		server.start();
		return server;
	}

	private static synchronized SSLContext sslContext() throws Exception {
		if (sslContext == null) {
			File dir = java.nio.file.Files.createTempDirectory("stubkey").toFile();
			File store = new File(dir, "stub.p12");
			char[] pass = UUID.randomUUID().toString().toCharArray();
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
					"-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
					"-storepass", new String(pass), "-keypass", new String(pass)).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(store)) {
				ks.load(in, pass);
			}
			store.delete();
			dir.delete();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), null, null);
		}
		return sslContext;
	}

	private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(exchange.getRequestBody());
			Element header = (Element) doc.getElementsByTagNameNS("*", "Header").item(0);
			Element request = firstChild((Element) doc.getElementsByTagNameNS("*", "Body").item(0));
			body = answer(request, header == null ? "" : text(child(header, "authToken")));
		} catch (Fault f) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc(f.getMessage()) + "</faultstring></soap:Fault>";
		} catch (Exception e) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(e.toString()) + "</faultstring></soap:Fault>";
		}
		byte[] out = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
				+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	static class Fault extends Exception {
		Fault(String message) {
			super(message);
		}
	}

	private String answer(Element request, String token) throws Fault {
		String op = request.getLocalName();
		String ns = request.getNamespaceURI();
		String name = op.replaceFirst("Request$", "Response");
		StringBuilder sb = new StringBuilder();
		if (op.equals("AuthRequest")) {
			String user = text(child(request, "account"));
			Account a = accounts.get(user);
			boolean asAdmin = "urn:zimbraAdmin".equals(ns);
			if (a == null || !a.password.equals(text(child(request, "password"))) || (asAdmin && !a.admin)) {
				throw new Fault("authentication failed for " + user);
			}
			String t = UUID.randomUUID().toString().replace("-", "");
			tokens.put(t, asAdmin);
			sb.append("<authToken>").append(t).append("</authToken>");
			return wrap(name, ns, "", sb);
		}
		if (!Boolean.TRUE.equals(tokens.get(token))) {
			throw new Fault("no valid authtoken present");
		}
		switch (op) {
		case "CreateAccountRequest": {
			String user = request.getAttribute("name");
			checkFree(user);
			Account a = newAccount(user, request.getAttribute("password"));
			readAttrs(request, a.attrs);
			sb.append(account(a, null));
			break;
		}
		case "GetAccountRequest": {
			String user = text(child(request, "account"));
			Account a = accounts.get(user);
			if (a == null) {
				throw new Fault("no such account: " + user);
			}
			String attrs = request.getAttribute("attrs");
			sb.append(account(a, attrs.isEmpty() ? null : Arrays.asList(attrs.split(","))));
			break;
		}
		case "ModifyAccountRequest": {
			Account a = byId(request.getAttribute("id"));
			Map<String, List<String>> changes = new LinkedHashMap<>();
			readAttrs(request, changes);
			a.attrs.putAll(changes);
			sb.append(account(a, null));
			break;
		}
		case "AddAccountAliasRequest": {
			Account a = byId(request.getAttribute("id"));
			String alias = request.getAttribute("alias");
			checkFree(alias);
			a.attrs.computeIfAbsent("zimbraMailAlias", k -> new ArrayList<>()).add(alias);
			break;
		}
		case "GetDomainRequest": {
			String d = text(child(request, "domain"));
			if (!domains.containsKey(d)) {
				throw new Fault("no such domain: " + d);
			}
			sb.append("<domain name=\"").append(esc(d)).append("\" id=\"").append(domains.get(d)).append("\">")
					.append(attr("zimbraDomainName", d)).append(attr("zimbraId", domains.get(d))).append("</domain>");
			break;
		}
		// Finds a server only through the accounts whose zimbraMailHost lists it, because the stub
		// keeps no list of servers. A host with no accounts therefore gets the no-such-server
		// fault, whereas the real admin service knows its servers apart from their accounts.
		case "GetAllAccountsRequest": {
			String server = text(child(request, "server"));
			for (Account a : accounts.values()) {
				if (a.attrs.getOrDefault("zimbraMailHost", List.of()).contains(server)) {
					sb.append("<account name=\"").append(esc(a.name)).append("\" id=\"").append(a.id).append("\"/>");
				}
			}
			if (sb.length() == 0) {
				throw new Fault("no such server: " + server);
			}
			break;
		}
		// Ignores any search query and lists every account in name order, paged only by offset and
		// limit, whereas the real SearchDirectory returns just the entries its query matches.
		case "SearchDirectoryRequest": {
			List<Account> all = new ArrayList<>(accounts.values());
			int offset = Integer.parseInt(request.getAttribute("offset").isEmpty() ? "0" : request.getAttribute("offset"));
			int limit = Integer.parseInt(request.getAttribute("limit").isEmpty() ? "0" : request.getAttribute("limit"));
			int end = limit > 0 ? Math.min(all.size(), offset + limit) : all.size();
			List<String> asked = Arrays.asList(request.getAttribute("attrs").split(","));
			for (int i = Math.min(offset, end); i < end; i++) {
				sb.append(account(all.get(i), asked));
			}
			return wrap(name, ns, " more=\"" + (end < all.size()) + "\" searchTotal=\"" + all.size() + "\"", sb);
		}
		default:
			throw new Fault("unknown document: " + op);
		}
		return wrap(name, ns, "", sb);
	}

	private Account newAccount(String name, String password) {
		Account a = new Account();
		a.name = name;
		a.password = password;
		a.attrs.put("zimbraId", new ArrayList<>(List.of(a.id)));
		a.attrs.put("mail", new ArrayList<>(List.of(name)));
		accounts.put(name, a);
		return a;
	}

	private void checkFree(String name) throws Fault {
		for (Account a : accounts.values()) {
			if (a.name.equalsIgnoreCase(name) || a.attrs.getOrDefault("zimbraMailAlias", List.of()).contains(name)) {
				throw new Fault("email address already exists: " + name);
			}
		}
		if (!domains.containsKey(domainOf(name))) {
			throw new Fault("no such domain: " + domainOf(name));
		}
	}

	private Account byId(String id) throws Fault {
		for (Account a : accounts.values()) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		throw new Fault("no such account: " + id);
	}

	private static void readAttrs(Element request, Map<String, List<String>> into) {
		NodeList list = request.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i) instanceof Element && "a".equals(list.item(i).getLocalName())) {
				Element e = (Element) list.item(i);
				into.computeIfAbsent(e.getAttribute("n"), k -> new ArrayList<>()).add(e.getTextContent());
			}
		}
	}

	private static String account(Account a, List<String> asked) {
		StringBuilder sb = new StringBuilder("<account name=\"" + esc(a.name) + "\" id=\"" + a.id + "\">");
		a.attrs.forEach((n, values) -> {
			if (asked == null || asked.contains(n)) {
				values.forEach(v -> sb.append(attr(n, v)));
			}
		});
		return sb.append("</account>").toString();
	}

	private static String attr(String n, String value) {
		return "<a n=\"" + esc(n) + "\">" + esc(value) + "</a>";
	}

	private static String wrap(String name, String ns, String attributes, StringBuilder content) {
		return "<" + name + " xmlns=\"" + ns + "\"" + attributes + ">" + content + "</" + name + ">";
	}

	private static Element child(Element parent, String localName) {
		NodeList list = parent.getElementsByTagNameNS("*", localName);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	private static Element firstChild(Element parent) {
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element e) {
		return e == null ? "" : e.getTextContent().trim();
	}

	private static String domainOf(String name) {
		return name.substring(name.indexOf('@') + 1);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
