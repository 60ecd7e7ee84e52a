import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the one game canvas; the canvas runs one frame per call
 * of loopTask and ends the MIDlet through BinaryReader.shutdown().
 */
public final class Gloft13_2 extends MIDlet
{

    public static Gloft13_2 instance;
    public static Runnable loopTask;

    /**
     * The phone calls this again after a pause; only the first call creates the canvas.
     */
    protected void startApp()
    {
        if(instance != null)
            return;
        instance = this;
        loopTask = new BinaryReader();
    }

    protected void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        BinaryReader.shutdown();
        notifyDestroyed();
    }
}
