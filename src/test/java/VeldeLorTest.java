/*
 * Runs VeldeLor's commands end to end against an in-process AdminSoapStub over HTTPS on a free
 * local port. Each test starts its own stub with a fresh in-memory directory, so accounts made by
 * one test never reach another. Runs within one test share that directory, which is why most tests
 * call create before searching, modifying or aliasing. Results are read from captured standard
 * out, and error messages from the err buffer.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.sun.net.httpserver.HttpsServer;

import veldelor.VeldeLor;

class VeldeLorTest {

	/**
	 * USER lies in mail.example, the one domain passed to the stub, so creating it passes the
	 * stub's domain check; the stub adds ADMIN's own domain itself.
	 */
	static final String ADMIN = "soapadmin@accounts.example";
	static final String USER = "john.doe.testing@mail.example";

	HttpsServer server;
	URL url;
	/**
	 * Collects standard error across every run of one test, because capture appends to it rather
	 * than replacing it; each test instance gets a fresh buffer.
	 */
	ByteArrayOutputStream err = new ByteArrayOutputStream();

	void startStub(String adminPassword) throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the server address to
		// build the URL.
		server = new AdminSoapStub(ADMIN, adminPassword, "mail.example").serve(0);
		url = new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/service/admin/soap/");
		// The runs that go through main get no URL argument, so the stub's address is set in this
		// property.
		System.setProperty("veldelor.url", url.toString());
	}

	@AfterEach
	void stopStub() {
		// Every test calls startStub first, so server is set here; stopping with no delay frees
		// the port at once.
		server.stop(0);
	}

	String run(String... args) throws Throwable {
		return capture(() -> VeldeLor.main(args));
	}

	String capture(Executable call) throws Throwable {
		// Keeps the real streams so the finally block can restore them even when the call throws.
		// Only standard out is returned; standard error goes to the shared err buffer.
		PrintStream out = System.out, errStream = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		System.setErr(new PrintStream(err, true));
		try {
			call.execute();
		} finally {
			System.setOut(out);
			System.setErr(errStream);
		}
		return buffer.toString();
	}

	@Test
	void createPrintsTheStoredAttributes() throws Throwable {
		startStub("<ADMIN_PASSWORD>");
		String out = run("create");
		assertTrue(out.contains("Key = sn Value = Doe"), out);
		assertTrue(out.contains("Key = zimbraMailHost Value = mailhost.example"), out);
	}

	@Test
	void searchPrintsTheAskedAttributes() throws Throwable {
		startStub("<ADMIN_PASSWORD>");
		run("create");
		String out = run("search", USER, "givenName,sn");
		assertTrue(out.contains("Key = givenName Value = John Doe"), out);
		assertTrue(out.contains("Key = sn Value = Doe"), out);
		// Only the two asked attributes may come back, so the mail host that create stored must be
		// absent.
		assertFalse(out.contains("Key = zimbraMailHost"), out);
	}

	@Test
	void modifyChangesCnAndSn() throws Throwable {
		startStub("<ADMIN_PASSWORD>");
		run("create");
		run("modify", USER);
		String out = run("search", USER, "cn,sn");
		// The assertions expect modify to store JOHN as cn and DOE as sn, replacing the values
		// create wrote.
		assertTrue(out.contains("Key = cn Value = JOHN"), out);
		assertTrue(out.contains("Key = sn Value = DOE"), out);
	}

	@Test
	void aliasShowsInZimbraMailAlias() throws Throwable {
		startStub("<ADMIN_PASSWORD>");
		run("create");
		assertTrue(run("alias", USER).contains("Added"));
		String out = run("search", USER, "zimbraMailAlias");
		assertTrue(out.contains("Key = zimbraMailAlias Value = johnd1@mail.example"), out);
	}

	@Test
	void gadPrintsTheDomain() throws Throwable {
		startStub("<ADMIN_PASSWORD>");
		String out = run("gad", "mail.example");
		assertTrue(out.contains("Key = zimbraDomainName Value = mail.example"), out);
		assertTrue(out.contains("Key = zimbraId Value = "), out);
	}

	@Test
	void gaaListsEveryAccountOfTheServer() throws Throwable {
		startStub("<ADMIN_PASSWORD>");
		run("create");
		// Signs in directly to get an admin token for the library calls, which take the URL as an
		// argument.
		String token = VeldeLor.getAdminAuthToken(ADMIN, "<ADMIN_PASSWORD>", url);
		VeldeLor.CreateAccount("jane@mail.example", "secret", token, Map.of("zimbraMailHost", "mailhost.example"), url);
		String out = run("gaa", "mailhost.example");
		// Both accounts carry zimbraMailHost mailhost.example, and each line pairs an account name
		// with the id that GetAccountID returns. The admin account has no mail host, so it is not
		// listed.
		assertTrue(out.contains("Key = " + USER + " Value = " + VeldeLor.GetAccountID(USER, token, url)), out);
		assertTrue(out.contains("Key = jane@mail.example Value = " + VeldeLor.GetAccountID("jane@mail.example", token, url)), out);
		// The stub finds no account on nohost.example and answers with a no-such-server fault.
		assertTrue(run("gaa", "nohost.example").contains("Key = ERROR Value = no such server: nohost.example"));
	}

	@Test
	void refusedAdminSignInPrintsTokenNotFound() throws Throwable {
		// The stub does not know this password, so the admin AuthRequest fails and create gets no
		// token. The message then lands on standard error.
		startStub("another password");
		run("create");
		assertTrue(err.toString().contains("Token Value not found"), err.toString());
	}

	@Test
	void getAuthTokenSignsInACreatedAccount() throws Throwable {
		startStub("<ADMIN_PASSWORD>");
		run("create");
		assertFalse(VeldeLor.getAuthToken(USER, "<USER_PASSWORD>").isEmpty());
		// A wrong password is expected to give an empty token rather than an exception.
		assertEquals("", VeldeLor.getAuthToken(USER, "wrong"));
	}

	@Test
	void searchDirPrintsTheAccounts() throws Throwable {
		startStub("<ADMIN_PASSWORD>");
		run("create");
		String token = VeldeLor.getAdminAuthToken(ADMIN, "<ADMIN_PASSWORD>", url);
		String out = capture(() -> VeldeLor.SearchDir(USER, token));
		// Two accounts exist, the stub's built-in admin and the one create made, so searchTotal is
		// 2.
		assertTrue(out.contains("searchTotal=\"2\""), out);
		assertTrue(out.contains("name=\"" + USER + "\""), out);
	}

	@Test
	void errorsFromTheServerArePrinted() throws Throwable {
		startStub("<ADMIN_PASSWORD>");
		assertTrue(run("alias", "nobody@mail.example").contains("ERROR no such account: nobody@mail.example"));
		assertTrue(run("modify", "nobody@mail.example").contains("ERROR no such account: nobody@mail.example"));
		assertTrue(run("search", "nobody@mail.example", "cn").contains("Key = ERROR Value = no such account: nobody@mail.example"));
		run("create");
		// A second create with the same name hits the stub's check for an address that already
		// exists.
		assertTrue(run("create").contains("Key = ERROR Value = email address already exists: " + USER));
	}
}
