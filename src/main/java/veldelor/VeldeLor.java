/*
 * A command-line client that drives an admin SOAP endpoint through the javax.xml.soap API. main
 * first gets an admin auth token, then picks one request helper by args[0] and passes it that
 * token and the endpoint URL. Each helper builds a fresh message and puts the token in a
 * urn:zimbra context header. It adds one request element in the urn:zimbraAdmin namespace, sends
 * it, and turns the reply body into a string or map. A SOAP fault is reported as "ERROR" plus its
 * faultstring. Apart from the token and URL passed as arguments, no state carries over between
 * calls.
 */
package veldelor;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All members are static and keep no fields, so each call stands alone. The auth-token methods
 * must run before the others, because every other request needs the token in its header.
 */
public class VeldeLor {

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) throws NoSuchAlgorithmException {
		try {
			// The endpoint comes from the veldelor.url system property and falls back to a
			// built-in default when that property is unset.
			URL url = new URL(System.getProperty("veldelor.url", "https://203.0.113.10:7071/service/admin/soap/"));

			// The token comes back as an empty string when the reply holds no authToken element or
			// a SOAPException was caught. The check below relies on that.
			String token = getAdminAuthToken("soapadmin@accounts.example", "<ADMIN_PASSWORD>", url);

			if (!token.isEmpty()) {
				// args[0] selects the command and most commands also read args[1], so a missing
				// argument throws and lands in the outer catch. The tests are separate ifs rather
				// than else-if, but the values differ, so at most one branch runs. "alias",
				// "search", "gad" and "gaa" must match exactly, while "modify" and "create" ignore
				// case.
				if (args[0].equals("alias")) {
					String id = GetAccountID(args[1], token, url);
					// GetAccountID marks a SOAP fault by returning a string that starts with
					// "ERROR", so this prefix test separates a fault from an account id.
					if (id.startsWith("ERROR")) {
						System.out.println(id);
					} else {
						// The alias to add is fixed here rather than read from the arguments;
						// args[1] only names the account that gets it.
						String alias = "johnd1@mail.example";
						String response = AddAccountAlias(id, token, alias, url);
						System.out.println("Get Account Request Response Map");
						System.out.println("" + response);
					}
				}
				
				if (args[0].equalsIgnoreCase("modify")) {
					String id = GetAccountID(args[1], token, url);
					if (id.startsWith("ERROR")) {
						System.out.println(id);
					} else {
						// Only these keys come back in the result, because ModifyAccount keeps
						// just the echoed attributes whose names were in the request map.
						Map<String, String> test_map = new HashMap<>();
						test_map.put("cn", "JOHN");
						test_map.put("sn", "DOE");
						Map<String, String> response = ModifyAccount(id, token, test_map, url);
						System.out.println("Get Account Request Response Map");
						// The map step returns each entry unchanged. The printed order follows
						// HashMap iteration, which has no fixed order.
						response.entrySet().stream().map((entry) -> entry).forEachOrdered((entry) -> {
							System.out.println("Key = " + entry.getKey() + " Value = " + entry.getValue());
						});
					}
				}
				
				if (args[0].equalsIgnoreCase("create")) {
					String user_name = "john.doe.testing@mail.example";
					String user_password = "<USER_PASSWORD>";
					// These keys become <a n="key">value</a> children of the create request. The
					// same map later filters which attributes of the reply are kept.
					Map<String, String> attr = new HashMap<>();
					attr.put("givenName", "John Doe");
					attr.put("sn", "Doe");
					attr.put("zimbraMailHost", "mailhost.example");
					attr.put("legacyPo", "Example Support");
					attr.put("legacyBo", "Example Support Outsourced");
					attr.put("legacyUid", "john.doe.testing");
					attr.put("description", "Free");
					attr.put("mobile", "+910000000000");
					attr.put("title", "Technical Project Manager");
					attr.put("legacyEmployeeDeptName", "Example Dept");
					attr.put("st", "New Delhi");
					attr.put("zimbraAccountStatus", "active");
					attr.put("zimbraCOSId", "7c2a4602-b3f6-464a-9b3e-bdd4146c4918");
					attr.put("legacyDateOfRetirement", "20181231000000Z");
					Map<String, String> response = CreateAccount(user_name, user_password, token, attr, url);
					System.out.println("Create Account Request Response Map");
					response.entrySet().stream().map((entry) -> entry).forEachOrdered((entry) -> {
						System.out.println("Key = " + entry.getKey() + " Value = " + entry.getValue());
					});
				}
				
				//[Account Name, Request Attributes]
				if (args[0].equals("search")) {

					// args[2] is a comma-separated list of attribute names, sent as the attrs
					// attribute of the request, for example "cn,sn".
					String attrs = args[2];
					Map<String, String> response = GetAccountRequest(args[1], token, url, attrs);
					System.out.println("Get Account Request Response Map");
					response.entrySet().stream().map((entry) -> entry).forEachOrdered((entry) -> {
						System.out.println("Key = " + entry.getKey() + " Value = " + entry.getValue());
					});
				}
				if(args[0].equals("gad")){
					// args[1] is a domain name, looked up by name on the server.
					String domain = args[1];
					Map<String, String> response = GetAllDomain(token, url, domain);
					System.out.println("Get Domain Request Response Map");
					response.entrySet().stream().map((entry) -> entry).forEachOrdered((entry) -> {
						System.out.println("Key = " + entry.getKey() + " Value = " + entry.getValue());
					});
				}if(args[0].equals("gaa")){
					// args[1] is a server name whose accounts are listed as name-to-id pairs.
					String server = args[1];
					Map<String, String>  response = GetAllAccounts(token, url, server);
					System.out.println("Get Domain Request Response Map");
					response.entrySet().stream().map((entry) -> entry).forEachOrdered((entry) -> {
						System.out.println("Key = " + entry.getKey() + " Value = " + entry.getValue());
					});
				}
			} else {
				System.err.println("Token Value not found");
			}
		} catch (Exception e) {
			System.err.println("Error in SOAP Request");
			e.printStackTrace();
		}
	}

	/**
	 * Sends CreateAccountRequest with name and password attributes and one <a n="..."> child per
	 * attr entry. It returns the echoed attributes whose names were in attr, with values joined by
	 * commas. On a SOAP fault the map holds only "ERROR". If an exception is caught, whatever had
	 * been collected is returned, usually an empty map.
	 */
	public static Map<String, String> CreateAccount(String user_email, String user_password, String auth_token, Map<String, String> attr, URL url) {
		Map<String, String> response = new HashMap<>();
		try {
			SSLUtilities.trustAllHostnames();
			SSLUtilities.trustAllHttpsCertificates();

			// Request
			MessageFactory messagefactory = MessageFactory.newInstance();
			SOAPMessage message = messagefactory.createMessage();
			SOAPConnectionFactory soapfactory = SOAPConnectionFactory.newInstance();
			SOAPConnection soapconnection = soapfactory.createConnection();
			//headers
			SOAPHeader header = message.getSOAPHeader();
			SOAPEnvelope envelop = message.getSOAPPart().getEnvelope();
			// The context header uses the urn:zimbra namespace, while its authToken, userAgent and
			// nosession children are created without a namespace.
			Name header_context = envelop.createName("context", null, "urn:zimbra");
			Name authToken = envelop.createName("authToken");
			Name userAgent = envelop.createName("userAgent");
			Name nosession = envelop.createName("nosession");
			SOAPHeaderElement header_body = header.addHeaderElement(header_context);
			// The token passed in is put in the header as text, which is how the server links this
			// request to the earlier admin login.
			header_body.addChildElement(authToken).addTextNode(auth_token);
			header_body.addChildElement(userAgent).addAttribute(envelop.createName("name"), "zmsoap");
			header_body.addChildElement(nosession);
			//body
			SOAPBody body = message.getSOAPBody();
			Name CreateAccount = envelop.createName("CreateAccountRequest", null, "urn:zimbraAdmin");
			Name attrName = envelop.createName("a");
			// The request element is the only child of the body, with the account name and
			// password as attributes rather than child elements.
			SOAPBodyElement soap_body = body.addBodyElement(CreateAccount);
			soap_body.addAttribute(envelop.createName("name"), user_email);
			soap_body.addAttribute(envelop.createName("password"), user_password);
			for (Map.Entry<String, String> entry : attr.entrySet()) {
				// One Name is reused for every child, so each entry adds a separate <a> element,
				// and its n attribute holds the attribute name.
				soap_body.addChildElement(attrName).addAttribute(envelop.createName("n"), entry.getKey()).addTextNode(entry.getValue());
			}
			System.out.println("CreateAccount REQUEST XML " + getSoapMessage(message));
			// RESPONSE //
			SOAPMessage response2 = soapconnection.call(message, url);
			System.out.println("CreateAccount RESPONSE XML " + getSoapMessage(response2));
			SOAPBody sb = response2.getSOAPBody();
			String faultstring = "";
			// The fault is found by tag name anywhere in the reply body, and only the first
			// faultstring is read. An empty string here means success.
			if (sb.getElementsByTagName("faultstring").getLength() != 0) {
				faultstring = sb.getElementsByTagName("faultstring").item(0).getTextContent();
			}
			if (faultstring.isEmpty()) {
				// Only the first account element is read. If there is none, the null node throws
				// and the catch returns the map still empty.
				Node node = (Node)sb.getElementsByTagName("account").item(0);
				NodeList nodelist = node.getChildNodes();
				for (int i = 0; i < nodelist.getLength(); i++) {
					// Each child is cast to Element, so this assumes the account element holds
					// only element children, with no text nodes between them.
					Element e = (Element) nodelist.item(i);
					String Value = e.getTextContent();
					// Attributes the server returns but that were not in attr are dropped. A
					// repeated name is joined: two <a n="mail"> values x and y give "x,y".
					if (attr.containsKey(e.getAttribute("n"))) {
						if (response.get(e.getAttribute("n")) == null) {
							response.put(e.getAttribute("n"), Value);
						} else {
							response.put(e.getAttribute("n"), response.get(e.getAttribute("n")) + "," + Value);
						}
					}
				}
			} else {
				response.put("ERROR", faultstring);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Sends ModifyAccountRequest for the account with the given id, one <a n="..."> child per attr
	 * entry. The reply is mapped the same way as in CreateAccount: requested keys only, repeats
	 * joined by commas, "ERROR" on a fault.
	 */
	public static Map<String, String> ModifyAccount(String id, String auth_token, Map<String, String> attr, URL url) {
		Map<String, String> response = new HashMap<>();
		try {
			SSLUtilities.trustAllHostnames();
			SSLUtilities.trustAllHttpsCertificates();

			// Request
			MessageFactory messagefactory = MessageFactory.newInstance();
			SOAPMessage message = messagefactory.createMessage();
			SOAPConnectionFactory soapfactory = SOAPConnectionFactory.newInstance();
			SOAPConnection soapconnection = soapfactory.createConnection();
			//headers
			SOAPHeader header = message.getSOAPHeader();
			SOAPEnvelope envelop = message.getSOAPPart().getEnvelope();
			Name header_context = envelop.createName("context", null, "urn:zimbra");
			Name authToken = envelop.createName("authToken");
			Name userAgent = envelop.createName("userAgent");
			Name nosession = envelop.createName("nosession");
			SOAPHeaderElement header_body = header.addHeaderElement(header_context);
			header_body.addChildElement(authToken).addTextNode(auth_token);
			header_body.addChildElement(userAgent).addAttribute(envelop.createName("name"), "zmsoap");
			header_body.addChildElement(nosession);
			//body
			SOAPBody body = message.getSOAPBody();
			Name ModifyAccount = envelop.createName("ModifyAccountRequest", null, "urn:zimbraAdmin");
			Name attrName = envelop.createName("a");
			SOAPBodyElement soap_body = body.addBodyElement(ModifyAccount);
			// The account is named by its id here, not by its email, so callers look the id up
			// first with GetAccountID.
			soap_body.addAttribute(envelop.createName("id"), id);
			for (Map.Entry<String, String> entry : attr.entrySet()) {
				soap_body.addChildElement(attrName).addAttribute(envelop.createName("n"), entry.getKey()).addTextNode(entry.getValue());
			}
			System.out.println("ModifyAccount REQUEST XML "+getSoapMessage(message));
			// RESPONSE //
			SOAPMessage response2 = soapconnection.call(message, url);
			System.out.println("ModifyAccount RESPONSE XML "+getSoapMessage(response2));
			SOAPBody sb = response2.getSOAPBody();
			String faultstring="";
			if(sb.getElementsByTagName("faultstring").getLength() != 0){
				faultstring = sb.getElementsByTagName("faultstring").item(0).getTextContent();
			}
			// The reply's account element lists the account's attributes, and the loop below keeps
			// only those named in attr.
			if(faultstring.isEmpty()){
				Node node = (Node)sb.getElementsByTagName("account").item(0);
				NodeList nodelist = node.getChildNodes();
				for (int i=0; i < nodelist.getLength(); i++){

					Element e = (Element) nodelist.item(i);

					String Value = e.getTextContent();
					// The key filter keeps the result limited to what was changed, so attributes
					// the server returns unasked are not printed.
					if(attr.containsKey(e.getAttribute("n"))){
						if(response.get(e.getAttribute("n")) == null){
							response.put(e.getAttribute("n"), Value);
						} else {
							response.put(e.getAttribute("n"), response.get(e.getAttribute("n")) + "," +  Value);
						}
					}
				}
			} else {
				response.put("ERROR", faultstring);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Sends AddAccountAliasRequest with the account id and alias as attributes. It returns "Added"
	 * when the reply has no faultstring, and "ERROR " plus the faultstring on a fault. When an
	 * exception is caught, it returns the empty string it started with.
	 */
	public static String AddAccountAlias(String id, String auth_token, String alias, URL url) {
		String response = "";
		try {
			SSLUtilities.trustAllHostnames();
			SSLUtilities.trustAllHttpsCertificates();

			// Request
			MessageFactory messagefactory = MessageFactory.newInstance();
			SOAPMessage message = messagefactory.createMessage();
			SOAPConnectionFactory soapfactory = SOAPConnectionFactory.newInstance();
			SOAPConnection soapconnection = soapfactory.createConnection();
			//headers
			SOAPHeader header = message.getSOAPHeader();
			SOAPEnvelope envelop = message.getSOAPPart().getEnvelope();
			Name header_context = envelop.createName("context", null, "urn:zimbra");
			Name authToken = envelop.createName("authToken");
			Name userAgent = envelop.createName("userAgent");
			Name nosession = envelop.createName("nosession");
			SOAPHeaderElement header_body = header.addHeaderElement(header_context);
			header_body.addChildElement(authToken).addTextNode(auth_token);
			header_body.addChildElement(userAgent).addAttribute(envelop.createName("name"), "zmsoap");
			header_body.addChildElement(nosession);
			//body
			SOAPBody body = message.getSOAPBody();
			Name AddAccountAlias = envelop.createName("AddAccountAliasRequest", null, "urn:zimbraAdmin");
			envelop.createName("a");
			SOAPBodyElement soap_body = body.addBodyElement(AddAccountAlias);
			soap_body.addAttribute(envelop.createName("id"), id);
			soap_body.addAttribute(envelop.createName("alias"), alias);
			System.out.println("AddAccountAlias REQUEST XML "+getSoapMessage(message));
			// RESPONSE //
			SOAPMessage response2 = soapconnection.call(message, url);
			System.out.println("AddAccountAlias RESPONSE XML "+getSoapMessage(response2));
			SOAPBody sb = response2.getSOAPBody();
			String faultstring="";
			if(sb.getElementsByTagName("faultstring").getLength() != 0){
				faultstring = sb.getElementsByTagName("faultstring").item(0).getTextContent();
			}
			// Success is judged only by the absence of a faultstring; nothing else in the reply is
			// read.
			if(faultstring.isEmpty()){
				response = "Added";
			}
			else {
				response = "ERROR "+faultstring;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Sends GetAccountRequest for one account, looked up by email, and asks for the attribute
	 * names listed in attrs. Unlike Create and Modify, it keeps every returned attribute with no
	 * key filter. Repeated names are joined by commas, and a fault gives a single "ERROR" entry.
	 */
	public static Map<String, String> GetAccountRequest(String email, String auth_token, URL url, String attrs) {
		Map<String, String> response = new HashMap<>();
		try {
			SSLUtilities.trustAllHostnames();
			SSLUtilities.trustAllHttpsCertificates();

			// Request
			MessageFactory messagefactory = MessageFactory.newInstance();
			SOAPMessage message = messagefactory.createMessage();
			SOAPConnectionFactory soapfactory = SOAPConnectionFactory.newInstance();
			SOAPConnection soapconnection = soapfactory.createConnection();
			//headers
			SOAPHeader header = message.getSOAPHeader();
			SOAPEnvelope envelop = message.getSOAPPart().getEnvelope();
			Name header_context = envelop.createName("context", null, "urn:zimbra");
			Name authToken = envelop.createName("authToken");
			Name userAgent = envelop.createName("userAgent");
			Name nosession = envelop.createName("nosession");
			SOAPHeaderElement header_body = header.addHeaderElement(header_context);
			header_body.addChildElement(authToken).addTextNode(auth_token);
			header_body.addChildElement(userAgent).addAttribute(envelop.createName("name"), "zmsoap");
			header_body.addChildElement(nosession);
			//body
			SOAPBody body = message.getSOAPBody();
			Name GetAccountRequest = envelop.createName("GetAccountRequest", null, "urn:zimbraAdmin");
			Name account = envelop.createName("account");
			SOAPBodyElement auth_body = body.addBodyElement(GetAccountRequest);
			auth_body.addAttribute(envelop.createName("attrs"), attrs);
			// The account child names its lookup key with by="name" and carries the email as its
			// text.
			auth_body.addChildElement(account).addAttribute(envelop.createName("by"), "name").addTextNode(email);
			System.out.println("GetAccountRequest REQUEST XML "+getSoapMessage(message));
			// RESPONSE //
			SOAPMessage response2 = soapconnection.call(message, url);
			System.out.println("GetAccountRequest RESPONSE XML "+getSoapMessage(response2));
			SOAPBody sb = response2.getSOAPBody();
			String faultstring="";
			if(sb.getElementsByTagName("faultstring").getLength() != 0){
				faultstring = sb.getElementsByTagName("faultstring").item(0).getTextContent();
			}
			if(faultstring.isEmpty()){
				Node node = (Node)sb.getElementsByTagName("account").item(0);
				NodeList nodelist = node.getChildNodes();
				// This counts child nodes, not only elements, so it also includes any text nodes,
				// which the cast below would reject.
				System.out.println("Length "+nodelist.getLength());
				for (int i=0; i < nodelist.getLength(); i++){

					Element e = (Element) nodelist.item(i);

					String Value = e.getTextContent();

					// Without a key filter, every <a> child becomes an entry. For example, two <a
					// n="cn"> values A and B become "A,B".
					if(response.get(e.getAttribute("n")) == null){
						response.put(e.getAttribute("n"), Value);
					} else {
						response.put(e.getAttribute("n"), response.get(e.getAttribute("n")) + "," +  Value);
					}
				}
			} else {
				response.put("ERROR", faultstring);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Resolves an email to an account id with a GetAccountRequest. Only the id attribute of the
	 * first account element in the reply is used. A fault gives "ERROR " plus the faultstring, and
	 * a caught exception gives the empty string.
	 */
	public static String GetAccountID(String email, String auth_token, URL url) {
		String response = "";
		try {
			SSLUtilities.trustAllHostnames();
			SSLUtilities.trustAllHttpsCertificates();

			// Request
			MessageFactory messagefactory = MessageFactory.newInstance();
			SOAPMessage message = messagefactory.createMessage();
			SOAPConnectionFactory soapfactory = SOAPConnectionFactory.newInstance();
			SOAPConnection soapconnection = soapfactory.createConnection();
			//headers
			SOAPHeader header = message.getSOAPHeader();
			SOAPEnvelope envelop = message.getSOAPPart().getEnvelope();
			Name header_context = envelop.createName("context", null, "urn:zimbra");
			Name authToken = envelop.createName("authToken");
			Name userAgent = envelop.createName("userAgent");
			Name nosession = envelop.createName("nosession");
			SOAPHeaderElement header_body = header.addHeaderElement(header_context);
			header_body.addChildElement(authToken).addTextNode(auth_token);
			header_body.addChildElement(userAgent).addAttribute(envelop.createName("name"), "zmsoap");
			header_body.addChildElement(nosession);
			//body
			SOAPBody body = message.getSOAPBody();
			Name GetAccountRequest = envelop.createName("GetAccountRequest", null, "urn:zimbraAdmin");
			Name account = envelop.createName("account");
			SOAPBodyElement auth_body = body.addBodyElement(GetAccountRequest);
			// A fixed short attribute list is requested because only the account element's id
			// attribute is read from the reply.
			auth_body.addAttribute(envelop.createName("attrs"), "cn,sn,uid,mail");
			auth_body.addChildElement(account).addAttribute(envelop.createName("by"), "name").addTextNode(email);
			System.out.println("GetAccountID REQUEST XML "+getSoapMessage(message));
			// RESPONSE //
			SOAPMessage response2 = soapconnection.call(message, url);
			System.out.println("GetAccountID RESPONSE XML "+getSoapMessage(response2));
			SOAPBody sb = response2.getSOAPBody();
			String faultstring="";
			if(sb.getElementsByTagName("faultstring").getLength() != 0){
				faultstring = sb.getElementsByTagName("faultstring").item(0).getTextContent();
			}
			if(faultstring.isEmpty()){
				Node node = (Node)sb.getElementsByTagName("account").item(0);
				// The id is an attribute of the account element itself, not one of its <a>
				// children.
				response = node.getAttributes().getNamedItem("id").getNodeValue();
			} else {
				response = "ERROR "+faultstring;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Sends a SearchDirectoryRequest for accounts, starting at offset 0 with 25 per page and a
	 * 5000-result cap, asking for cn, sn and uid. The reply is printed, not parsed, so the
	 * returned string stays empty on every path.
	 */
	public static String SearchDir(String email, String auth_token) {
		String response = "";
		try {
			SSLUtilities.trustAllHostnames();
			SSLUtilities.trustAllHttpsCertificates();

			// Request
			MessageFactory messagefactory = MessageFactory.newInstance();
			SOAPMessage message = messagefactory.createMessage();
			SOAPConnectionFactory soapfactory = SOAPConnectionFactory.newInstance();
			SOAPConnection soapconnection = soapfactory.createConnection();
			//headers
			SOAPHeader header = message.getSOAPHeader();
			SOAPEnvelope envelop = message.getSOAPPart().getEnvelope();
			Name header_context = envelop.createName("context", null, "urn:zimbra");
			Name authToken = envelop.createName("authToken");
			Name userAgent = envelop.createName("userAgent");
			envelop.createName("format", null, "");
			Name nosession = envelop.createName("nosession");
			SOAPHeaderElement header_body = header.addHeaderElement(header_context);
			header_body.addChildElement(authToken).addTextNode(auth_token);
			header_body.addChildElement(userAgent).addAttribute(envelop.createName("name"), "zmsoap");
			header_body.addChildElement(nosession);
			//body
			SOAPBody body = message.getSOAPBody();
			Name SearchDirectoryRequest = envelop.createName("SearchDirectoryRequest", null, "urn:zimbraAdmin");
			SOAPBodyElement search_body = body.addBodyElement(SearchDirectoryRequest);
			search_body.addAttribute(envelop.createName("offset"), "0");
			search_body.addAttribute(envelop.createName("limit"), "25");
			search_body.addAttribute(envelop.createName("maxResults"), "5000");
			search_body.addAttribute(envelop.createName("types"), "accounts");
			search_body.addAttribute(envelop.createName("attrs"), "cn,sn,uid");
			// REQUEST //
			System.out.println("SEARCH REQUEST XML ------------------");
			System.out.println(getSoapMessage(message));    
			// The endpoint is read here from the same system property as in main, because this
			// method takes no URL parameter.
			URL url = new URL(System.getProperty("veldelor.url", "https://203.0.113.10:7071/service/admin/soap/"));
			// RESPONSE //
			System.out.println("SEARCH RESPONSE XML ------------------");
			SOAPMessage response2 = soapconnection.call(message, url);
			System.out.println(getSoapMessage(response2));   
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Logs in with AuthRequest in the urn:zimbraAccount namespace, using an empty context header
	 * and no token. It scans every child of every body element for authToken, matched ignoring
	 * case. The last match wins, and "" is returned if none is found. Only SOAP and malformed-URL
	 * exceptions are caught; others propagate to the caller.
	 */
	public static String getAuthToken(String email, String user_password) throws NoSuchAlgorithmException, KeyManagementException {
		String token ="";
		try {
			SSLUtilities.trustAllHostnames();
			SSLUtilities.trustAllHttpsCertificates();

			// Request
			MessageFactory messagefactory = MessageFactory.newInstance();
			SOAPMessage message = messagefactory.createMessage();
			SOAPConnectionFactory soapfactory = SOAPConnectionFactory.newInstance();
			SOAPConnection soapconnection = soapfactory.createConnection();
			//headers
			SOAPHeader header = message.getSOAPHeader();
			SOAPBody body = message.getSOAPBody();
			SOAPEnvelope envelop = message.getSOAPPart().getEnvelope();
			Name header_context = envelop.createName("context", null, "urn:zimbra");
			Name auth_request = envelop.createName("AuthRequest", null, "urn:zimbraAccount");
			Name account = envelop.createName("account");
			Name password = envelop.createName("password");
			// The context header is added empty, since no token exists yet at login.
			header.addHeaderElement(header_context);
			SOAPBodyElement auth_body = body.addBodyElement(auth_request);
			auth_body.addChildElement(account).addAttribute(envelop.createName("by"), "name").addTextNode(email);
			auth_body.addChildElement(password).addTextNode(user_password);
			// REQUEST //
			URL url = new URL(System.getProperty("veldelor.url", "https://203.0.113.10:7071/service/admin/soap/"));
			System.out.println("Message XML ------------------");
			SOAPMessage responseMessage = soapconnection.call(message, url);
			SOAPPart sp = responseMessage.getSOAPPart();
			SOAPEnvelope se = sp.getEnvelope();
			SOAPBody sb = se.getBody();
			Iterator it = sb.getChildElements();

			while (it.hasNext()) {
				// Every direct child of the body is cast to SOAPBodyElement; the authToken is
				// expected one level below it, inside the auth reply element.
				SOAPBodyElement bodyElement = (SOAPBodyElement) it.next();
				System.out.println("bodyElement "+bodyElement.getNodeName());
				Iterator childIt = bodyElement.getChildElements();

				while (childIt.hasNext()) {
					SOAPElement childElement = (SOAPElement) childIt.next();
					if("authToken".equalsIgnoreCase(childElement.getNodeName())){
						token = childElement.getValue();
						System.out.println("token received");
					}
				}
			}
		} catch (SOAPException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return token;
	}

	/**
	 * Same login as getAuthToken, but in the urn:zimbraAdmin namespace and against the given URL.
	 * main uses its result for every admin request. It returns "" when no authToken child is found
	 * or a SOAPException is caught; any other exception reaches the caller.
	 */
	public static String getAdminAuthToken(String email, String user_password, URL url) throws Exception {
		String token ="";
		try {
			SSLUtilities.trustAllHostnames();
			SSLUtilities.trustAllHttpsCertificates();

			// Request
			MessageFactory messagefactory = MessageFactory.newInstance();
			SOAPMessage message = messagefactory.createMessage();
			SOAPConnectionFactory soapfactory = SOAPConnectionFactory.newInstance();
			SOAPConnection soapconnection = soapfactory.createConnection();
			//headers
			SOAPHeader header = message.getSOAPHeader();
			SOAPBody body = message.getSOAPBody();
			SOAPEnvelope envelop = message.getSOAPPart().getEnvelope();
			Name header_context = envelop.createName("context", null, "urn:zimbra");
			Name auth_request = envelop.createName("AuthRequest", null, "urn:zimbraAdmin");
			Name account = envelop.createName("account");
			Name password = envelop.createName("password");
			header.addHeaderElement(header_context);
			SOAPBodyElement auth_body = body.addBodyElement(auth_request);
			auth_body.addChildElement(account).addAttribute(envelop.createName("by"), "name").addTextNode(email);
			// The email and password are sent in the body as element text, and the account element
			// names its lookup key with by="name".
			auth_body.addChildElement(password).addTextNode(user_password);
			// REQUEST //
			SOAPMessage responseMessage = soapconnection.call(message, url);
			SOAPPart sp = responseMessage.getSOAPPart();
			SOAPEnvelope se = sp.getEnvelope();
			SOAPBody sb = se.getBody();
			Iterator it = sb.getChildElements();

			while (it.hasNext()) {
				SOAPBodyElement bodyElement = (SOAPBodyElement) it.next();
				Iterator childIt = bodyElement.getChildElements();

				while (childIt.hasNext()) {
					SOAPElement childElement = (SOAPElement) childIt.next();
					// Only children of the top-level body elements are checked, so an authToken
					// nested deeper would not be found.
					if("authToken".equalsIgnoreCase(childElement.getNodeName())){
						token = childElement.getValue();
					}
				}
			}
		} catch (SOAPException e) {
			e.printStackTrace();
		} 
		return token;
	}

	/**
	 * Serializes the whole SOAP part, envelope included, to a string. It does this with a
	 * transformer that has no stylesheet, which copies the DOM as it is.
	 */
	public static String getSoapMessage(SOAPMessage message) {
		StringWriter sw = new StringWriter();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(message.getSOAPPart()),
					new StreamResult(sw));
		} catch (TransformerException e) {
			// Wrapping in RuntimeException lets the helpers, which print the XML inside their try
			// blocks, handle a failure through their general catch.
			throw new RuntimeException(e);
		}
		return sw.toString();
	}

	/**
	 * Sends GetDomainRequest for one domain, looked up by name. The <a> children of the first
	 * domain element in the reply become map entries, with repeated names joined by commas. A
	 * fault gives a single "ERROR" entry.
	 */
	public static Map<String, String> GetAllDomain(String auth_token, URL url, String domain) {
		Map<String, String> response = new HashMap<>();
		try {
			SSLUtilities.trustAllHostnames();
			SSLUtilities.trustAllHttpsCertificates();

			// Request
			MessageFactory messagefactory = MessageFactory.newInstance();
			SOAPMessage message = messagefactory.createMessage();
			SOAPConnectionFactory soapfactory = SOAPConnectionFactory.newInstance();
			SOAPConnection soapconnection = soapfactory.createConnection();
			//headers
			SOAPHeader header = message.getSOAPHeader();
			SOAPEnvelope envelop = message.getSOAPPart().getEnvelope();
			Name header_context = envelop.createName("context", null, "urn:zimbra");
			Name authToken = envelop.createName("authToken");
			Name userAgent = envelop.createName("userAgent");
			Name nosession = envelop.createName("nosession");
			SOAPHeaderElement header_body = header.addHeaderElement(header_context);
			header_body.addChildElement(authToken).addTextNode(auth_token);
			header_body.addChildElement(userAgent).addAttribute(envelop.createName("name"), "zmsoap");
			header_body.addChildElement(nosession);
			//body
			SOAPBody body = message.getSOAPBody();
			Name account = envelop.createName("domain");
			Name GetAccountRequest = envelop.createName("GetDomainRequest", null, "urn:zimbraAdmin");
			SOAPBodyElement auth_body = body.addBodyElement(GetAccountRequest);
			auth_body.addChildElement(account).addAttribute(envelop.createName("by"), "name").addTextNode(domain);
			System.out.println("GetDomainRequest REQUEST XML "+getSoapMessage(message));
			// RESPONSE //
			SOAPMessage response2 = soapconnection.call(message, url);
			System.out.println("GetDomainRequest RESPONSE XML "+getSoapMessage(response2));
			SOAPBody sb = response2.getSOAPBody();
			String faultstring="";
			if(sb.getElementsByTagName("faultstring").getLength() != 0){
				faultstring = sb.getElementsByTagName("faultstring").item(0).getTextContent();
			}
			if(faultstring.isEmpty()){
				// The search runs on the reply body only, so the request's own domain element is
				// not matched.
				Node node = (Node)sb.getElementsByTagName("domain").item(0);
				NodeList nodelist = node.getChildNodes();
				System.out.println("Length "+nodelist.getLength());
				for (int i=0; i < nodelist.getLength(); i++){

					// As in the account readers, every child node is cast to Element, so this
					// assumes no text nodes between the <a> elements.
					Element e = (Element) nodelist.item(i);

					String Value = e.getTextContent();

					if(response.get(e.getAttribute("n")) == null){
						response.put(e.getAttribute("n"), Value);
					} else {
						response.put(e.getAttribute("n"), response.get(e.getAttribute("n")) + "," +  Value);
					}
				}
			} else {
				response.put("ERROR", faultstring);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Sends GetAllAccountsRequest limited to one server, looked up by name. It maps each account's
	 * name attribute to its id attribute. A fault gives a single "ERROR" entry. When an exception
	 * is caught, the entries collected so far are returned.
	 */
	private static Map<String, String> GetAllAccounts(String auth_token, URL url, String server) {
		Map<String, String> response = new HashMap<>();
		try {
			SSLUtilities.trustAllHostnames();
			SSLUtilities.trustAllHttpsCertificates();

			// Request
			MessageFactory messagefactory = MessageFactory.newInstance();
			SOAPMessage message = messagefactory.createMessage();
			SOAPConnectionFactory soapfactory = SOAPConnectionFactory.newInstance();
			SOAPConnection soapconnection = soapfactory.createConnection();
			//headers
			SOAPHeader header = message.getSOAPHeader();
			SOAPEnvelope envelop = message.getSOAPPart().getEnvelope();
			Name header_context = envelop.createName("context", null, "urn:zimbra");
			Name authToken = envelop.createName("authToken");
			Name userAgent = envelop.createName("userAgent");
			Name nosession = envelop.createName("nosession");
			SOAPHeaderElement header_body = header.addHeaderElement(header_context);
			header_body.addChildElement(authToken).addTextNode(auth_token);
			header_body.addChildElement(userAgent).addAttribute(envelop.createName("name"), "zmsoap");
			header_body.addChildElement(nosession);
			//body
			SOAPBody body = message.getSOAPBody();
			Name account = envelop.createName("server");
			Name GetAccountRequest = envelop.createName("GetAllAccountsRequest", null, "urn:zimbraAdmin");
			SOAPBodyElement auth_body = body.addBodyElement(GetAccountRequest);
			auth_body.addChildElement(account).addAttribute(envelop.createName("by"), "name").addTextNode(server);
			System.out.println("GetAllAccountsRequest REQUEST XML "+getSoapMessage(message));
			// RESPONSE //
			SOAPMessage response2 = soapconnection.call(message, url);
			System.out.println("GetAllAccountsRequest RESPONSE XML "+getSoapMessage(response2));
			SOAPBody sb = response2.getSOAPBody();
			String faultstring="";
			if(sb.getElementsByTagName("faultstring").getLength() != 0){
				faultstring = sb.getElementsByTagName("faultstring").item(0).getTextContent();
			}
			if(faultstring.isEmpty()){
				// getElementsByTagName matches account elements at any depth of the reply body, in
				// document order.
				NodeList nodelist = sb.getElementsByTagName("account");
				for (int i=0; i < nodelist.getLength(); i++){
					Element e = (Element) nodelist.item(i);
					// A missing attribute reads as an empty string under DOM getAttribute. If a
					// name appears twice, the later id replaces the earlier one.
					response.put(e.getAttribute("name"), e.getAttribute("id"));
				}
			} else {
				response.put("ERROR", faultstring);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

}
