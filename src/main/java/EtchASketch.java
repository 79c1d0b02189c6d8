import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the engine once and hands the display to it.
 */
public final class EtchASketch extends MIDlet
{
    public static EtchASketch instance;
    public static Assets engine;

    public EtchASketch()
    {
        instance = this;
    }

    public void startApp()
    {
        // Created only on the first start; starting again after pauseApp reuses the same engine.
        if (engine == null)
            engine = new Assets();
        Assets.initDisplay();
    }

    public void pauseApp()
    {
        Assets.beginBusy();
    }

    public void destroyApp(boolean unconditional)
    {
    }
}
