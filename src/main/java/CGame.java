/*
 * Runs the game at a fixed frame pace on its own thread. run prepares storage, sound and the
 * screen size, then loops while the shared static running flag holds: it stamps time and frame
 * count into GameIO, steps the script through ScriptManager and requests a repaint. The input
 * callbacks write key and pointer state into GameIO and queue typed commands for the script. paint
 * reads only the presented buffer and the message list. Clearing running from any thread ends the
 * loop, which then resets the script, closes sounds and destroys the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// The game's canvas: runs the frames and hands input to the script.
public final class CGame extends Canvas implements Runnable, PlayerListener {
  public static boolean running;
  public static PlayerListener playerListener;
  public static SoundPlayer sound;

  private final MIDlet midlet;

  CGame(MIDlet midlet) {
    this.midlet = midlet;
    playerListener = this;
  }

  // Loads the game and runs about 25 frames a second until it ends.
  public void run() {
    RmsFileStore.refreshStoreList();
    RmsFileStore.loadAppList();
    sound = new SoundPlayer();
    GameIO.screenWidth = getWidth();
    GameIO.screenHeight = getHeight();
    // When initialize fails the loop is skipped, but the reset, sound close and notifyDestroyed
    // below still run.
    if (ScriptManager.initialize()) {
      running = true;
      long start = System.currentTimeMillis();
      while (running) {
        long frameStart = System.currentTimeMillis();
        // Measured from loop start and cast to int, so it counts milliseconds since the game
        // began.
        GameIO.elapsedMillis = (int) (frameStart - start);
        GameIO.framesRun++;
        ScriptManager.update();
        repaint();
        try {
          // Sleeps 40 ms minus the frame's work, at least 1 ms: a 15 ms frame sleeps 25, while a
          // 60 ms frame sleeps 1, so slow frames lower the rate rather than catching up.
          Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - frameStart)));
        } catch (InterruptedException e) {
        }
      }
    }

    ScriptManager.resetState();
    sound.closeSounds();
    midlet.notifyDestroyed();
  }

  // Records a key's game-action bit as held, and as pressed when it goes down.
  private void keyBits(int keyCode, boolean down) {
    // getGameAction gives 0 for keys with no game action, so those keys all set bit 0.
    int bit = 1 << getGameAction(keyCode);
    if (down) {
      GameIO.keysHeld |= bit;
      // keysPressed is only ever set here and stays set until GameIO.clearRange clears it, so a
      // press shorter than a frame is still seen.
      GameIO.keysPressed |= bit;
    } else {
      GameIO.keysHeld &= ~bit;
    }
  }

  protected void keyPressed(int keyCode) {
    keyBits(keyCode, true);
    ScriptManager.queueCommand(3, keyCode);
  }

  protected void keyReleased(int keyCode) {
    keyBits(keyCode, false);
    ScriptManager.queueCommand(4, keyCode);
  }

  protected void keyRepeated(int keyCode) {
    keyBits(keyCode, true);
    ScriptManager.queueCommand(5, keyCode);
  }

  // Records the pointer and queues its command.
  private void pointer(int commandType, int x, int y, int down) {
    GameIO.pointerX = x;
    GameIO.pointerY = y;
    GameIO.pointerDown = down;
    // Packs x into the high 16 bits and y into the low 16: x 3, y 4 gives 0x30004; masking y keeps
    // a negative y from spilling into x.
    ScriptManager.queueCommand(commandType, x << 16 | y & 0xFFFF);
  }

  protected void pointerPressed(int x, int y) {
    pointer(7, x, y, 1);
  }

  protected void pointerReleased(int x, int y) {
    pointer(8, x, y, 0);
  }

  protected void pointerDragged(int x, int y) {
    pointer(9, x, y, 1);
  }

  protected void showNotify() {
    ScriptManager.queueActivate();
  }

  // Drops pending key and pointer commands, then queues suspend.
  protected void hideNotify() {
    ScriptManager.compactCommands(1 | 2);
    ScriptManager.queueSuspend();
  }

  // Shows the presented frame and the messages not yet expired.
  protected void paint(Graphics g) {
    // Before the scripts load the frame buffers may not exist yet, so nothing is drawn.
    if (!Engine.scriptsLoaded) {
      return;
    }

    PixelCanvas frame = GameIO.buffers[GameIO.presentedBuffer];
    frame.drawOn(g, 0, 0, 0, 0, frame.width, frame.height);
    long now = System.currentTimeMillis();
    int y = 0;
    g.setColor(0xFFFFFF);
    for (int index = 0; index < GameIO.transientItems.length; index++) {
      TransientItem item = GameIO.transientItems[index];
      if (item != null && !item.expired) {
        // Expiry is marked lazily here, and showMessage then reuses that slot; live messages stack
        // downward in array order, one font height apart.
        if (now > item.until) {
          item.expired = true;
        } else {
          g.drawString(item.text, 0, y, Graphics.TOP | Graphics.LEFT);
          y += g.getFont().getHeight();
        }
      }
    }
  }

  // Reports player errors.
  public void playerUpdate(Player player, String event, Object eventData) {
    if (PlayerListener.ERROR.equals(event)) {
      Util.log("Player error: " + eventData);
    }
  }
}
