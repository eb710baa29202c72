import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

public class EngineTest implements Opcodes {
  // The shipped allscripts1.bin: the default object plays sound 0 and shows a message on a key
  // press; its one spawned object clears the frame and draws a ball that moves each frame.
  static byte[] gameScript() {
    ScriptBuilder s = new ScriptBuilder();
    int message = s.string("key pressed");
    int keyHandler = s.method(0, 2);
    // Plays sound 0, puts "key pressed" in pool slot 0, then shows it for 2000 ms.
    s.push(0).natives(22).push(0).push(message).natives(7).push(2000).push(0).natives(35).op(RET);
    int main = s.method(0, 1);
    int loop = s.code.size();
    // Colour 255,200,0 is the 0xFFC800 the test looks for in the frames.
    s.push(0).push(0).push(0).natives(10)
        .push(0).push(0).op2(GETSTATIC, 30).op2(GETSTATIC, 31).natives(12)
        .push(255).push(200).push(0).natives(10)
        .op2(GETSTATIC, 40).push(4).op(MUL).op2(GETSTATIC, 30).op(REM)
        .op2(GETSTATIC, 31).push(2).op(DIV)
        .push(40).push(40).natives(16)
        .op(YIELD).jump(JMP, loop);
    // Vtable slot 3 holds the key handler, the same number CGame.keyPressed queues.
    int game = s.type(0, 2, 0, 0, 0, keyHandler);
    int mover = s.type(0, 2, main);
    s.init = s.code.size();
    // Spawns the mover with 0 and 32 as its last arguments; POP drops the result and the game's
    // handle stays on the stack.
    s.op2(NEW, game).op2(NEW, mover).push(0).push(32).natives(0).op(POP).op(YIELD);
    return s.bytes();
  }

  // The shipped sound file "0": a quarter second of a 440 Hz tone.
  static byte[] tone() throws Exception {
    byte[] samples = new byte[2000];
    for (int i = 0; i < samples.length; i++) {
      // 2000 samples at 8000 Hz last 0.25 s; amplitude 60 of a possible 127.
      samples[i] = (byte) (Math.sin(i * 2 * Math.PI * 440 / 8000) * 60);
    }
    AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length),
        AudioFileFormat.Type.WAVE, out);
    return out.toByteArray();
  }

  static final byte[] SOUND_MAP = {1, 0, 1, 7};

  // The shipped game data is what the lines above build (-Drebuild=true writes it anew).
  static void checkGameData() throws Exception {
    String[] names = {"allscripts1.bin", "s.map", "0"};
    byte[][] data = {gameScript(), SOUND_MAP, tone()};
    for (int i = 0; i < names.length; i++) {
      if (Boolean.getBoolean("rebuild")) {
        // Rebuilding writes the files before the comparison, so the check then passes.
        Files.write(Paths.get("src/main/resources", names[i]), data[i]);
      }
      assertArrayEquals(names[i], data[i], Files.readAllBytes(Paths.get("src/main/resources", names[i])));
    }
  }

  // The host starts Engine: frames of the shipped game move, a key press plays sound 0 and
  // shows the message, and the game's end (native 9 clears CGame.running) destroys the MIDlet.
  @Test
  public void startRunsTheShippedGame() throws Exception {
    checkGameData();
    Headless.main(new String[] {"--appclassloader", "system", "Engine"});
    waitFor(() -> GameIO.framesRun > 5);
    int[] first = GameIO.buffers[GameIO.presentedBuffer].pixels.clone();
    waitFor(() -> GameIO.framesRun > 10);
    int[] later = GameIO.buffers[GameIO.presentedBuffer].pixels;
    assertTrue(contains(first, 0xFFC800) && contains(later, 0xFFC800));
    assertFalse(Arrays.equals(first, later));

    ((CGame) Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).getCurrent()).keyPressed(Canvas.KEY_NUM5);
    waitFor(() -> GameIO.transientItems[0] != null);
    assertEquals("key pressed", GameIO.transientItems[0].text);
    assertTrue(SoundPlayer.isPlaying());

    // Set from the test thread; CGame.run then tears down and the launcher returns.
    CGame.running = false;
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
  }

  static boolean contains(int[] pixels, int color) {
    for (int pixel : pixels) {
      if (pixel == color) {
        return true;
      }
    }
    return false;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Waits at most 200 times 50 ms, 10 seconds, before asserting.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }
}
