/*
 * Runs an applet that draws a map image with virus counts over it, in one of three layouts: a
 * top-ten box on the world map, a box per area on a regional map, or one virus's count per area on
 * the distribution map. init turns applet parameters into fonts, colours, the four choice lists
 * and their lookup tables, then calls setViewParams. setViewParams compares the new ViewParams
 * with the old one to decide how much to rebuild, clear and reload, and it restarts run on a fresh
 * thread to load the images. Data arrives through setVirusData. Painting and mouse handling use
 * the data only while both m_fImagesLoaded and m_fDataLoaded are true. The mouse handlers hit-test
 * the area rectangles and the MapElement rectangles recorded by the last paint, either to drill
 * into a map or to open a virus's encyclopedia page.
 */
import java.applet.Applet;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements Runnable so that run can serve as the body of the image-loading thread that loadMap
 * starts.
 */
public class wmap extends Applet implements Runnable {
  /**
   * Always replaced whole and never changed in place, so setViewParams can compare the previous
   * object with the new one field by field.
   */
  public ViewParams m_ViewParams;                  // current view
  
  /**
   * Compared case-insensitively with the current map to choose the top-ten layout and to hide both
   * navigation buttons.
   */
  public String m_sWorldMap;                       // constant
  /**
   * Used as the starting map in init and again whenever the user switches back to location view.
   */
  public String m_sDefaultMap;                     // initial map
  /**
   * Map shown whenever the view mode is by virus name.
   */
  public String m_sDistributionMap;                // distribution map
  /**
   * Directory, relative to the document base, that holds every image this applet loads.
   */
  public String m_sImageDir;
  public String m_sFontName;
  /**
   * Built once in init at fixed sizes from m_sFontName; the paint helpers switch between them as
   * they draw.
   */
  public Font m_fontTitle, m_fontAreaList, m_fontUpdateTime, m_fontVirusList, m_fontStatusMsg;
  /**
   * Parsed from LINKCOLOR, with blue as the fallback; used to draw clickable virus names.
   */
  public Color m_linkColor;
  /**
   * Filled from the CONTINENT1, CONTINENT2, … parameters; when a country appears twice, the later
   * entry overwrites the earlier one.
   */
  public Hashtable m_htCountry;   // String(country name) -> String(mapKey)
  
  /**
   * AreaObjects from the latest data, or null before any data arrives and after clearVirusData.
   * The paint code reads nX/nY as the screen position, with -1 meaning not placed, and
   * nXB/nYB/nWidth/nHeight as the hover box.
   */
  private Vector m_vArea;
  /**
   * Top-ten VirusObjects for the whole view; element 0 is the default virus in distribution view
   * when none is chosen.
   */
  private Vector m_vTop10Virus;
  /**
   * Clickable name rectangles in applet coordinates. showVirusList and showAreaVirusInMap build a
   * new vector and swap it in, so the mouse handlers never see a half-built list.
   */
  private Vector m_vMapElement;
  /**
   * Area under the mouse on the world map, set by mouseMove; showVirusList shows this area's list
   * instead of the worldwide one.
   */
  private AreaObject m_SelArea;
  
  /**
   * loadMap replaces this reference with a new thread on each reload.
   */
  private Thread m_AppletThread;                   // image loading thread
  private HttpGetDataThread m_DataThread;          // http data thread
  /**
   * Prefix from the ENCYCLOPEDIA parameter; mouseDown appends the clicked virus name to it to form
   * the page URL.
   */
  private String m_sEncyclopediaUrl;
  /**
   * Each table maps a choice's label to its value string, filled by setChoice; for m_htMap the
   * value is an image file name.
   */
  private Hashtable m_htViewMode, m_htMap, m_htDay, m_htTrack;
  /**
   * Map labels copied from m_choice2 at init. setViewParams refills the rebuilt map choice from
   * this copy, because in virus mode m_choice2 holds virus names instead.
   */
  private Vector m_vMap;                           // vector of map names
  
  /**
   * Maps are pushed before a drill-down and popped by the previous-map button; the stack is
   * cleared on the world map and in virus mode.
   */
  private Stack m_MapHistoryStack;                 // history of visited maps
  
  /**
   * Off-screen image created at the applet's size the first time paint runs, then reused by every
   * later paint.
   */
  private Image m_imgBuffer;
  /**
   * loadMap copies the last frame into this image and hatches it, so the old view shows dimmed
   * while the next one loads.
   */
  private Image m_imgTransBackground;              // transparent background shown while loading
  
  /**
   * Loaded together by run; drawn only after the tracker reports that all of them loaded without
   * error.
   */
  private Image m_imgLongBox, m_imgShortBox, m_imgMap, m_imgTop10Box;
  
  /**
   * One label above each of the four choices; setViewParams moves label2 and label3 and changes
   * label2's text.
   */
  private Label m_label1 = new java.awt.Label();
  private Label m_label2 = new java.awt.Label();
  private Label m_label3 = new java.awt.Label();
  private Label m_label4 = new java.awt.Label();
  /**
   * Choice 1 picks the view mode, 4 the track, 2 the map or virus, and 3 the period. setViewParams
   * replaces m_choice2 with a new Choice object.
   */
  private Choice m_choice1 = new java.awt.Choice();
  private Choice m_choice2 = new java.awt.Choice();
  private Choice m_choice3 = new java.awt.Choice();
  private Choice m_choice4 = new java.awt.Choice();
  /**
   * Both buttons are shown only when images are loaded and the view is not the world map;
   * bufferedPaint and loadMap toggle them.
   */
  private ImageButton m_btnWorldMap;
  private ImageButton m_btnPrevMap;

  // Loading state flags.
  private boolean m_fImagesLoaded = false;
  /**
   * Set by setVirusData and cleared by clearVirusData.
   */
  private boolean m_fDataLoaded = false;           // flag
  /**
   * Set when a load attempt fails. It switches the loading text to the retry message and makes run
   * pause one second per retry; loadMap resets it.
   */
  private boolean m_fError = false;
  
  /**
   * Stays zero if GETINTERVAL is absent; it is passed unchanged to HttpGetDataThread.
   */
  private int m_nUpdateInterval;                   // interval for wmap to get data from server
  
  /**
   * Defaults to "_self" unless OPENNEWWINDOW is non-zero; a LINKTARGET parameter overrides both.
   */
  private String m_sTargetWindow;                  // click virus name to invoke virus encyclopedia window
  private int m_nOpenNewWindow;                    // open new browser window or not

  /**
   * Label texts come from LABEL1…LABEL5 with English defaults. LABEL2_1 and LABEL2_2 take turns on
   * label2 depending on view mode. LABEL2_2 also prefixes the top-ten title, and LABEL5 prefixes
   * the update time.
   */
  private String m_sLabel1;
  private String m_sLabel2_1;
  private String m_sLabel2_2;
  private String m_sLabel3;
  private String m_sLabel4;
  private String m_sLabel5;

  /**
   * Stamped by each setVirusData and shown in locale format by showLastUpdateTime.
   */
  public Date m_dLastUpdateTime;
  
  //wmap Applet Information
  public String getAppletInfo() {
    return("Name: wmap\r\n" +
            "Author: Alex Turner\r\n" +
            "Created with Microsoft Visual J++ Version 1.1\r\n" +
            "Modified by: Sam Reed, Chris Lane");
  }
  
  // Initialize host Applet data structures.
  public void init() {
    // Console diagnostics showing when the applet started and which base URLs the relative image
    // and page URLs resolve against.
    System.out.println(new Date());
    System.out.println(" Document Base: " + getDocumentBase());
    System.out.println(" Code Base:   " + getCodeBase());
    
    // With no layout manager, every component is placed by explicit reshape calls here and in
    // setViewParams.
    setLayout(null);  // add components by X, Y position
    
    String param = this.getParameter("GETINTERVAL"); // get http update interval
    if (param != null) {
      try {
        m_nUpdateInterval = Integer.parseInt(param);
      } catch(NumberFormatException e) {
        // Only a malformed value falls back to 10000; a missing parameter leaves the field at its
        // default of zero.
        m_nUpdateInterval = 10000;
      }
    }
   
    // Every font and the label and choice fonts use this family; the sizes are fixed in code.
    m_sFontName = this.getParameter("FONTNAME");
    if( m_sFontName == null ) m_sFontName = "Verdana";
    
    m_fontTitle = new Font(m_sFontName, Font.BOLD, 11);
    m_fontAreaList = new Font(m_sFontName, Font.PLAIN, 9);
    m_fontUpdateTime = new Font(m_sFontName, Font.PLAIN, 10);
    m_fontVirusList = new Font(m_sFontName, Font.PLAIN, 9);  // for list of virus
    m_fontStatusMsg = new Font(m_sFontName, Font.BOLD, 11);
    
    param = this.getParameter("LINKCOLOR"); // link color as hex RRGGBB
    if (param != null) {
      try {
        int nRed, nGreen, nBlue;
        // Example: "#336699" loses the '#' and splits into 33, 66 and 99 hex, giving red 51, green
        // 102, blue 153. A string that is too short or empty throws
        // StringIndexOutOfBoundsException and falls back to blue.
        if (param.charAt(0)=='#') param = param.substring(1);
        nRed = Integer.parseInt(param.substring(0, 2),16);
        nGreen = Integer.parseInt(param.substring(2, 4),16);
        nBlue = Integer.parseInt(param.substring(4, 6),16);
        m_linkColor = new Color(nRed,nGreen,nBlue);
      } catch(NumberFormatException | StringIndexOutOfBoundsException e) {
        m_linkColor = Color.blue;
      }
    } else m_linkColor = Color.blue;
    
    // This name must also appear as a value in m_htMap, as it does in the default MAPS, because
    // several lookups read its label back.
    m_sWorldMap = "world_t10.gif";  // image file of the world map
    
    // DISTRIBUTIONMAP, IMAGEDIR and the label parameters each fall back to a built-in default when
    // absent.
    m_sDistributionMap = this.getParameter("DISTRIBUTIONMAP");
    if (m_sDistributionMap == null)
      m_sDistributionMap = "world_1v.gif";
    
    m_sImageDir = this.getParameter("IMAGEDIR");
    if (m_sImageDir == null)
      m_sImageDir = "images";
    
    m_sLabel1 = this.getParameter("LABEL1");
    if (m_sLabel1 == null) m_sLabel1 = "View By";
    m_sLabel2_1 = this.getParameter("LABEL2_1");
    if (m_sLabel2_1 == null) m_sLabel2_1 = "Select Map";
    m_sLabel2_2 = this.getParameter("LABEL2_2");
    if (m_sLabel2_2 == null) m_sLabel2_2 = "Top 10";
    m_sLabel3 = this.getParameter("LABEL3");
    if (m_sLabel3 == null) m_sLabel3 = "Time Period";
    m_sLabel4 = this.getParameter("LABEL4");
    if (m_sLabel4 == null) m_sLabel4 = "Track";
    m_sLabel5 = this.getParameter("LABEL5");
    if (m_sLabel5 == null) m_sLabel5 = "Last Updated";

    // A missing or non-numeric OPENNEWWINDOW leaves zero, which selects the same window.
    param = this.getParameter("OPENNEWWINDOW");
    if (param != null) {
      try {
        m_nOpenNewWindow = Integer.parseInt(param);
      }
      catch(NumberFormatException e) {
        m_nOpenNewWindow = 0;
      }
    }
    if (m_nOpenNewWindow != 0) // default=0, parameter not given
      m_sTargetWindow = "Virus_Encyclopedia";
    else
      m_sTargetWindow = "_self";

    // for multi-frame
    param = this.getParameter("LINKTARGET");
    // For pages built from frames, naming a frame here sends encyclopedia links to that frame,
    // whatever OPENNEWWINDOW says.
    if( param != null ) m_sTargetWindow = param;
    
    System.out.println("Target Window Name = "+m_sTargetWindow);
    
    // Stored as is; mouseDown concatenates it directly with a virus name.
    m_sEncyclopediaUrl = this.getParameter("ENCYCLOPEDIA");
    
    // View By
    m_htViewMode = new Hashtable();
    // Format is "label, value;…". action parses each value as an int and compares it with
    // ViewParams' view mode constants.
    param = this.getParameter("VIEWMODES");
    if (param == null)
      param = "Location, 0;Virus Name, 1";
    addLabel(m_label1);
    m_label1.setText(m_sLabel1);
    addChoice(m_choice1);
    setChoice(param, m_choice1, m_htViewMode);
    
    // Select Map or Top 10
    m_htMap = new Hashtable();
    // Each value is an image file name under m_sImageDir. showVirusList reads the worldwide label
    // back with getHashtableKey(m_sWorldMap, m_htMap), so one entry must map to m_sWorldMap.
    param = this.getParameter("MAPS");
    if (param == null)
      param = "Worldwide, world_t10.gif;North America, n_america.gif;South America, s_america.gif;Europe, europe.gif;Asia, asia.gif;Africa, africa.gif;Australia, australia.gif;South-East Asia, se_asia.gif;North Europe, n_europe.gif;South Europe, s_europe.gif;Middle East, m_east.gif";
    addLabel(m_label2);
    m_label2.setText(m_sLabel2_1);
    addChoice(m_choice2);
    setChoice(param, m_choice2, m_htMap);
    
    // Time Period
    m_htDay = new Hashtable();
    // Period values are passed as strings to ViewParams; a DEFAULTPERIOD only selects a label if
    // it equals one of these values.
    param = this.getParameter("PERIODS");
    if (param == null)
      param = "Today, 1;Past 7 Days, 7;Past 30 Days, 30";

    addLabel(m_label3);
    m_label3.setText(m_sLabel3);
    addChoice(m_choice3);
    setChoice(param, m_choice3, m_htDay);
    
    // Track
    m_htTrack = new Hashtable();
    // Values are parsed as ints in action; DEFAULTTRACK is matched against them when selecting the
    // initial label.
    param = this.getParameter("TRACKS");
    if (param == null)
      param = "Infected files, 0;Infected computers, 1";   // 0 files, 1 computers
    addLabel(m_label4);
    m_label4.setText(m_sLabel4);
    addChoice(m_choice4);
    setChoice(param, m_choice4, m_htTrack);

    // countries per continent: "mapKey, country;..."
    m_htCountry = new Hashtable(); // String(country name) -> String(mapKey)
    String patternCountryList;
    // Reads CONTINENT1, CONTINENT2, … and stops at the first missing number, so a gap hides any
    // later parameters. For example, "EU, France;EU, Spain" maps France and Spain to EU.
    for(int j = 1; (patternCountryList = this.getParameter("CONTINENT"+j)) != null; j++)
    {
      StringTokenizer st,st2;
      st = new StringTokenizer(patternCountryList,";");
      while(st.hasMoreTokens())
      {
        st2 = new StringTokenizer(st.nextToken(),",");
        String mapKey = st2.nextToken().trim(),strCountry;
        // A segment with no comma has no country and is skipped.
        if(!st2.hasMoreTokens()) continue;
        strCountry = st2.nextToken().trim();
        m_htCountry.put(strCountry,mapKey);
      }
    }

    //for History Navigation
    m_MapHistoryStack = new Stack();
    
    // The button images resolve against the document base under m_sImageDir; a malformed URL is
    // silently ignored here.
    try {
      m_btnWorldMap = new ImageButton(this, new URL(getDocumentBase(), m_sImageDir + "/" + "worldmap.gif"));
      m_btnPrevMap = new ImageButton(this, new URL(getDocumentBase(), m_sImageDir + "/" + "previous.gif"));
    } catch(MalformedURLException e) {
    }
    // Both buttons are added now and hidden until images load; bufferedPaint decides when they
    // appear.
    add(m_btnWorldMap);
    add(m_btnPrevMap);
    setBackground(Color.white);
    
    m_btnWorldMap.hide();
    m_btnPrevMap.hide();
    
    // Copies the map labels before setViewParams swaps m_choice2 for a new object that may later
    // hold virus names.
    m_vMap = new Vector();
    for (int i=0; i<m_choice2.countItems(); i++)
      m_vMap.addElement(m_choice2.getItem(i));
    
    //Initial ViewParams
    m_sDefaultMap = this.getParameter("DEFAULTMAP");
    if (m_sDefaultMap == null) m_sDefaultMap = "world_t10.gif";
    // The default view is by location with track by computers and period "1", adjusted below by
    // DEFAULTTRACK and DEFAULTPERIOD. The final setViewParams call has no previous view, so it
    // takes the full rebuild path that fills m_choice2 and starts image loading; m_DataThread is
    // still null then, so no thread is told yet.
    ViewParams vp = new ViewParams(m_sDefaultMap, null, ViewParams.VIEW_BY_LOCATION, ViewParams.TRACK_BY_COMPUTERS, "1");
    
    param = getParameter("DEFAULTTRACK");
    if (param != null) {
      try {
        // A non-numeric DEFAULTTRACK is ignored and the computers track stays.
        vp.setTrack(Integer.parseInt(param));
      } catch(NumberFormatException e) {
      }
    }
    
    param = getParameter("DEFAULTPERIOD");
    if (param != null)
      vp.setPeriod(param);
    // Selects whichever label's value equals the default track and period, using the reverse
    // lookup in getHashtableKey.
    m_choice4.select(getHashtableKey(Integer.toString(vp.getTrack()), m_htTrack));
    m_choice3.select(getHashtableKey(vp.getPeriod(), m_htDay));
    
    // Set bounds for components.
    m_label1.reshape(0,5,100,15);
    // Four columns at x 0, 110, 260 and 390, with labels at y 5 and choices at y 20. The buttons
    // sit below the map at y 302. setViewParams later repositions the map and period columns
    // relative to m_choice2's bounds.
    m_choice1.reshape(0,20,100,20);
    m_label4.reshape(110,5,140,15);
    m_choice4.reshape(110,20,140,20);
    m_label2.reshape(260,5,120,15);
    m_choice2.reshape(260,20,120,20);
    m_label3.reshape(390,5,120,15);
    m_choice3.reshape(390,20,120,20);
    m_btnWorldMap.reshape(0,302,103,13);
    m_btnPrevMap.reshape(106,302,103,13);
    
    // set view parameters and start loading the map
    setViewParams(vp);
  }
  
  /**
   * Runs after init, so the thread receives the view that init already set; a second start while a
   * thread exists does nothing.
   */
  public synchronized void start() {
    // start the http connection thread
    if (m_DataThread == null) {
      m_DataThread = new HttpGetDataThread(this, m_nUpdateInterval, m_ViewParams);
      m_DataThread.start();
      System.out.println(" Get thread starts");
    }
  }
  
  public synchronized void stop() {
    if (m_DataThread != null) {
      // Asks the thread to end through its flag and drops the reference, so the next start creates
      // a fresh thread.
      m_DataThread.setTerminated(true);
      m_DataThread = null;
      System.out.println(" Get thread stops");
    }
  }
  
  // Image loading of wmap applet thread.
  public void run() {
    // Retries until all four images load. Each pass uses a fresh MediaTracker so errors from the
    // last attempt do not carry over.
    while (!m_fImagesLoaded) {  // false if an error occurred
      MediaTracker tracker = new MediaTracker(this);
      
      // Draws the loading text, or the retry text if m_fError is set, before the wait blocks.
      repaint();  // display the loading or error message
      
      // Appending the current millisecond time makes every attempt's URL different, so a cached or
      // failed copy is not reused on reload.
      String sTime = "" + System.currentTimeMillis();
      
      // Current map
      m_imgMap = this.getImage(getDocumentBase(), m_sImageDir + "/" + m_ViewParams.getMap() + "?time=" + sTime);
      // Tracker ids only group the images; waitForAll waits for every id anyway.
      tracker.addImage(m_imgMap, 0);
      
      // Rectangle box, small
      m_imgShortBox = this.getImage(getDocumentBase(), m_sImageDir + "/" + "short_box.gif" + "?time=" + sTime);
      tracker.addImage(m_imgShortBox, 2);
      
      // Rectangle box, large
      m_imgLongBox = this.getImage(getDocumentBase(), m_sImageDir + "/" + "long_box.gif" + "?time=" + sTime);
      tracker.addImage(m_imgLongBox, 3);
      
      // Rectangle box, to display top 10 viruses
      m_imgTop10Box = this.getImage(getDocumentBase(), m_sImageDir + "/" + "top10_box.gif" + "?time=" + sTime);
      tracker.addImage(m_imgTop10Box, 1);
      
      // Wait for images to load.      
      try {
        tracker.waitForAll();
        // Success means no image reported an error. An interrupt leaves the flag false, so the
        // loop tries again.
        m_fImagesLoaded = !tracker.isErrorAny();
      } catch (InterruptedException e) { } //end try catch
      
      if (!m_fImagesLoaded) {
        m_fError = true;
        repaint();
      } //end if
      
      // If images were not loaded correctly, wait before loading them again.
      if (m_fError) {
        // Once any attempt fails, m_fError stays true until the next loadMap, so every later retry
        // waits one second first.
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) { } //end try catch        
      } //end if
    } //end while
    
    // Last repaint after success, so bufferedPaint draws the map instead of the loading screen.
    repaint();
  }
  
  //This event handler handles Choice1, Choice2, Choice3, Choice4
  public synchronized boolean action(Event e, Object arg) {
    // Each branch builds a new ViewParams that copies the unchanged fields. setViewParams then
    // decides whether to rebuild, clear data, or do nothing. action returns true for every event.
    if (e.target == m_choice1) {  // View By
      String sViewMode = (String)arg;
      // Maps the chosen label to its value string and then to an int; a value matching neither
      // constant changes nothing.
      switch (Integer.parseInt((String)m_htViewMode.get(sViewMode))) {
      case ViewParams.VIEW_BY_LOCATION:
        // Switching modes resets the map: location view returns to the default map, and virus view
        // goes to the distribution map with no virus chosen, so the first top-ten entry is shown.
        ViewParams vp = new ViewParams(m_sDefaultMap, null, ViewParams.VIEW_BY_LOCATION, m_ViewParams.getTrack(), m_ViewParams.getPeriod());
        setViewParams(vp);
        break;
      case ViewParams.VIEW_BY_VIRUSNAME:  // top 10 virus
        ViewParams vp1 = new ViewParams(m_sDistributionMap, null, ViewParams.VIEW_BY_VIRUSNAME, m_ViewParams.getTrack(), m_ViewParams.getPeriod());
        setViewParams(vp1);
        break;
      }
      
    } else if (e.target == m_choice2) {  // Select Map or Top 10 view modes
      String sMap = (String)arg;
      // In location mode m_choice2 holds map labels; in virus mode setViewParams leaves it for
      // setVirusData to fill with virus names.
      if (m_ViewParams.getViewMode() == ViewParams.VIEW_BY_LOCATION) {  // geo-location mode
        String sMapName = (String)m_htMap.get(sMap);
        
        // push current map for history navigation
        addMapHistory(m_ViewParams.getMap());
        
        // The history push above must come before the view changes, because setViewParams changes
        // the current map.
        ViewParams vp = new ViewParams(sMapName, null, m_ViewParams.getViewMode(), m_ViewParams.getTrack(), m_ViewParams.getPeriod());
        setViewParams(vp);
      }
      else if (m_ViewParams.getViewMode() == ViewParams.VIEW_BY_VIRUSNAME) {  // virus distribution mode
	// Keeps map, mode, track and period and changes only the virus name, so setViewParams neither
	// clears data nor reloads images; the repaint redraws the counts for the new virus.
	ViewParams vp = new ViewParams(m_ViewParams.getMap(), sMap, m_ViewParams.getViewMode(), m_ViewParams.getTrack(), m_ViewParams.getPeriod());
        setViewParams(vp);
        repaint();  // to update host map only
      }
      
    } else if (e.target == m_choice3) {  // Time Period
      String sPeriod = (String)arg;
      // Maps the period label to its day value, for example "Past 7 Days" to "7" with the
      // defaults.
      String sDay = (String)m_htDay.get(sPeriod);
      ViewParams vp = new ViewParams(m_ViewParams.getMap(), m_ViewParams.getVirusName(), m_ViewParams.getViewMode(), m_ViewParams.getTrack(), sDay);
      setViewParams(vp);
    } else if (e.target == m_choice4) {  // Track
      String sTrack = (String)arg;
      // Maps the track label to its int value, for example "Infected files" to 0 with the
      // defaults.
      int nTrack = Integer.parseInt((String)m_htTrack.get(sTrack));
      ViewParams vp = new ViewParams(m_ViewParams.getMap(), m_ViewParams.getVirusName(), m_ViewParams.getViewMode(), nTrack, m_ViewParams.getPeriod());
      setViewParams(vp);
    } else if (e.target == m_btnWorldMap) {  // go back to World Wide map
      // Jumps straight to the world map without touching history; setViewParams clears the history
      // because the new map is the world map.
      ViewParams vp = new ViewParams(m_sWorldMap, m_ViewParams.getVirusName(), m_ViewParams.getViewMode(), m_ViewParams.getTrack(), m_ViewParams.getPeriod());
      setViewParams(vp);
    } else if (e.target == m_btnPrevMap) {  // go back to previous map
      // bufferedPaint shows this button only while the history is non-empty, so the pop has an
      // entry. Going back does not push the current map.
      ViewParams vp = new ViewParams(removeMapHistory(), m_ViewParams.getVirusName(), m_ViewParams.getViewMode(), m_ViewParams.getTrack(), m_ViewParams.getPeriod());
      setViewParams(vp);
    }

    return true;
  }
  
  /**
   * Ignores movement until both images and data are present, because the hit tests read the area
   * and name lists.
   */
  public boolean mouseMove(Event e, int x, int y) {
    if (m_fImagesLoaded && m_fDataLoaded) {
      AreaObject area;
      if ((area = getHoverSelArea(x,y)) != null) {
        setCursor(Frame.HAND_CURSOR);
        // On the world map, hovering an area whose target is a known map selects it, so the
        // top-ten box switches to that area's list.
        if (m_ViewParams.getMap().equalsIgnoreCase(m_sWorldMap)) {
          if (getHashtableKey(area.sTargetMapName, m_htMap) != null) {
            m_SelArea = area;
            repaint();
          } //end if
        } //end if
        return true;
      }
      
      if (m_ViewParams.getMap().equalsIgnoreCase(m_sWorldMap)) {
        // Leaving every area on the world map clears the selection, so the box returns to the
        // worldwide list.
        if (getHashtableKey(m_ViewParams.getMap(), m_htMap) != null) {
          m_SelArea = area;  // area is always null in this branch
          repaint();
        } //end if
      } //end if
      
      // Uses the rectangles from the last paint, so the cursor matches what is drawn on screen.
      if (getHoverSelVirusName(x,y) != null)
        setCursor(Frame.HAND_CURSOR);
      else
        setCursor(Frame.DEFAULT_CURSOR);
    }
    return true;
  }
  
  public boolean mouseDown(Event e, int x, int y) {
    if (m_fImagesLoaded && m_fDataLoaded) {
      String sVirusName;
      // A click on a virus name takes priority over a click on the area underneath it.
      if (((sVirusName = getHoverSelVirusName(x,y)) != null)) {
        try {
          // The page URL is the encyclopedia prefix followed by the raw virus name; a
          // MalformedURLException is swallowed.
          getAppletContext().showDocument(new URL(m_sEncyclopediaUrl + sVirusName), m_sTargetWindow);
        } catch(MalformedURLException ex) {
        }
        return true;
      }  // if
      
      // Only clicks on the applet surface itself drill down, not clicks on its child components.
      if (e.target == this) {
        AreaObject area;
        if ((area = getHoverSelArea(x,y)) != null) {
          // push current map for history navigation
          addMapHistory(m_ViewParams.getMap());
          
          // Drilling down always switches to location view and keeps the virus name, track and
          // period.
          ViewParams vp = new ViewParams(area.sTargetMapName, m_ViewParams.getVirusName(), ViewParams.VIEW_BY_LOCATION, m_ViewParams.getTrack(), m_ViewParams.getPeriod());
          setViewParams(vp);
          setCursor(Frame.DEFAULT_CURSOR);
        }
      }
    }
    return true;
  } //end mouseDown(Event e, int x, int y)
  
  // set cursor on the enclosing frame
  public void setCursor(int nType) {
    // Climbs the container chain to the enclosing Frame, because only the frame's setCursor(int)
    // changes the cursor here.
    Component parent = getParent();
    while (parent != null && !(parent instanceof Frame)) {
      parent = parent.getParent();
    }
    ((Frame)parent).setCursor(nType);
  }
  
  // Handle redrawing as an update. This action reduces screen flashing.
  public void update(Graphics g) {
    // Skips the default clear-then-paint, because paint covers the whole area from the buffer
    // anyway.
    paint(g);
  }
  
  // Handle an paint event for this Applet
  public void paint(Graphics g) {  // size of this applet canvas, 0 ~ Applet.size().width-1
    // Created once at the current size; a later resize does not recreate the buffer.
    if (m_imgBuffer == null) {
      m_imgBuffer = createImage(size().width, size().height);
    }
    
    if (m_imgTransBackground == null) {
      // Same size as the buffer; loadMap draws the shaded last frame into it.
      m_imgTransBackground = createImage(size().width, size().height);
    }
    
    // Draws the whole frame off screen and copies it in one call, so partial drawing never shows.
    Graphics gBuffer = m_imgBuffer.getGraphics();
    bufferedPaint(gBuffer);
    g.drawImage(m_imgBuffer,0,0,null);
  }
  
  // double buffer thread safe, synchronized
  public synchronized void bufferedPaint(Graphics g) {
    // Synchronized with setVirusData, clearVirusData and setViewParams, so the data vectors and
    // view cannot change mid-paint.
    g.setColor(getBackground());
    g.fillRect(0,0,size().width,size().height);
    g.setColor(Color.black);
    
    if (m_fImagesLoaded) {
      // The map sits at y 59, below the control row; overlay positions such as the top-ten box's
      // 59 offset match this.
      g.drawImage(m_imgMap,0,59,null);
      
      if (m_fDataLoaded) {
        // The data overlays depend on the data flag being set, which setVirusData sets together
        // with m_vArea and m_vTop10Virus.
        if (m_ViewParams.getViewMode() == ViewParams.VIEW_BY_LOCATION) {  // geo-location mode
          if (m_ViewParams.getMap().equalsIgnoreCase(m_sWorldMap)) {
            showVirusList(g);
          } else {
            showAreaVirusInMap(g);
          }
        } else if (m_ViewParams.getViewMode() == ViewParams.VIEW_BY_VIRUSNAME) {
          showVirusDistribution(g);
        }
      }
      showLastUpdateTime(g);
      
      // The world-map button hides on the world map itself and in virus mode, where the
      // distribution map is fixed.
      if (m_ViewParams.getMap().equalsIgnoreCase(m_sWorldMap) || m_ViewParams.getViewMode() == ViewParams.VIEW_BY_VIRUSNAME) {
        if (m_btnWorldMap.isVisible()) m_btnWorldMap.hide();
      } else {
        if (!m_btnWorldMap.isVisible()) m_btnWorldMap.show();
      }
      
      // The previous-map button hides on the world map or when there is no history to return to.
      if (m_ViewParams.getMap().equalsIgnoreCase(m_sWorldMap) || m_MapHistoryStack.isEmpty()) {
        if (m_btnPrevMap.isVisible()) m_btnPrevMap.hide();
      } else {
        if (!m_btnPrevMap.isVisible()) m_btnPrevMap.show();
      }
      
    } else {
      // show background during loading
      if (m_btnWorldMap.isVisible()) m_btnWorldMap.hide();
      // The buttons are hidden during loading because the map they sit under is not drawn yet.
      if (m_btnPrevMap.isVisible()) m_btnPrevMap.hide();
      
      // only show background during loading
      if (m_imgTransBackground != null) g.drawImage(m_imgTransBackground,0,0,null);
      else {
        // Fallback plain white background for the loading screen.
        g.setColor(Color.white);
        g.fillRect(0,0,size().width,size().height);
      }
      
      // The error message stays up while run keeps retrying once per second.
      if (m_fError)
        showScreenMessage(g, "An error occurred while loading. Retrying...");
      else
        showScreenMessage(g, "Loading images...");
    }
  }
  
  /**
   * Centres a white, black-bordered box at y 120 with 15 px padding on each side and 10 px above
   * and below the text. Example: a 200 px message on a 600 px applet gives a 230 px box at x 185
   * and text at x 200.
   */
  private void showScreenMessage(Graphics g, String sMsg) {
    g.setFont(m_fontStatusMsg);
    FontMetrics fm = g.getFontMetrics();
    int nWidthStatusMsg = fm.stringWidth(sMsg);
    int nYMsgOffset = fm.getAscent();
    
    g.setColor(Color.white);
    g.fillRect((size().width-(nWidthStatusMsg+30))/2, 120, nWidthStatusMsg+30, nYMsgOffset+20);
    
    g.setColor(Color.black);
    g.drawRect((size().width-(nWidthStatusMsg+30))/2, 120, nWidthStatusMsg+30, nYMsgOffset+20);
    g.drawString(sMsg, (size().width-nWidthStatusMsg)/2, 120+nYMsgOffset+10);
  }
  
  // show the count of the selected virus for each area
  private void showVirusDistribution(Graphics g) {
    // Each area gets a 73×12 white tag placed 3 px left of and 9 px above its point, holding the
    // chosen virus's count.
    int nWidth = 73, nHeight = 12;
    String sVirusName = m_ViewParams.getVirusName();
    
    // With no virus chosen yet, the first top-ten entry is used; the choice list is filled in the
    // same order.
    if (sVirusName == null && m_vTop10Virus.size() > 0)  {
      VirusObject virus = (VirusObject)m_vTop10Virus.elementAt(0);
      sVirusName = virus.sVirusName;
    }
    
    g.setFont(m_fontVirusList);
    int nAreaCount = m_vArea.size();
    for (int i=0; i<nAreaCount; i++) {
      AreaObject area = (AreaObject)m_vArea.elementAt(i);
      int nX = area.nX;
      int nY = area.nY;
      
      // The translation is undone in both branches below, so the next area starts from the
      // original origin.
      g.translate(nX-3,nY-9);
      g.setColor(Color.white);
      g.fillRect(0, 0, nWidth, nHeight);
      
      if (nX != -1) {  // matched area
        boolean fTop10 = false;
        int nVirusCount = area.getVirusCount();
        for (int j=0; j<nVirusCount; j++) {  // check top 10 viruses
          VirusObject virus = (VirusObject)area.vVirus.elementAt(j);
          if (virus.sVirusName.equals(sVirusName)) {
            FormatLong fl;
            
            // The files track shows lngCounter and the computers track shows lngSession; the other
            // list views use the same rule.
            if (m_ViewParams.getTrack() == ViewParams.TRACK_BY_FILES) {  // files, from cumulative counter
              fl = new FormatLong(virus.lngCounter);
            } 
            else {  // computers, from session counter
              fl = new FormatLong(virus.lngSession);
            }
            g.setColor(Color.black);
            g.drawString(fl.numberFormat(), 3, 10);
            fTop10 = true;
            // Stops at the first entry with the same name; an area without it shows "not in top
            // ten".
            break;
          }
        }
        if (!fTop10) {  // no data
          g.setColor(Color.black);
          g.drawString("not in top ten", 3, 10);
        }
        g.translate(-(nX-3),-(nY-9));
      } else {  // if (nX != -1)
        g.translate(-(nX-3),-(nY-9));
      }
    }
  }
  
  // show the top 10 list of the world map or the selected area
  private void showVirusList(Graphics g) {
    // Draws the top-ten box at (400, 59). It shows either the worldwide list from m_vTop10Virus,
    // as clickable links, or, when m_SelArea is set, that area's list as plain text.
    Vector vVirusName = new Vector();
    Vector vVirusCount = new Vector();
    
    Vector vMapElement = new Vector();
    
    // The right edge for counts in box coordinates (190), and the row spacing (13 px).
    int x = 200 - 10;  // end of string
    int deltaY = 15 - 2;
    
    // to check true virus after map change
    String sMapName = (m_SelArea != null) ? getHashtableKey(m_SelArea.sTargetMapName, m_htMap) : getHashtableKey(m_sWorldMap, m_htMap);
    // sMapName is the map label of the hovered area's target, or the worldwide label if nothing is
    // hovered.
    int nCount, nX, nY;
    boolean fTop10List;  // top 10 list
    
    // Initialize nX and nY.
    nX = 0;
    nY = 0;
    // Everything below is drawn in box coordinates; the translate is undone at the end.
    g.translate(400,59);
    g.drawImage(m_imgTop10Box,0,0,null);
    // Only the worldwide list builds MapElements, so hovered area names on the world map are not
    // clickable.
    if (sMapName.equalsIgnoreCase(getHashtableKey(m_sWorldMap, m_htMap))) {
      fTop10List = true;
      nCount = m_vTop10Virus.size();
      for (int i=0; i<nCount; i++) {  // check top 10 viruses
        VirusObject virus = (VirusObject)m_vTop10Virus.elementAt(i);
        vVirusName.addElement(virus.sVirusName);
        FormatLong fl = new FormatLong((m_ViewParams.getTrack() == ViewParams.TRACK_BY_FILES) ? virus.lngCounter : virus.lngSession);
        vVirusCount.addElement(" " + fl.numberFormat());
      }
    }
    else {
      // Turns the label back into a file name and finds the area with that target.
      AreaObject area = getAreaByTargetMapName(sMapName);
      fTop10List = false;
      nCount = area.vVirus.size();
      for (int j=0; j<nCount; j++) {  // check top 10 viruses
        VirusObject virus = (VirusObject)area.vVirus.elementAt(j);
        vVirusName.addElement(virus.sVirusName);
        FormatLong fl = new FormatLong((m_ViewParams.getTrack() == ViewParams.TRACK_BY_FILES) ? virus.lngCounter : virus.lngSession);
        vVirusCount.addElement(" " + fl.numberFormat());
      }
    }

    g.setColor(Color.white);
    g.setFont(m_fontTitle); // the title is shown in white
    g.setPaintMode();
    // With the defaults this reads "Top 10 - Worldwide" in white on the box's title bar.
    g.drawString(m_sLabel2_2 + " - " + sMapName, nX+4, nY+13);
    
    // show a list of virus names for the selected area

    g.setFont(m_fontVirusList);
    
    // The first row's baseline is 28 px below the box top. Names and rank numbers draw one pixel
    // lower (nYY), while "No Data" uses nY.
    nY += 28;
    int nYY = nY+1;
    int nSize = vVirusName.size();
    int nXName;

    // Rank numbers are right-aligned to the width of "123". Example: "1." is drawn at nXNumber
    // minus its own width, so "1." and "10." end at the same x.
    int nXNumber = nX + g.getFontMetrics().stringWidth("123");  // right edge of the rank numbers
    nXName = nXNumber + 3;

    for (int jj=0; jj<nSize; jj++) {
      String sNumber = Integer.toString(jj+1) + ".";
      int nWidth = g.getFontMetrics().stringWidth(sNumber);
      g.setColor(Color.black); // the number is shown in black
      g.drawString(sNumber, nXNumber - nWidth, nYY);

      if (fTop10List) {  // top 10 view mode
        g.setColor(m_linkColor);  // link color for virus name
        
        // A name of a single space marks an empty slot in the data and is shown as "No Data".
        if ((((String)vVirusName.elementAt(jj)).compareTo(" ") == 0))
          g.drawString("No Data", nXName, nY);
        else {
          int nWidthVirusName = g.getFontMetrics().stringWidth((String)vVirusName.elementAt(jj));
          MapElement mapElement = new MapElement();
          // The rectangle is stored in applet coordinates by adding the box's 400, 59 offset back.
          // Its top is 12 px above the baseline, to cover the text.
          mapElement.nX = nXName+400;
          mapElement.nY = nYY+59-12;
          mapElement.nW = nWidthVirusName;
          mapElement.nH = 12;
          mapElement.sVirus = (String)vVirusName.elementAt(jj);
          vMapElement.addElement(mapElement);
          
          g.drawString((String)vVirusName.elementAt(jj), nXName, nYY);
          g.drawLine(nXName, nYY+1, nXName+nWidthVirusName, nYY+1);
          // Right-aligns the count at x 190. Example: a 30 px wide " 1,234" starts at 160.
          int nXCount = x - (g.getFontMetrics().stringWidth((String)vVirusCount.elementAt(jj)));
          g.setColor(Color.black); // the count is shown in black
          g.drawString((String)vVirusCount.elementAt(jj), nX+nXCount, nYY);
        }
      } 
      else {  // list of virus for all areas
        if ((((String)vVirusName.elementAt(jj)).compareTo(" ") == 0)) {
          g.drawString("No Data", nXName, nY);
        } else {
          g.drawString((String)vVirusName.elementAt(jj), nXName, nYY);
          int nXCount = x - (g.getFontMetrics().stringWidth((String)vVirusCount.elementAt(jj)));
          g.setColor(Color.black);
          g.drawString((String)vVirusCount.elementAt(jj), nX+nXCount, nYY);
        } //end if
      }
      nY += deltaY;
      nYY = nY + 1;
    } //end for
    vVirusName.removeAllElements();
    vVirusCount.removeAllElements();
    
    // Swapping in the new list after the loop means hover and click tests match exactly the names
    // just drawn.
    m_vMapElement = vMapElement;
    g.translate(-400,-59);
  }
  
  /**
   * On a regional map, draws a box at each placed area with its name, virus links and counts. All
   * boxes' clickable rectangles are gathered into one new vector.
   */
  private void showAreaVirusInMap(Graphics g) {
    Vector vVirusName = new Vector();
    Vector vVirusCount = new Vector();
    
    Vector vMapElement = new Vector();
    
    int X, Y;
    int nAreaCount = m_vArea.size();

    int nMaxWidth;  // box width, counts are right-aligned to it
    int nHeight = 12;  // line height
    
    // show each area's virus list in a short or long box
    for (int i=0; i<nAreaCount; i++) {
      AreaObject area = (AreaObject)m_vArea.elementAt(i);
      X = area.nX;
      Y = area.nY;
      if (X != -1) {  // matched area
        int nVirusCount = area.getVirusCount();
        
        for (int j=0; j<nVirusCount; j++) {  // check top 10 viruses
          VirusObject virus = (VirusObject)area.vVirus.elementAt(j);
          vVirusName.addElement(virus.sVirusName);
          FormatLong fl = new FormatLong((m_ViewParams.getTrack() == ViewParams.TRACK_BY_FILES) ? virus.lngCounter : virus.lngSession);
          vVirusCount.addElement(" " + fl.numberFormat());
        }
        
        int nVirusNameMaxWidth;
        int nVirusCountMaxWidth;
        int nWidthNoData;
        
        // Both widths are at least the width of "No Data", so an empty list still sizes the box.
        nWidthNoData = g.getFontMetrics(m_fontAreaList).stringWidth("No Data");
        nVirusNameMaxWidth = Math.max(getMaxStringWidth(vVirusName.elements(), g, m_fontAreaList), nWidthNoData);
        nVirusCountMaxWidth = Math.max(getMaxStringWidth(vVirusCount.elements(), g, m_fontAreaList), nWidthNoData);
        // A short box is 140 px wide and a long one 178. Example: names 100 px plus counts 50 px
        // is 150 > 140, so the long box is used.
        nMaxWidth = 140;
        if (nVirusNameMaxWidth + nVirusCountMaxWidth > nMaxWidth) {
          // The left shift applied on the right half is kept in X, so the recorded rectangles and
          // the translate back use the same adjusted position.
          nMaxWidth = 178;
          // keep the long box inside the map on the right half
          if (X > m_imgMap.getWidth(this)/2) X -= 36;
          g.translate(X,Y);
          g.drawImage(m_imgLongBox,0,0,null);
        } else {
          g.translate(X,Y);
          g.drawImage(m_imgShortBox,0,0,null);
        }
        
        // show area name
        int nX = 4, nY = 12;
        // The area name is drawn in white at baseline 12; the virus rows start 13 px lower and are
        // 12 px apart.
        g.setFont(m_fontTitle);
        g.setColor(Color.white);
        g.setPaintMode();
        g.drawString(area.sAreaName, nX, nY);
        
        // show a list of virus names for the selected area
        g.setFont(m_fontAreaList);
        
        nY += 13;
        // Loops over this area's own list, so boxes grow with the number of entries rather than
        // stopping at ten.
        for (int jj=0; jj<nVirusCount; jj++) {
          g.setColor(m_linkColor);
          if (((String)vVirusName.elementAt(jj)).compareTo(" ") == 0)
            g.drawString("No Data", nX, nY);
          else {
            int nWidthVirusName = g.getFontMetrics().stringWidth((String)vVirusName.elementAt(jj));
            MapElement mapElement = new MapElement();
            // Converts box coordinates to applet coordinates with the same X, Y used for the
            // translate; the top is the baseline minus the line height.
            mapElement.nX = nX+X;
            mapElement.nY = nY+Y-nHeight;
            mapElement.nW = nWidthVirusName;
            mapElement.nH = nHeight;
            mapElement.sVirus = (String)vVirusName.elementAt(jj);
            vMapElement.addElement(mapElement);
            
            g.drawString((String)vVirusName.elementAt(jj), nX, nY);
            g.drawLine(nX, nY+1, nX+nWidthVirusName, nY+1);
            // Right-aligns counts to the box width. Example: a 30 px count in the 140 px box
            // starts at 110 + 4 = 114.
            int nXCount = nMaxWidth - (g.getFontMetrics().stringWidth((String)vVirusCount.elementAt(jj)));
            g.setColor(Color.black);
            g.drawString((String)vVirusCount.elementAt(jj), nX+nXCount, nY);
          }
          nY += nHeight;
        } //end for
        
        // The temporary vectors are shared across areas, so they must be emptied before the next
        // area fills them.
        vVirusName.removeAllElements();
        vVirusCount.removeAllElements();

        g.translate(-X,-Y);
      } //end if
    }
    m_vMapElement = vMapElement;
  } //end showAreaVirusInMap(Graphics g)
  
  /**
   * Right-aligns the update text so it ends at x 600 with baseline 314. Example: a 180 px string
   * starts at 420.
   */
  private void showLastUpdateTime(Graphics g) {
    if (m_dLastUpdateTime != null) {
      String sTemp = m_sLabel5 + " : " + m_dLastUpdateTime.toLocaleString();
      g.translate(300,300);
      int nX = g.getFontMetrics(m_fontUpdateTime).stringWidth(sTemp);
      g.setColor(Color.black);
      g.setFont(m_fontUpdateTime);
      g.setPaintMode();
      g.drawString(sTemp, 300-nX, 14);
      g.translate(-300,-300);
    }
  }
  
  // Find matched area
  private AreaObject getHoverSelArea(int x, int y) {
    // Null while no data is loaded, so hovering or clicking before data arrives finds nothing.
    if (m_vArea == null) return null;
    int nCount = m_vArea.size();
    for (int i=0; i<nCount; i++) {
      AreaObject areaObject = (AreaObject)m_vArea.elementAt(i);
      // Edges are inclusive, and the first matching area in vector order wins when boxes overlap.
      if (x <= (areaObject.nXB+areaObject.nWidth)
	  && x >= areaObject.nXB
	  && y <= (areaObject.nYB+areaObject.nHeight)
	&& y >= areaObject.nYB) {
        // A target of a single space marks an area with no map to open; the search stops there
        // with null rather than checking later areas.
        if (areaObject.sTargetMapName.compareTo(" ") == 0)
          return null;
        else
          return areaObject;
      }
    }
    return null;
  }
  
  private String getHoverSelVirusName(int X, int Y) {
    // Null after clearVirusData and in distribution view before any list has been painted.
    if (m_vMapElement == null) return null;
    
    int nCount = m_vMapElement.size();
    for (int i=0; i<nCount; i++) {
      MapElement mapElement = (MapElement)m_vMapElement.elementAt(i);
      // Rectangles are half-open: the right and bottom edges are outside.
      if(mapElement.nX <= X && mapElement.nX+mapElement.nW > X &&
	 mapElement.nY <= Y && mapElement.nY+mapElement.nH > Y)
        return mapElement.sVirus;
    }
    return null;
  }
  
  /**
   * Returns the widest string's pixel width in the given font, or 0 for an empty enumeration.
   */
  private int getMaxStringWidth(Enumeration e, Graphics g, Font font) {
    int nMaxWidth = 0;
    while (e.hasMoreElements()) {
      String sElement = (String)e.nextElement();
      nMaxWidth = Math.max(nMaxWidth, g.getFontMetrics(font).stringWidth(sElement));
    }
    return nMaxWidth;
  }
  
  private void addMapHistory(String sMap) {
    m_MapHistoryStack.push(sMap);
  }
  
  /**
   * Stack.pop throws EmptyStackException when empty; callers rely on the previous button being
   * shown only while entries exist.
   */
  private String removeMapHistory() {
    return (String)m_MapHistoryStack.pop();
  }
  
  /**
   * Clears history whenever the world map or virus mode is reached, matching the rule that hides
   * the previous button.
   */
  private void clearMapHistory() {
    m_MapHistoryStack.removeAllElements();
  }
  
  // set virus data sent back from http data thread
  public synchronized void setVirusData(Vector vArea, Vector vTop10Virus) {
    // Takes the caller's vectors as they are; clearVirusData later empties these same objects.
    m_vArea = vArea;
    m_vTop10Virus = vTop10Virus;
    m_dLastUpdateTime = new Date();
    
    // Fills the virus choice only when it is empty, which is just after setViewParams rebuilt it,
    // so periodic refreshes keep the user's selection.
    if (m_ViewParams.getViewMode() == ViewParams.VIEW_BY_VIRUSNAME && m_choice2.getItemCount() == 0) {
      for (int i=0; i<m_vTop10Virus.size(); i++) {  // fill the virus choice
        VirusObject virus = (VirusObject)m_vTop10Virus.elementAt(i);
        String sVirusName = virus.sVirusName;
        m_choice2.addItem(sVirusName);
      }
    }
    
    // Set after the vectors are assigned, and inside the same lock as bufferedPaint, so paint
    // never sees the flag without data.
    m_fDataLoaded = true;
    repaint();  // call paint() method
  }
  
  // clear all virus data
  public synchronized void clearVirusData() {
    // Empties and drops each vector so no paint or hit test can use the old view's data.
    if (m_vArea != null) {
      m_vArea.removeAllElements();
      m_vArea = null;
    }
    if (m_vTop10Virus != null) {
      m_vTop10Virus.removeAllElements();
      m_vTop10Virus = null;
    }
    if (m_vMapElement != null) {
      m_vMapElement.removeAllElements();
      m_vMapElement = null;
    }
    
    // Clearing the flag makes paint and the mouse handlers skip data until the next setVirusData.
    m_fDataLoaded = false;
    repaint();
  }
  
  /**
   * Has three outcomes. An equal view returns false. A new map or mode rebuilds the controls,
   * clears data and reloads images. A new track or period only clears data. Any change returns
   * true.
   */
  private synchronized boolean setViewParams(ViewParams vp) {
    // m_ViewParams is replaced before the comparison, so even the early return leaves the new
    // object in place.
    ViewParams vpTemp = m_ViewParams;  // keep a copy
    m_ViewParams = vp;  // specified view mode
    
    // Equality is ViewParams.equals; a repeated selection of the same view changes nothing else.
    if (vpTemp != null && m_ViewParams.equals(vpTemp))
      return false;
    
    // A null previous view, as on the call from init, always takes the full rebuild path.
    if (vpTemp == null ||
      !m_ViewParams.getMap().equals(vpTemp.getMap()) ||
      m_ViewParams.getViewMode() != vpTemp.getViewMode()) {  // Whole New View Request
      // View By
      m_choice1.select(getHashtableKey(Integer.toString(m_ViewParams.getViewMode()), m_htViewMode));
      
      // Select Map or Top 10
      if (m_ViewParams.getViewMode() == ViewParams.VIEW_BY_LOCATION) {
        // Location mode uses a 120 px map choice with the period column 130 px to its right.
        m_label2.setText(m_sLabel2_1);
        
        // hide the original one and create another one for resetting label
        Rectangle rect = m_choice2.bounds();
        // m_choice2 is replaced with a new Choice rather than emptied, and the new one goes into
        // the same parent at the old bounds. Example: choice bounds (260, 20) put label2 at (260,
        // 0) and the period column at x 390.
        Container cParent = m_choice2.getParent();
        m_choice2.hide();
        this.remove(m_choice2);
        m_choice2 = new Choice();
        m_choice2.setBackground(Color.white);
        cParent.add(m_choice2);
        
        m_label2.reshape(rect.x, rect.y-20, 120, rect.height);
        m_label3.reshape(rect.x+130, rect.y-20, 120, rect.height);
        
        m_choice2.reshape(rect.x, rect.y, 120, rect.height);
        m_choice3.reshape(rect.x+130, rect.y, 120, rect.height);
        
        // when geo-Location mode is selected
        for (int i=0; i<m_vMap.size(); i++) {
          // Refills the map labels from the copy taken at init.
          String str = (String)m_vMap.elementAt(i);
          m_choice2.addItem(str);
        }
          
        // Selects the label whose value is the current map file.
        String sTemp = getHashtableKey(m_ViewParams.getMap(), m_htMap);
        m_choice2.select(sTemp);
      } else {
        // Virus mode uses a wider 166 px choice and leaves it empty; setVirusData fills it with
        // the top-ten names.
        m_label2.setText(m_sLabel2_2);
        
        // hide the original one and create another one for resetting label
        Rectangle rect = m_choice2.bounds();
        Container cParent = m_choice2.getParent();
        m_choice2.hide();
        this.remove(m_choice2);
        m_choice2 = new Choice();
        m_choice2.setBackground(Color.white);
        cParent.add(m_choice2);
        
        m_label2.reshape(rect.x, rect.y-20, 166, rect.height);
        m_label3.reshape(rect.x+176, rect.y-20, 120, rect.height);
        
        m_choice2.reshape(rect.x, rect.y, 166, rect.height);
        m_choice3.reshape(rect.x+176, rect.y, 120, rect.height);
      }
      
      // Notify data thread
      if (m_DataThread != null) m_DataThread.setViewParams(null);
      
      // The data thread is given null before the clear and the new view after it, bracketing the
      // clear.
      clearVirusData();  // clear virus data and graphics
      
      // Restarts image loading; run loads m_ViewParams.getMap(), which is already the new map.
      loadMap(m_sDistributionMap);  // reload the map images
      
      if (m_DataThread != null) m_DataThread.setViewParams(m_ViewParams);
    } else if (m_ViewParams.getTrack() != vpTemp.getTrack() ||
      !m_ViewParams.getPeriod().equals(vpTemp.getPeriod())) {  // same map, new data request
      // Same map and mode, so only the data is cleared and requested again; the images stay
      // loaded.
      if (m_DataThread != null) m_DataThread.setViewParams(null);
      
      clearVirusData();
      
      if (m_DataThread != null) m_DataThread.setViewParams(m_ViewParams);
    }

    // Same condition that hides the previous button, so history never outlives a visit to the
    // world map or virus mode.
    if (m_ViewParams.getMap().equalsIgnoreCase(m_sWorldMap) || m_ViewParams.getViewMode() == ViewParams.VIEW_BY_VIRUSNAME)
      clearMapHistory();
      
      // Reached for every call that did not return early, including a virus-name-only change.
      return true; 
  }
  
  // reload the images of the current view; the parameter is not used
  public void loadMap(String sMapName) {
    // stop applet thread first
    if (m_AppletThread != null) {
      // Drops the reference before starting a new thread.
      m_AppletThread = null;
      System.out.println(new Date());
      System.out.println(" Wmap thread stops");
    }
    
    // Reset flags
    m_fImagesLoaded = false;  // force back to reload map
    // Resetting both flags makes paint show the loading screen and lets run's loop start again.
    m_fError = false;
    
    m_btnWorldMap.hide();
    m_btnPrevMap.hide();
    
    // m_imgTransBackground exists whenever m_imgBuffer does, because paint creates both together.
    if (m_imgBuffer != null) {  // shade the last frame with diagonal lines as loading background
      Dimension d = size();
      Graphics g = m_imgTransBackground.getGraphics();
      g.drawImage(m_imgBuffer, 0, 0, this);
	
      g.setColor(getBackground());
      // Draws 45° lines in the background colour every 2 px over the copied last frame. i runs to
      // width plus height, so the lines starting off the left edge still reach the bottom-right
      // corner.
      for (int i=0; i<(d.width+d.height); i+=2) {
        g.drawLine(i, 0, (i-d.height), d.height);
      }
    }
    
    // run reads m_ViewParams for the map to load.
    m_AppletThread = new Thread(this);
    m_AppletThread.start();
    System.out.println(" Wmap thread starts");
  }
  
  // translate map key to its image file name and find the area
  private AreaObject getAreaByTargetMapName(String sTargetMapName) {
    // Translates the map label into its file name through m_htMap, then matches areas by target
    // map ignoring case; returns null if no area matches.
    int nCount = m_vArea.size();
    String sMapName = (String)m_htMap.get(sTargetMapName);
    for (int i=0; i<nCount; i++) {
      if (((AreaObject)m_vArea.elementAt(i)).sTargetMapName.equalsIgnoreCase(sMapName))
      return (AreaObject)m_vArea.elementAt(i);
    }
    return null;
  }
  
  // find the key for a value
  public String getHashtableKey(String sValue, Hashtable ht) {
    // Hashtable.contains tests values, not keys, so this returns null early when no label maps to
    // the value.
    if (!ht.contains(sValue)) return null;
    
    Enumeration e = ht.keys();
    while (e.hasMoreElements()) {
      String sElement = (String)e.nextElement();
      // If two labels share the value, which one is returned depends on the Hashtable's key order.
      if (ht.get(sElement).equals(sValue))
      return sElement;
    }
    return null;
  }
  
private void addLabel(Label label) {
    // Labels use the configured family in bold 12; choices use plain 12.
    label.setFont(new Font(m_sFontName, Font.BOLD, 12));
    label.setForeground(Color.black);
    add(label);
  }
  
  private void addChoice(Choice choice) {
    choice.setFont(new Font(m_sFontName, Font.PLAIN, 12));
    choice.setBackground(Color.white);
    add(choice);
  }
  
  // parse "name, value;..." into the choice and the table
  private void setChoice(String param, Choice choice, Hashtable htMap) {
    // Example: "Today, 1;Past 7 Days, 7" adds items "Today" and "Past 7 Days" and maps Today to
    // "1". Items appear in parameter order.
    StringTokenizer st1 = new StringTokenizer(param, ";");
    StringTokenizer st2;
    while (st1.hasMoreTokens()) {
      st2 = new StringTokenizer(st1.nextToken(), ",");
      String sKey = st2.nextToken().trim();  // view by
      // A segment without a comma has no value, so it adds neither a table entry nor a choice
      // item.
      if (!st2.hasMoreTokens()) continue;
      // Both sides are trimmed, so spaces after the separators do not become part of the labels or
      // values.
      htMap.put(sKey, st2.nextToken().trim());  // value
      choice.addItem(sKey);
    }
  }
}
