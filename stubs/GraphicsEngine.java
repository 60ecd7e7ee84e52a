import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the phone maker's in-game promotion service ("more games"), an ad service that is
 * not rebuilt here. It offers one item, paints a plain page, closes on the right soft key (26) or
 * select (25), and never asks the game to quit.
 */
public final class GraphicsEngine
{

    public static String quitRequest = null;
    public static boolean overlayAvailable = false;
    public static int overlayItemCount = 0;
    public static int overlayId = -1;

    public static void init(MIDlet midlet)
    {
        overlayAvailable = true;
        overlayItemCount = 1;
    }

    public static void openOverlay(String title, int id)
    {
        overlayId = id;
    }

    /**
     * True when the key closes the page.
     */
    public static boolean overlayKey(int key)
    {
        if(key != 26 && key != 25)
            return false;
        overlayId = -1;
        return true;
    }

    public static void paintOverlay(Graphics g)
    {
        g.setClip(0, 0, 132, 176);
        g.setColor(0x202040);
        g.fillRect(0, 0, 132, 176);
        g.setColor(0xffffff);
        g.drawRect(10, 10, 111, 155);
    }
}
