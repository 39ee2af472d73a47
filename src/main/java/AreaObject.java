/*
 * Holds one map area's bounds, display name, target map name and virus records.
 */
import java.util.Vector;

class AreaObject
{
	public Vector vVirus = new Vector();
	public String sAreaName = "";
	public String sTargetMapName = "";
	public int nX, nY, nXB, nYB, nWidth, nHeight;
	public AreaObject()
	{
	}
	public int getVirusCount()
	{
		 return vVirus.size();
	}
}
