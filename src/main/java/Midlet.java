/*
 * Builds MainCanvas and starts its thread only on the first startApp, shows the canvas again on
 * every start or resume, and calls exitGame when the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet  extends MIDlet
{
    MainCanvas canvas;

    public void startApp()
    {
        if (canvas == null)
        {
            canvas = new MainCanvas(this);
            canvas.startThread();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp(){}
    
    public void destroyApp(boolean unconditional)
    {
        canvas.exitGame();
    }
}
