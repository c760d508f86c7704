package nstv.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bratanor.liveshare.AppTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

/** The CNC vendor as the watch screen asks it: CdnFactary, the SDK's IpDetector and the centre. */
public class CncCdnTest extends AppTestBase {
	/**
	 * Host, port and path are kept by the vendor; only the host is swapped and query parameters
	 * are added.
	 */
	private static final String PLAY = "http://127.0.0.1:8090/stream/7.flv";
	private HttpServer centre;
	private final Map<String, String> asked = new ConcurrentHashMap<String, String>();
	private final List<List<String>> answers = new CopyOnWriteArrayList<List<String>>();

	@After
	public void closeCentre() {
		// The property points CdnFactary at the local centre, and clearing it keeps other tests on
		// the default.
		System.clearProperty("liveshare.cdn");
		if (centre != null) {
			centre.stop(0);
		}
	}

	@Test
	public void theBestAddressesOfTheCentreReplaceThePlayHost() throws Exception {
		// Five lines, one of them blank, so five addresses are asked for and the blank one ranks
		// last.
		centre(200, "127.0.0.2\n\n127.0.0.3\n127.0.0.4\n127.0.0.5\n");
		CdnFactary.getCndAddress(Vender.CDN_CNC, PLAY, listener());
		waitForAnswers(1);
		assertEquals(PLAY, asked.get("ws_url"));
		assertEquals("5", asked.get("ws_retip_num"));
		// The best three by ping (loopback addresses all but tie, the blank line last), each rewritten into the play address.
		assertEquals(3, new java.util.HashSet<String>(answers.get(0)).size());
		for (String address : answers.get(0))
			assertTrue(address, address.matches("http://127\\.0\\.0\\.[2-5]:8090/stream/7\\.flv\\?wsHost=127\\.0\\.0\\.1&wsiphost=ipdbm"));
	}

	@Test
	public void aCentreThatCannotAnswerGivesEmptyLists() throws Exception {
		centre(503, "");
		CdnFactary.getCndAddress(Vender.CDN_CNC, PLAY, listener());
		// One answer for each of the three refused attempts, one for giving up.
		waitForAnswers(4);
		for (List<String> answer : answers) {
			assertTrue(answer.isEmpty());
		}
	}

	private void centre(final int status, final String body) throws Exception {
		// Port 0 lets the system pick a free port, and the property is built from the port that
		// was picked.
		centre = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		centre.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// HttpServer matches header names without regard to case; they are stored
				// lower-cased, so the checks use "ws_retip_num".
				for (String h : new String[] { "ws_url", "WS_RETIP_NUM" }) {
					if (ex.getRequestHeaders().getFirst(h) != null) {
						asked.put(h.toLowerCase(), ex.getRequestHeaders().getFirst(h));
					}
				}
				byte[] b = body.getBytes("UTF-8");
				// A length of -1 tells HttpServer there is no body, while 0 would mean a chunked
				// one.
				ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		centre.start();
		System.setProperty("liveshare.cdn", "http://127.0.0.1:" + centre.getAddress().getPort() + "/");
	}

	private CdnDetectTaskListener listener() {
		return new CdnDetectTaskListener() {
			public void onCdnAddress(Vender type, List<String> list) {
				assertEquals(Vender.CDN_CNC, type);
				// Answers may come from worker threads, which is why the lists are concurrent.
				answers.add(list);
			}
		};
	}

	/** Each address is pinged where ping is installed (about 2 s each), so this may take a while. */
	private void waitForAnswers(int n) throws InterruptedException {
		// Allows 60 s in all, and idles the main looper meanwhile because answers may be posted
		// there.
		long end = System.currentTimeMillis() + 60000;
		while (answers.size() < n && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The count must match exactly, so an extra answer also fails the test.
		assertEquals(n, answers.size());
	}
}
