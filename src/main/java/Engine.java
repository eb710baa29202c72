import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet that the host starts.
public final class Engine extends MIDlet {
  public static boolean scriptsLoaded;

  private CGame game;

  // Shows the game and starts its thread, the first time.
  protected void startApp() {
    if (game == null) {
      game = new CGame(this);
      Display.getDisplay(this).setCurrent(game);
      new Thread(game).start();
    }
  }

  // Nothing to do on pause.
  protected void pauseApp() {
  }

  // Ends the game loop.
  protected void destroyApp(boolean unconditional) {
    CGame.running = false;
  }
}
