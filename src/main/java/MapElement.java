/**
 * Plain record of four integers and a virus string, with no methods.
 */
class MapElement
{
    int nX,nY,nW,nH;
    String sVirus;

    MapElement()
    {

    }
}
