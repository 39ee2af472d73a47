/* This class encapsulates all the information about how the user wishes
 * to view the current data, such as the following
 * - which geographical map to view,
 * - which virus(es) to view various statistics for,
 * - whether to view by location or by virus,
 * - whether to track by files or computers,
 * - monthly, weekly, or daily data
 */

public class ViewParams {
// constants
	public static final int VIEW_BY_LOCATION = 0;
	public static final int VIEW_BY_VIRUSNAME = 1;

	/**
	 * Only TRACK_BY_FILES sends track=file in the query; any other value requests computer
	 * tracking.
	 */
	public static final int TRACK_BY_FILES = 0;
	public static final int TRACK_BY_COMPUTERS = 1;

	private String m_sMap; // Which map to view; e.g. "world", "usa", "ca", "states"
	private String m_sVirusName; // Which virus to view statistics for; e.g. "trojan", "garbage"
	private int m_nViewMode; // Whether to view data by country or by virus
	private int m_nTrack; // Whether to track by files or computers
	private String m_sPeriod; // Which timeframe to collect data from; e.g. "thismonth", "today"

	/**
	 * HttpGetDataThread detects a changed view by comparing the instance it queried with the
	 * current one. Changing an instance in place through its setters alters both, so a new view
	 * needs a new object.
	 */
	public ViewParams(String sMap, String sVirusName, int nViewMode, int nTrack, String sPeriod) {
		m_sMap = sMap;
		m_sVirusName = sVirusName;
		m_nViewMode = nViewMode;
		m_nTrack = nTrack;
		m_sPeriod = sPeriod;
	}

	public void setMap(String sMap)
	{
		m_sMap = sMap;
	}

	public String getMap()
	{
		return m_sMap;
	}

	public void setVirusName(String sVirusName)
	{
		m_sVirusName = sVirusName;
	}

	public String getVirusName()
	{
		return m_sVirusName;
	}

	public void setViewMode(int nViewMode)
	{
		m_nViewMode = nViewMode;
	}

	public int getViewMode()
	{
		return m_nViewMode;
	}

	public void setTrack(int nTrack)
	{
		m_nTrack = nTrack;
	}

	public int getTrack()
	{
		return m_nTrack;
	}

	public void setPeriod(String sPeriod)
	{
		m_sPeriod = sPeriod;
	}

	public String getPeriod()
	{
		return m_sPeriod;
	}

/*
 * Equals is called by class of type Object, not ViewParams.
 * Therefore, we must check the type of the Object passed in before
 * calling its methods.
 *
 * If a ClassCastException is raised, we just return false,
 * otherwise, we proceed to check if its members are equal.
 */

	public boolean equals(Object ViewParamsToCompare)
	{
		try
		{
			ViewParams OtherViewParams = (ViewParams) ViewParamsToCompare;
			// Every field is compared with ==, strings included, so two objects match only when
			// they share the same String instances.
			return ((OtherViewParams.m_sMap == this.m_sMap) && (OtherViewParams.m_sVirusName == this.m_sVirusName) && (OtherViewParams.m_nViewMode == this.m_nViewMode)
				&& (OtherViewParams.m_nTrack == this.m_nTrack) && (OtherViewParams.m_sPeriod == this.m_sPeriod));
		}
		catch (ClassCastException e)
		{
			return false;
		}
	}
}
