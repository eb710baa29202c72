import java.io.InputStream;

final class Util {
  // SoundPlayer's play mode: 1 plays once, -1 loops.
  public static int playMode = 1;

  // Opens a packaged or saved file.
  public static InputStream openResource(String name) {
    return GameIO.openResource(name);
  }

  // Prints a diagnostic line.
  public static void log(String text) {
    System.err.println(text);
  }
}
