/**
 * Formats a long as decimal text with commas separating groups of three digits from the right.
 */
class FormatLong {
    private String sToFormat;

    FormatLong(long lngToFormat)
    {
        this.sToFormat=Long.toString(lngToFormat);
    }

    public String numberFormat()
    {
        int iLocation=0,iValue=0;
        StringBuffer toReturn;
        iLocation=sToFormat.length();
        // The leading group takes the length mod 3 digits: 1234567 has seven digits, so "1" leads
        // and "1,234,567" results; with no remainder the first group gets no comma.
        iValue=iLocation-(iLocation/3)*3;
        if (iValue>0)
        {
            toReturn=new StringBuffer(sToFormat.substring(0,iValue));
        } else
        {
            toReturn=new StringBuffer();
        }
        for (int i=iValue;i<iLocation;i=i+3)
        {
            if (i>0) toReturn.append(",");
            toReturn.append(sToFormat.substring(i,i+3));
        }
        return(toReturn.toString());
    }

}
