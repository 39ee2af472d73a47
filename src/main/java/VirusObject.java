/**
 * Holds one virus name with its counter and session values from parsed data.
 */
class VirusObject
{
	public String sVirusName;
	public long lngCounter;
	public long lngSession;
	public VirusObject(String sVirusName, long lngCounter, long lngSession)
	{
		this.sVirusName = sVirusName;
		this.lngCounter = lngCounter;
		this.lngSession = lngSession;
	}
}
