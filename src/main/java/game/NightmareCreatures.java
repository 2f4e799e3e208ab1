/*
 * Builds a MIDlet whose constructor makes a new game canvas the current screen, and whose startApp
 * runs that canvas, which must be Runnable, on a fresh thread.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NightmareCreatures extends MIDlet
{
  static long appId = 0x151F77DL;
  Display display;
  GameCanvas canvas;
  static NightmareCreatures instance;

  public NightmareCreatures()
  {
    instance = this;
    canvas = new GameCanvas();
    display = Display.getDisplay(this);
    display.setCurrent(canvas);
  }

  protected void destroyApp(boolean unconditional)
  {
    // Clears the current screen before notifyDestroyed reports the MIDlet as ended.
    display.setCurrent(null);
    notifyDestroyed();
  }

  protected void pauseApp()
  {
  }

  protected void startApp()
  {
    new Thread(canvas).start();
  }
}
