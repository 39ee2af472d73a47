/*
 * Repeatedly fetches map data over HTTP from the applet's code base, parses each line into area
 * and top-ten virus records, and passes both vectors to the parent's setVirusData. The parent
 * changes the query with setViewParams and stops the loop with setTerminated; both set a wake flag
 * and notify, cutting the wait between polls short. This object's lock guards the query parameters
 * and the flags.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class HttpGetDataThread extends Thread
{
	/**
	 * Supplies the code base, the map names and country table used in parsing, and receives the
	 * parsed vectors.
	 */
	private wmap m_ParentApplet = null;

	private boolean m_bTerminated; // Set by parent to stop thread
	private boolean m_bWakeFlag; // Set by parent to set view params

	private int m_nUpdateInterval = 0;
	/**
	 * Latest parameters from the parent, read and replaced only under this object's lock.
	 */
	private ViewParams m_ViewParamsToQuery = null;
	private ViewParams m_ViewParamsToParseReturn = null;
	private Vector m_vArea = null;
	private Vector m_vTop10Virus = null;

	private static final String HTTP_RETURN_NO_DATA = "CGI";
	// 'CGI' is the first token when there is no data returned from HTTP
	// due to some error
	private boolean m_bHttpNoData;

	public HttpGetDataThread(wmap ParentApplet, int nUpdateInterval, ViewParams SelectedViewParams)
	{
		m_ParentApplet = ParentApplet;
		m_bTerminated = false;
		m_bWakeFlag = false;

		m_nUpdateInterval = nUpdateInterval;
		m_ViewParamsToQuery = SelectedViewParams;
		m_ViewParamsToParseReturn = SelectedViewParams;
	}

	/**
	 * Returns true once any line has been read, even if a later exception ends the read; returns
	 * false with no query set, after a parameter change, or on connection failure.
	 */
	protected boolean retrieveParseHttpData()
	{
		boolean bDataRetrieved = false;
		String sFinalQuery = "";
		DataInputStream stream;
		String sRawObject = "";
		int nLineCount = 0;
		try
		{
			String sCodeBase = m_ParentApplet.getCodeBase().toString();
			synchronized (this)
			{
				if (m_ViewParamsToQuery == null)
					return bDataRetrieved;
				sFinalQuery = new StringBuffer().append(sCodeBase).append("getrealtimeobject.exe?page=")
						.append(m_ViewParamsToQuery.getMap()).append("&day=").append(m_ViewParamsToQuery.getPeriod())
						.append((m_ViewParamsToQuery.getTrack() == ViewParams.TRACK_BY_FILES) ? "&track=file"
								: "&track=computer")
						.toString();
				m_ViewParamsToParseReturn = m_ViewParamsToQuery;
			}
			URL url = new URL(sFinalQuery);
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false); // turns off caching
			stream = new DataInputStream(new BufferedInputStream(connection.getInputStream()));

			synchronized (this)
			{
				// Drops the response if the parent replaced the parameters while the connection
				// opened, since rows would match stale settings.
				if ((m_ViewParamsToQuery == null) || (!m_ViewParamsToQuery.equals(m_ViewParamsToParseReturn)))
					return bDataRetrieved;
			}

			if (stream != null)
			{
				// Fresh vectors for each fetch, so vectors already handed to the applet are not
				// refilled here.
				m_vTop10Virus = new Vector();
				m_vArea = new Vector();
				while ((sRawObject = stream.readLine()) != null)
				{
					// Only the first line tells whether the server returned an error
					if (nLineCount == 0)
					{
						if (new StringTokenizer(sRawObject, " ").nextToken().trim()
								.equalsIgnoreCase(HTTP_RETURN_NO_DATA))
						{
							m_bHttpNoData = true;
							System.out.println(new Date());
							System.out.println(" No data return from HTTP");
						} else
						{
							m_bHttpNoData = false;
						}
					}
					nLineCount++;
					parseAreaObject(sRawObject);
					bDataRetrieved = true;
				}
				stream.close();
			}
		}
		catch (MalformedURLException e)
		{
		}
		catch (IOException e)
		{
		}
		catch (Exception e)
		{
		}
		return bDataRetrieved;
	}

	/**
	 * Splits on commas and equals signs: map, six integers, area name, target map, then
	 * name/count/session triples; "world,1,2,3,4,50,60,Asia,asia,abc=7,3" adds an area with virus
	 * ABC, count 7, session 3.
	 */
	private void parseAreaObject(String sObject)
	{
		StringTokenizer st = new StringTokenizer(sObject, ",=");
		try
		{
			String sLocation = st.nextToken().trim();
			if (sLocation.equalsIgnoreCase(m_ViewParamsToParseReturn.getMap()))
			{
				int nX = Integer.parseInt(st.nextToken().trim());
				int nY = Integer.parseInt(st.nextToken().trim());
				int nXB = Integer.parseInt(st.nextToken().trim());
				int nYB = Integer.parseInt(st.nextToken().trim());
				int nWidth = Integer.parseInt(st.nextToken().trim());
				int nHeight = Integer.parseInt(st.nextToken().trim());
				String sAreaName = st.nextToken().trim();
				// Area names go through the country table except on the world and distribution
				// maps.
				if (!(m_ViewParamsToParseReturn.getMap().equalsIgnoreCase(m_ParentApplet.m_sWorldMap) || // World View
						m_ViewParamsToParseReturn.getMap().equalsIgnoreCase(m_ParentApplet.m_sDistributionMap))) // Distribution
				{
					if (m_ParentApplet.m_htCountry.containsKey(sAreaName))
						sAreaName = (String) m_ParentApplet.m_htCountry.get(sAreaName);
				}
				String sTargetMapName = st.nextToken();
				AreaObject oArea = new AreaObject();
				oArea.nX = nX;
				oArea.nY = nY;
				oArea.nXB = nXB;
				oArea.nYB = nYB;
				oArea.nWidth = nWidth;
				oArea.nHeight = nHeight;
				oArea.sAreaName = sAreaName;
				oArea.sTargetMapName = sTargetMapName;
				m_vArea.addElement(oArea);
				// An incomplete trailing triple throws NoSuchElementException, which ends the
				// whole read; this area stays added.
				while (st.hasMoreTokens())
				{
					String sVirusName = st.nextToken().toUpperCase();
					// Parsed as int, so counts outside int range throw NumberFormatException and
					// abandon the line.
					long lngCounter = Integer.parseInt(st.nextToken().trim());
					long lngSession = Integer.parseInt(st.nextToken().trim());
					VirusObject oTempVirus = new VirusObject(sVirusName, lngCounter, lngSession);
					oArea.vVirus.addElement(oTempVirus);
				}
			} else if (sLocation.equalsIgnoreCase("top10virus"))
			{
				// Each top10virus line replaces earlier entries, so the last one wins.
				m_vTop10Virus.removeAllElements();

				while (st.hasMoreTokens())
				{
					String sVirusName = st.nextToken().toUpperCase();
					long lngCounter = Integer.parseInt(st.nextToken().trim());
					long lngSession = Integer.parseInt(st.nextToken().trim());
					VirusObject oTempVirus = new VirusObject(sVirusName, lngCounter, lngSession);
					m_vTop10Virus.addElement(oTempVirus);
				}
			}
		}
		catch (NumberFormatException e)
		{
			System.out.println("Exception occurs while parsing real time data");
		}
	}

	/**
	 * Wakes the waiting loop so the next fetch uses these parameters without waiting out the
	 * interval.
	 */
	public void setViewParams(ViewParams SelectedViewParams)
	{
		synchronized (this)
		{
			m_bWakeFlag = true;
			this.m_ViewParamsToQuery = SelectedViewParams;
			this.notify();
		}
	}

	public void setTerminated(boolean bTerminated)
	{
		synchronized (this)
		{
			m_bWakeFlag = true;
			this.m_bTerminated = bTerminated;
			this.notify();
		}
	}

	public void run()
	{
		boolean bOkToSetVirusData = false;
		long lngTime = 0;
		while (!m_bTerminated)
		{
			if (retrieveParseHttpData())
			{
				// An error response leaves the applet's last data in place.
				if (!m_bHttpNoData)
				{
					bOkToSetVirusData = false;
					synchronized (this)
					{
						if (!m_bTerminated)
						{
							bOkToSetVirusData = true;
						}
					}
					if (bOkToSetVirusData)
						m_ParentApplet.setVirusData(m_vArea, m_vTop10Virus);
				} //if (!m_bHttpNoData)
			} //if (retrieveParseHttpData())

			try
			{
				lngTime = System.currentTimeMillis();
				synchronized (this)
				{
					// Loops because wait can return early; exits on a wake request, on
					// termination, or once the interval since lngTime has passed.
					while (!m_bWakeFlag && !m_bTerminated && (System.currentTimeMillis() <= lngTime + m_nUpdateInterval))
					{
						wait(m_nUpdateInterval);
					}
					// Clearing the flag makes the next pass wait again instead of fetching at
					// once.
					if (m_bWakeFlag)
						m_bWakeFlag = false;
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}// End HttpGetDataThread class
