/*
 * Creates one GameScreen on first start, shows it and starts its thread; destroying the app saves
 * the game, then stops the thread.
 */
package landenor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Glum2MIDlet extends MIDlet
{
  GameScreen screen;

  public void startApp()
  {
    if (screen != null) return; //po pauze bezi dal
    screen = new GameScreen(this, Display.getDisplay(this));
    Display.getDisplay(this).setCurrent(screen);
    screen.startThread();
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional)
  {
    screen.saveGame();
    screen.stopThread();
  }

  public void exitGame()
  {
    // notifyDestroyed does not call destroyApp, so the save and stop run here first.
    destroyApp(true);
    notifyDestroyed();
  }
}
