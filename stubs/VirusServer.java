/* Stand-in for the virus-tracking web server that wmap came from: it serves the JNLP and the
 * images from web/, the applet from target/wmap.jar, and answers the data CGI
 * getrealtimeobject.exe?page=&day=&track= from two data files beside it, read at each request:
 * stubs/layout.csv (the areas of each map) and stubs/reports.csv (one detection report a line).
 * Run from the project's root, without a build: java stubs/VirusServer.java [port] */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class VirusServer
{
	static int m_nPort;

	public static void main(String[] args) throws IOException
	{
		m_nPort = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", m_nPort), 0);
		server.createContext("/", VirusServer::serve);
		server.start();
		System.out.println("VirusServer on http://localhost:" + m_nPort + "/");
	}

	static void serve(HttpExchange exchange) throws IOException
	{
		String sPath = exchange.getRequestURI().getPath();
		String sType = URLConnection.guessContentTypeFromName(sPath);
		byte[] data;
		int nStatus = 200;
		try
		{
			if (sPath.equals("/getrealtimeobject.exe"))
			{
				data = answer(query(exchange.getRequestURI().getRawQuery())).getBytes("UTF-8");
				sType = "text/plain";
			} else if (sPath.endsWith(".jnlp")) // its codebase names the port this server runs on
			{
				data = new String(Files.readAllBytes(Paths.get("web", sPath)), "UTF-8")
						.replace("localhost:8080", "localhost:" + m_nPort).getBytes("UTF-8");
				sType = "application/x-java-jnlp-file";
			} else
				data = Files.readAllBytes(sPath.equals("/wmap.jar") ? Paths.get("target/wmap.jar") : Paths.get("web", sPath));
		}
		catch (IOException e)
		{
			nStatus = 404;
			data = ("Not found: " + sPath).getBytes("UTF-8");
		}
		if (sType != null)
			exchange.getResponseHeaders().set("Content-Type", sType);
		exchange.sendResponseHeaders(nStatus, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	static Map<String, String> query(String sQuery) throws IOException
	{
		Map<String, String> htQuery = new Hashtable<String, String>();
		for (String sPair : (sQuery == null) ? new String[0] : sQuery.split("&"))
		{
			int nEq = sPair.indexOf('=');
			if (nEq > 0)
				htQuery.put(sPair.substring(0, nEq), URLDecoder.decode(sPair.substring(nEq + 1), "UTF-8"));
		}
		return htQuery;
	}

	// One line for each area of the page, then the top10virus line over all of them
	static String answer(Map<String, String> htQuery) throws IOException
	{
		String sPage = htQuery.get("page");
		int nDay;
		try
		{
			nDay = Integer.parseInt(htQuery.get("day"));
		}
		catch (NumberFormatException e)
		{
			return "CGI error: no day\n";
		}
		boolean bFiles = "file".equals(htQuery.get("track"));
		List<String[]> vLayout = read("stubs/layout.csv");
		List<String[]> vReports = read("stubs/reports.csv");
		StringBuilder sbAnswer = new StringBuilder();
		Set<String> setPageCountries = new HashSet<String>();
		for (String[] area : vLayout)
		{
			if (!area[0].equals(sPage))
				continue;
			Set<String> setCountries = new HashSet<String>();
			addCountries(vLayout, area, setCountries, new HashSet<String>());
			setPageCountries.addAll(setCountries);
			String sViruses = top10(vReports, setCountries, nDay, bFiles);
			sbAnswer.append(String.join(",", Arrays.copyOf(area, 8))).append(',').append(area[8].isEmpty() ? " " : area[8])
					.append(sViruses.isEmpty() ? ", ,0,0" : sViruses).append('\n');
		}
		if (sbAnswer.length() == 0)
			return "CGI error: no data for page " + sPage + "\n";
		return sbAnswer.append("top10virus").append(top10(vReports, setPageCountries, nDay, bFiles)).append('\n').toString();
	}

	// The countries of an area: itself, or those of every area of its target map, through every level
	static void addCountries(List<String[]> vLayout, String[] area, Set<String> setCountries, Set<String> setMapsSeen)
	{
		if (area[8].isEmpty())
			setCountries.add(area[7]);
		else if (setMapsSeen.add(area[8]))
			for (String[] inner : vLayout)
				if (inner[0].equals(area[8]))
					addCountries(vLayout, inner, setCountries, setMapsSeen);
	}

	// ",VIRUS,files,computers" for the ten largest by the tracked measure, over reports less than nDay days old
	static String top10(List<String[]> vReports, Set<String> setCountries, int nDay, boolean bFiles)
	{
		Map<String, long[]> htVirus = new TreeMap<String, long[]>();
		for (String[] report : vReports)
		{
			if (Integer.parseInt(report[0]) >= nDay || !setCountries.contains(report[1]))
				continue;
			long[] counts = htVirus.computeIfAbsent(report[2], k -> new long[2]);
			counts[0] += Long.parseLong(report[3]);
			counts[1]++;
		}
		List<Map.Entry<String, long[]>> vSorted = new ArrayList<Map.Entry<String, long[]>>(htVirus.entrySet());
		int nTracked = bFiles ? 0 : 1;
		vSorted.sort((a, b) -> Long.compare(b.getValue()[nTracked], a.getValue()[nTracked]));
		StringBuilder sbViruses = new StringBuilder();
		for (Map.Entry<String, long[]> virus : vSorted.subList(0, Math.min(10, vSorted.size())))
			sbViruses.append(',').append(virus.getKey()).append(',').append(virus.getValue()[0]).append(',').append(virus.getValue()[1]);
		return sbViruses.toString();
	}

	static List<String[]> read(String sFile) throws IOException
	{
		List<String[]> vRows = new ArrayList<String[]>();
		for (String sLine : Files.readAllLines(Paths.get(sFile)))
			if (!sLine.trim().isEmpty() && !sLine.startsWith("#"))
				vRows.add(sLine.split(",", -1));
		return vRows;
	}
}
