/*
 * Runs the wmap applet inside an AWT Frame, giving it an AppletStub and AppletContext built as
 * dynamic proxies, against a separate server process that startServer launches once for the class
 * on a free port. Each test builds its applet through create or start, and tearDown stops the
 * applet and disposes the frame. Helpers read private fields by reflection, and they record the
 * strings a paint draws by passing in a DebugGraphics subclass. They deliver choices, clicks and
 * moves as old-style AWT Events, then wait on two private flags of the applet until map and data
 * are loaded. The last tests drive HttpGetDataThread, FormatLong and ViewParams directly, one of
 * them against an in-process HttpServer whose answer the test sets.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.DebugGraphics;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Plays the host's part: a Frame holding a wmap, its AppletStub and AppletContext, against the stand-in server of stubs/
public class WmapTest
{
	/**
	 * The server process is shared by every test of the class, started by startServer and
	 * destroyed by stopServer.
	 */
	static Process m_server;
	static URL m_urlBase;
	Frame m_frame;
	wmap m_applet;
	/**
	 * Each element is the argument array of one showDocument call, so [0] is the URL and [1] the
	 * target window.
	 */
	Vector<Object[]> m_vDocuments = new Vector<Object[]>(); // what showDocument was asked

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Binding port 0 has the system pick a free port; the socket is closed so the child
		// process can bind that port itself.
		ServerSocket socket = new ServerSocket(0);
		int nPort = socket.getLocalPort();
		socket.close();
		// Starts the stub's source file with the java launcher of the running JDK. The relative
		// paths require the project root as working directory, and the log goes to
		// target/VirusServer.log, so target must already exist.
		m_server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/VirusServer.java", "" + nPort)
				.redirectErrorStream(true).redirectOutput(new File("target/VirusServer.log")).start();
		m_urlBase = new URL("http://localhost:" + nPort + "/");
		// Tries a connection every 200 ms for up to 30 s; the sleep runs only after a failed
		// attempt, because success returns.
		for (long lngEnd = System.currentTimeMillis() + 30000; ; Thread.sleep(200))
		{
			try
			{
				// A connection that opens means the server is listening; it is closed at once.
				new Socket("localhost", nPort).close();
				return;
			}
			catch (Exception e)
			{
				// Past the deadline, the last connection error is rethrown, which fails the whole
				// class setup.
				if (System.currentTimeMillis() > lngEnd)
					throw e;
			}
		}
	}

	@AfterClass
	public static void stopServer()
	{
		m_server.destroy();
	}

	@After
	public void tearDown()
	{
		// m_applet stays null when a test uses create without assigning it, as
		// theLinkTargetIsANewWindowOrTheOneNamed does; then only the frame is disposed.
		if (m_applet != null)
			m_applet.stop();
		if (m_frame != null)
			m_frame.dispose();
	}

	// A wmap in a shown Frame, initialized with GETINTERVAL, ENCYCLOPEDIA and the given name, value pairs
	wmap create(String... asParams) throws Exception
	{
		// Copied to a local so the stub's lambda keeps this base even if m_urlBase changes later,
		// as theDataAnswerIsParsedIntoAreasAndTheTop10 does.
		URL urlBase = m_urlBase;
		Hashtable<String, String> htParams = new Hashtable<String, String>();
		// The defaults go in first, so a pair in asParams with the same name replaces them, as
		// start("GETINTERVAL", "300") does.
		htParams.put("GETINTERVAL", "60000");
		htParams.put("ENCYCLOPEDIA", m_urlBase + "encyclopedia?name=");
		// asParams is read as name, value pairs; an odd count throws on the last name.
		for (int i = 0; i < asParams.length; i += 2)
			htParams.put(asParams[i], asParams[i + 1]);
		// The context loads images through the default Toolkit, records showDocument calls, and
		// returns null for every other method.
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { AppletContext.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getImage"))
						return Toolkit.getDefaultToolkit().createImage((URL) args[0]);
					if (method.getName().equals("showDocument"))
						m_vDocuments.addElement(args);
					return null;
				});
		// The stub answers getParameter from htParams, giving null for an absent name. isActive is
		// always true, and every other method returns urlBase, which covers getDocumentBase and
		// getCodeBase.
		AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { AppletStub.class },
				(proxy, method, args) -> {
					switch (method.getName())
					{
					case "getParameter": return htParams.get(args[0]);
					case "getAppletContext": return context;
					case "isActive": return true;
					case "appletResize": return null;
					default: return urlBase; // document and code base
					}
				});
		wmap applet = new wmap();
		// The stub must be set before init, so that init can read parameters and the bases.
		applet.setStub(stub);
		m_frame = new Frame();
		// With a null layout, the explicit bounds decide the applet's size: 600 by 320 inside a
		// 620 by 360 frame.
		m_frame.setLayout(null);
		m_frame.add(applet);
		applet.setBounds(0, 0, 600, 320);
		m_frame.setSize(620, 360);
		// The applet stays hidden while the frame is shown and init runs, and is made visible only
		// after init returns.
		applet.setVisible(false);
		m_frame.setVisible(true);
		applet.init();
		applet.setVisible(true);
		return applet;
	}

	void start(String... asParams) throws Exception
	{
		m_applet = create(asParams);
		m_applet.start();
		waitLoaded();
	}

	void waitLoaded() throws Exception
	{
		// Polls every 50 ms until both flags are true, and fails the test after 15 s.
		long lngEnd = System.currentTimeMillis() + 15000;
		while (!((Boolean) field(m_applet, "m_fImagesLoaded") && (Boolean) field(m_applet, "m_fDataLoaded")))
		{
			assertTrue("map and data loaded in time", System.currentTimeMillis() < lngEnd);
			Thread.sleep(50);
		}
	}

	static Object field(Object object, String sName) throws Exception
	{
		// getDeclaredField looks only at the runtime class itself. A boolean field comes back
		// boxed, hence the Boolean casts at the callers.
		Field field = object.getClass().getDeclaredField(sName);
		field.setAccessible(true);
		return field.get(object);
	}

	// The strings that a paint of the applet draws
	Vector<String> shown()
	{
		Vector<String> vShown = new Vector<String>();
		// The image has the applet's bounds, 600 by 320. Strings are recorded in drawing order,
		// which assertDistribution relies on when it compares the first ones.
		m_applet.bufferedPaint(new DebugGraphics(new BufferedImage(600, 320, BufferedImage.TYPE_INT_RGB).getGraphics())
		{
			public void drawString(String s, int x, int y)
			{
				vShown.addElement(s);
				super.drawString(s, x, y);
			}
		});
		return vShown;
	}

	// Chooses an item of the applet's Choice that holds it, as the host delivers it
	void choose(String sItem) throws Exception
	{
		// Searches every Choice of the applet and takes the first item that matches exactly; the
		// test fails if none matches.
		for (Component component : m_applet.getComponents())
		{
			if (component instanceof Choice)
			{
				Choice choice = (Choice) component;
				for (int i = 0; i < choice.getItemCount(); i++)
				{
					if (choice.getItem(i).equals(sItem))
					{
						choice.select(i);
						// The item is selected first, so the applet sees the same selection a real
						// host would deliver with the event.
						m_applet.action(new Event(choice, Event.ACTION_EVENT, sItem), sItem);
						waitLoaded();
						return;
					}
				}
			}
		}
		fail("no choice holds " + sItem);
	}

	void click(int x, int y) throws Exception
	{
		// The Event fields are target, time 0, id, x, y, key 0 and modifiers 0. Unlike move, a
		// click waits for any reload it starts.
		m_applet.mouseDown(new Event(m_applet, 0, Event.MOUSE_DOWN, x, y, 0, 0), x, y);
		waitLoaded();
	}

	void move(int x, int y)
	{
		m_applet.mouseMove(new Event(m_applet, 0, Event.MOUSE_MOVE, x, y, 0, 0), x, y);
	}

	ImageButton button(String sName) throws Exception
	{
		shown(); // a paint shows or hides the buttons
		return (ImageButton) field(m_applet, sName);
	}

	String count(VirusObject virus)
	{
		// Picks the measure the applet shows: lngCounter when the track is 0, otherwise
		// lngSession. For example, a counter of 1234567 on track 0 gives "1,234,567".
		return new FormatLong((m_applet.m_ViewParams.getTrack() == 0) ? virus.lngCounter : virus.lngSession).numberFormat();
	}

	Vector<String> names(Vector vVirus)
	{
		Vector<String> vNames = new Vector<String>();
		for (Object virus : vVirus)
			vNames.addElement(((VirusObject) virus).sVirusName);
		return vNames;
	}

	AreaObject area(String sName) throws Exception
	{
		// This is a linear search by name and returns null when nothing matches; callers then fail
		// on .vVirus.
		for (Object area : (Vector) field(m_applet, "m_vArea"))
			if (((AreaObject) area).sAreaName.equals(sName))
				return (AreaObject) area;
		return null;
	}

	// Job 1
	@Test
	public void startBuildsTheControlBarLoadsTheImagesAndRunsTheDataThread() throws Exception
	{
		// Before start, a paint shows the loading text, and a LINKCOLOR of "#12" still leaves the
		// link color blue.
		m_applet = create("DEFAULTPERIOD", "7", "LINKCOLOR", "#12");
		assertTrue(shown().contains("Loading images..."));
		assertEquals(Color.blue, m_applet.m_linkColor);
		m_applet.start();
		waitLoaded();
		assertEquals("world_t10.gif", m_applet.m_ViewParams.getMap());
		Vector<String> vSelected = new Vector<String>();
		for (Component component : m_applet.getComponents())
			if (component instanceof Choice && component.isVisible())
				vSelected.addElement(((Choice) component).getSelectedItem());
		// The selections of the visible Choices are listed in component order.
		assertEquals("[Location, Past 7 Days, Infected computers, Worldwide]", vSelected.toString());
		assertFalse(button("m_btnWorldMap").isVisible() || button("m_btnPrevMap").isVisible());
		// The thread is read before stop, then joined for up to 5 s to show that stop ends it.
		Thread dataThread = (Thread) field(m_applet, "m_DataThread");
		m_applet.stop();
		dataThread.join(5000);
		assertFalse(dataThread.isAlive());
	}

	@Test
	public void anImageThatFailsShowsTheErrorAndIsTriedAgain() throws Exception
	{
		// IMAGEDIR names a directory the server lacks, so image requests get 404 answers.
		m_applet = create("IMAGEDIR", "missing");
		Thread.sleep(2500);
		assertTrue(shown().contains("An error occurred while loading. Retrying..."));
		assertTrue(((Thread) field(m_applet, "m_AppletThread")).isAlive());
	}

	// Jobs 2 and 9
	@Test
	public void dataIsAskedAgainEachIntervalAndWithTheChosenPeriodAndTrack() throws Exception
	{
		// An interval of 300 makes at least one more fetch fall within the 1 s sleep, so the
		// update time moves on.
		start("GETINTERVAL", "300");
		Date dFirst = m_applet.m_dLastUpdateTime;
		Thread.sleep(1000);
		assertTrue(m_applet.m_dLastUpdateTime.after(dFirst));
		assertTrue(shown().contains("Last Updated : " + m_applet.m_dLastUpdateTime.toLocaleString()));

		// The stub server counts only reports younger than the day parameter, so the 30-day list
		// is expected to differ.
		Vector<String> vToday = names((Vector) field(m_applet, "m_vTop10Virus"));
		choose("Past 30 Days");
		assertEquals("30", m_applet.m_ViewParams.getPeriod());
		assertNotEquals(vToday, names((Vector) field(m_applet, "m_vTop10Virus")));

		choose("Infected files");
		Vector vTop10 = (Vector) field(m_applet, "m_vTop10Virus");
		// The stub sorts by the summed file counts when track is file, and it sends that sum as
		// the counter. That makes lngCounter descend.
		for (int i = 1; i < vTop10.size(); i++) // the server was asked for files
			assertTrue(((VirusObject) vTop10.elementAt(i - 1)).lngCounter >= ((VirusObject) vTop10.elementAt(i)).lngCounter);
		assertTrue(shown().contains(" " + new FormatLong(((VirusObject) vTop10.elementAt(0)).lngCounter).numberFormat()));
	}

	// Jobs 3 and 4
	@Test
	public void theWorldMapListsTheTop10AndAHoveredAreasViruses() throws Exception
	{
		// With track 0, count() uses lngCounter.
		start("DEFAULTTRACK", "0");
		Vector<String> vShown = shown();
		assertTrue(vShown.contains("Top 10 - Worldwide"));
		Vector vTop10 = (Vector) field(m_applet, "m_vTop10Virus");
		assertEquals(10, vTop10.size());
		for (int i = 0; i < vTop10.size(); i++)
		{
			VirusObject virus = (VirusObject) vTop10.elementAt(i);
			// Each row draws its rank as "1." through "10.", the name, and the count after a
			// leading space.
			assertTrue(vShown.contains((i + 1) + ".") && vShown.contains(virus.sVirusName) && vShown.contains(" " + count(virus)));
		}

		move(215, 100); // Europe
		vShown = shown();
		assertTrue(vShown.contains("Top 10 - Europe"));
		for (Object virus : area("Europe").vVirus)
			assertTrue(vShown.contains(((VirusObject) virus).sVirusName));
		move(390, 290); // no area
		assertTrue(shown().contains("Top 10 - Worldwide"));
	}

	// Job 5
	@Test
	public void clickingAnAreaOpensItsMapWithABoxForEachArea() throws Exception
	{
		// CONTINENT1 pairs the label BR with Brazil: the area is then named BR and "Brazil" is
		// never drawn.
		start("CONTINENT1", "BR, Brazil");
		click(120, 215); // South America
		assertEquals("s_america.gif", m_applet.m_ViewParams.getMap());
		Vector<String> vShown = shown();
		assertTrue(vShown.contains("BR") && vShown.contains("Argentina") && vShown.contains("Chile"));
		assertFalse(vShown.contains("Brazil"));
		assertTrue(vShown.contains("No Data")); // Chile has no reports
		for (Object virus : area("BR").vVirus)
			assertTrue(vShown.contains(((VirusObject) virus).sVirusName) && vShown.contains(" " + count((VirusObject) virus)));
	}

	// Job 6
	@Test
	public void selectMapOpensTheChosenMapAndKeepsTheOneLeft() throws Exception
	{
		start();
		choose("Asia");
		assertEquals("asia.gif", m_applet.m_ViewParams.getMap());
		assertTrue(shown().contains("South-East Asia"));
		assertTrue(button("m_btnPrevMap").isVisible());
	}

	// Job 7, and the map history
	@Test
	public void previousGoesBackOneMapAndTheWorldMapClearsTheHistory() throws Exception
	{
		// Two clicks leave two maps on the history. Each Previous goes back one, and on the world
		// map both buttons are hidden.
		start();
		click(215, 100); // Europe
		click(85, 250); // North Europe
		assertEquals("n_europe.gif", m_applet.m_ViewParams.getMap());
		assertTrue(button("m_btnWorldMap").isVisible() && button("m_btnPrevMap").isVisible());
		// The ImageButton gets a null event and a point inside it.
		button("m_btnPrevMap").mouseDown(null, 1, 1);
		waitLoaded();
		assertEquals("europe.gif", m_applet.m_ViewParams.getMap());
		button("m_btnPrevMap").mouseDown(null, 1, 1);
		waitLoaded();
		assertEquals("world_t10.gif", m_applet.m_ViewParams.getMap());
		assertFalse(button("m_btnWorldMap").isVisible() || button("m_btnPrevMap").isVisible());

		click(215, 100);
		click(85, 250);
		button("m_btnWorldMap").mouseDown(null, 1, 1);
		waitLoaded();
		assertEquals("world_t10.gif", m_applet.m_ViewParams.getMap());
		assertTrue(((java.util.Stack) field(m_applet, "m_MapHistoryStack")).isEmpty());
	}

	// Job 8
	@Test
	public void viewByVirusNameShowsTheDistributionOfTheChosenVirus() throws Exception
	{
		start();
		choose("Virus Name");
		assertEquals("world_1v.gif", m_applet.m_ViewParams.getMap());
		Vector<String> vTop10 = names((Vector) field(m_applet, "m_vTop10Virus"));
		// Before any virus is chosen, the distribution shown must be that of the first of the top
		// ten.
		assertEquals(vTop10.firstElement(), assertDistribution(vTop10.firstElement()));
		choose(vTop10.lastElement());
		assertEquals(vTop10.lastElement(), assertDistribution(m_applet.m_ViewParams.getVirusName()));

		choose("Location");
		assertEquals("world_t10.gif", m_applet.m_ViewParams.getMap());
		assertEquals(0, m_applet.m_ViewParams.getViewMode());
	}

	// Each area shows the count of the virus, or "not in top ten"
	String assertDistribution(String sVirusName) throws Exception
	{
		// Builds one expected string per area in m_vArea order; the first strings of a paint must
		// equal them in that order. If a name occurs twice in an area, the last match wins.
		Vector<String> vShown = shown();
		Vector<String> vExpected = new Vector<String>();
		for (Object area : (Vector) field(m_applet, "m_vArea"))
		{
			String sCount = "not in top ten";
			for (Object virus : ((AreaObject) area).vVirus)
				if (((VirusObject) virus).sVirusName.equals(sVirusName))
					sCount = count((VirusObject) virus);
			vExpected.addElement(sCount);
		}
		assertEquals(vExpected, vShown.subList(0, vExpected.size()));
		return sVirusName;
	}

	// Jobs 10 and 11
	@Test
	public void aVirusLinkShowsTheEncyclopediaAndTheCursorIsAHandOverLinks() throws Exception
	{
		start();
		move(215, 100); // Europe
		// The cursor is set on the frame, not on the applet.
		assertEquals(Cursor.HAND_CURSOR, m_frame.getCursor().getType());
		move(390, 290);
		assertEquals(Cursor.DEFAULT_CURSOR, m_frame.getCursor().getType());

		shown();
		// Read after a paint, this is the first link of the current view; the +1 offsets put the
		// mouse inside its box.
		MapElement link = (MapElement) ((Vector) field(m_applet, "m_vMapElement")).firstElement();
		move(link.nX + 1, link.nY + 1);
		assertEquals(Cursor.HAND_CURSOR, m_frame.getCursor().getType());
		click(link.nX + 1, link.nY + 1);
		// The URL is ENCYCLOPEDIA followed by the virus name, and the default target is "_self".
		assertEquals(new URL(m_urlBase + "encyclopedia?name=" + link.sVirus), m_vDocuments.firstElement()[0]);
		assertEquals("_self", m_vDocuments.firstElement()[1]);

		click(215, 100);
		button("m_btnPrevMap").mouseMove(null, 1, 1);
		assertEquals(Cursor.HAND_CURSOR, m_frame.getCursor().getType());
	}

	@Test
	public void theLinkTargetIsANewWindowOrTheOneNamed() throws Exception
	{
		// OPENNEWWINDOW gives the target "Virus_Encyclopedia" unless LINKTARGET names another. The
		// first frame is disposed here because create replaces m_frame.
		assertEquals("Virus_Encyclopedia", field(create("OPENNEWWINDOW", "1"), "m_sTargetWindow"));
		m_frame.dispose();
		assertEquals("main", field(create("OPENNEWWINDOW", "1", "LINKTARGET", "main"), "m_sTargetWindow"));
	}

	// The parsing of the data answer, on answers served here
	@Test
	public void theDataAnswerIsParsedIntoAreasAndTheTop10() throws Exception
	{
		// A one-element array lets the handler lambda read an answer the test replaces between
		// calls.
		String[] asAnswer = { "" };
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] data = asAnswer[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		try
		{
			URL urlBase = m_urlBase;
			// Swapped only for create, so this applet's bases point at the local server; the
			// stub's copy keeps that base after the restore.
			m_urlBase = new URL("http://localhost:" + server.getAddress().getPort() + "/");
			m_applet = create("CONTINENT1", "UK, United Kingdom");
			m_urlBase = urlBase;
			// The thread is never started: retrieveParseHttpData runs on the test thread, once for
			// each answer set below.
			HttpGetDataThread thread = new HttpGetDataThread(m_applet, 0, new ViewParams("n_europe.gif", null, 0, 0, "7"));

			// Each line holds a map, four coordinates, width, height, area name and target map,
			// then name, counter and session triples. The europe.gif line belongs to another map,
			// and Sweden's lone " " virus stands for no reports.
			asAnswer[0] = "n_europe.gif,10,62,11,63,150,140,United Kingdom, ,worm_a,1200,3,WORM_B,5,1\n"
					+ "europe.gif,1,2,3,4,5,6,Poland, , ,0,0\n"
					+ "n_europe.gif,215,62,215,62,150,140,Sweden, , ,0,0\n"
					+ "top10virus,WORM_A,1200,3,WORM_B,5,1\n";
			assertTrue(thread.retrieveParseHttpData());
			assertFalse((Boolean) field(thread, "m_bHttpNoData"));
			Vector vArea = (Vector) field(thread, "m_vArea");
			// The europe.gif line is dropped. United Kingdom becomes UK through CONTINENT1, and
			// virus names come back upper-cased.
			assertEquals(2, vArea.size());
			AreaObject area = (AreaObject) vArea.firstElement();
			assertEquals("UK 10 62 11 63 150 140 [ ]", area.sAreaName + " " + area.nX + " " + area.nY + " " + area.nXB + " " + area.nYB + " "
					+ area.nWidth + " " + area.nHeight + " [" + area.sTargetMapName + "]");
			assertEquals("[WORM_A, WORM_B]", names(area.vVirus).toString());
			assertEquals(3, ((VirusObject) area.vVirus.firstElement()).lngSession);
			assertEquals(" ", ((VirusObject) ((AreaObject) vArea.lastElement()).vVirus.firstElement()).sVirusName);
			assertEquals(1200, ((VirusObject) ((Vector) field(thread, "m_vTop10Virus")).firstElement()).lngCounter);

			// The "x" in Germany's line makes it unreadable, so Sweden is expected to become the
			// first area.
			asAnswer[0] = "n_europe.gif,10,x,11,63,150,140,Germany, , ,0,0\nn_europe.gif,215,62,215,62,150,140,Sweden, , ,0,0\n";
			assertTrue(thread.retrieveParseHttpData());
			assertEquals("Sweden", ((AreaObject) ((Vector) field(thread, "m_vArea")).firstElement()).sAreaName);

			// The stub server answers with the same "CGI error" prefix when it has nothing; only
			// the flag is asserted here.
			asAnswer[0] = "CGI error: no data\n";
			thread.retrieveParseHttpData();
			assertTrue((Boolean) field(thread, "m_bHttpNoData"));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void numbersAreGroupedInThousands()
	{
		// Digits are grouped by threes from the right, with commas.
		assertEquals("123,456", new FormatLong(123456).numberFormat());
		assertEquals("1,234,567", new FormatLong(1234567).numberFormat());
	}

	@Test
	public void viewParamsAreEqualOnlyWhenEveryPartIs()
	{
		// The second ViewParams differs only in its fourth argument, and a String never equals a
		// ViewParams.
		ViewParams vp = new ViewParams("europe.gif", null, 0, 1, "7");
		assertTrue(vp.equals(new ViewParams("europe.gif", null, 0, 1, "7")));
		assertFalse(vp.equals(new ViewParams("europe.gif", null, 0, 0, "7")));
		assertFalse(vp.equals("europe.gif"));
	}
}
