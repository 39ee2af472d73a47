import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;

class ImageButton extends Canvas
{
	Image image;
	wmap parent;

	public ImageButton(wmap applet, URL url)
	{
		super();
		if (url != null)
		{
			MediaTracker tracker = new MediaTracker(this);
			parent = applet;
			image = parent.getImage(url);
			tracker.addImage(image, 0);
			try
			{
				// Blocks until the image loads, so the first paint can draw it.
				tracker.waitForID(0); // Wait for it to load
			}
			catch (Exception e)
			{
			}
		}
	}

	public void update(Graphics g)
	{ // override update() too
		// The default update clears the background first, which would make the image flicker.
		paint(g); // and just have it call paint()
	}

	// This method is called when the canvas needs to be painted
	public void paint(Graphics g)
	{
		if (image != null)
			g.drawImage(image, 0, 0, this);
	}

	// Shows a hand cursor while the mouse is over the button
	public boolean mouseMove(Event e, int x, int y)
	{
		if (isVisible())
			parent.setCursor(Cursor.HAND_CURSOR);
		return true;
	}

	public boolean mouseExit(Event e, int x, int y)
	{
		parent.setCursor(Cursor.DEFAULT_CURSOR);
		return true;
	}

	// This method allows the button to generate events
	public boolean mouseDown(Event e, int x, int y)
	{
		if (isVisible())
		{
			// The button is both target and argument, so the parent's handler can tell which
			// button was pressed.
			Event buttonEvent = new Event(this, Event.ACTION_EVENT, this);
			parent.postEvent(buttonEvent); // Post the button event
		}
		return true;
	}

}// End ImageButton class
