import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// The engine's I/O: streams, files, messages, frames and the values handed to the script.
final class GameIO {
  public static final int heapSize = 65536;
  public static final int handleCount = 1024;
  public static final int maxActiveObjects = 64;

  public static PixelCanvas[] buffers;
  public static int currentBuffer;
  public static int nextBuffer;
  public static int spareBuffer;
  public static int presentedBuffer;
  public static int[] slotMap;
  public static int frameCounter;
  public static TransientItem[] transientItems;
  public static boolean commandsBlocked;
  public static boolean abortFrame;
  public static boolean frameReady;

  // Values handed to the script each frame; keys as game-action bits, pointerDown 1 or 0
  public static int screenWidth, screenHeight, keysHeld, keysPressed, pointerX, pointerY,
      pointerDown, elapsedMillis, framesRun;

  // Reads a little-endian number of the given bytes.
  private static int readNumber(InputStream in, int size) throws IOException {
    int value = 0;
    for (int index = 0; index < size; index++) {
      int next = in.read();
      if (next < 0) {
        throw new EOFException();
      }
      // Bytes come low first: 0x34 then 0x12 give 0x1234. With size 4 the last byte reaches the
      // sign bit.
      value |= next << (index << 3);
    }

    return value;
  }

  // Reads a signed 4-byte number.
  public static int readInt(InputStream in) throws IOException {
    return readNumber(in, 4);
  }

  // Reads a signed 2-byte number.
  public static int readShort(InputStream in) throws IOException {
    // The cast sign-extends, so the bytes 0xFF 0xFF give -1.
    return (short) readNumber(in, 2);
  }

  // Reads an unsigned LEB128 number.
  public static int readCompact(InputStream in) throws IOException {
    int value = 0;
    for (int shift = 0;; shift += 7) {
      int next = readNumber(in, 1);
      // Seven bits per byte, lowest group first: 0xAC 0x02 give 44 + 2*128 = 300.
      value |= (next & 127) << shift;
      if ((next & 128) == 0) {
        return value;
      }
    }
  }

  // Reads exactly len bytes.
  public static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      // A read may return fewer bytes than asked for, so the loop continues until len is used up.
      int count = in.read(b, off, len);
      if (count < 0) {
        throw new EOFException();
      }
      off += count;
      len -= count;
    }
  }

  // Reads a length of lengthSize bytes, then that many chars of charSize bytes.
  public static String readString(InputStream in, int lengthSize, int charSize) throws IOException {
    // A length of 1 or 2 bytes is read unsigned, so it is never negative.
    char[] chars = new char[readNumber(in, lengthSize)];
    for (int index = 0; index < chars.length; index++) {
      chars[index] = (char) readNumber(in, charSize);
    }

    return new String(chars);
  }

  // Writes a little-endian number of the given bytes.
  private static void writeNumber(OutputStream out, int value, int size) throws IOException {
    for (int index = 0; index < size; index++) {
      // OutputStream.write keeps only the low 8 bits, so the shift alone selects each byte. A
      // charSize of 1 keeps only a char's low byte.
      out.write(value >> (index << 3));
    }
  }

  // Writes a 4-byte number.
  public static void writeInt(OutputStream out, int value) {
    try {
      writeNumber(out, value, 4);
    } catch (IOException e) {
    }
  }

  // Writes the length in lengthSize bytes, then each char in charSize bytes.
  public static void writeString(OutputStream out, String text, int lengthSize, int charSize) {
    try {
      writeNumber(out, text.length(), lengthSize);
      for (int index = 0; index < text.length(); index++) {
        writeNumber(out, text.charAt(index), charSize);
      }
    } catch (IOException e) {
    }
  }

  // Opens a file saved on RMS, else the packaged resource; null when neither has it.
  public static InputStream openResource(String name) {
    InputStream in = RmsFileStore.openStream(name);
    if (in != null) {
      return in;
    }

    // A leading '/' is added so the name resolves from the root of the resources.
    return GameIO.class.getResourceAsStream(name.charAt(0) == '/' ? name : "/" + name);
  }

  // Prints a message and keeps it on screen for the given time.
  public static void showMessage(int millis, String text) {
    // Messages are printed even before prepareRuntime, when they cannot be shown.
    System.err.println(text);
    if (transientItems == null) {
      return;
    }

    // Takes the first empty or expired slot; if all are live, the one ending soonest, e.g. ends at
    // 100, 50, 80, 70 pick slot 1.
    int slot = 0;
    for (int index = 0; index < transientItems.length; index++) {
      TransientItem item = transientItems[index];
      if (item == null || item.expired) {
        slot = index;
        break;
      }
      if (item.until < transientItems[slot].until) {
        slot = index;
      }
    }

    TransientItem item = new TransientItem();
    item.text = text;
    item.until = System.currentTimeMillis() + millis;
    transientItems[slot] = item;
  }

  // Shows an error for five seconds.
  public static void showError(String text) {
    showMessage(5000, text);
  }

  // Shows a crash report.
  public static void reportCrash(int millis, String text) {
    showMessage(millis, text);
  }

  // Makes the frames, the string pool and the message list.
  public static void prepareRuntime() {
    buffers = new PixelCanvas[3];
    for (int index = 0; index < buffers.length; index++) {
      buffers[index] = new PixelCanvas(screenWidth, screenHeight);
    }

    ScriptManager.stringPool = new byte[64][];
    ScriptManager.stringStates = new short[64];
    ScriptManager.stringPriorities = new short[64];
    // Four messages show at once; a fifth replaces the live one that ends soonest.
    transientItems = new TransientItem[4];
  }

  // Remembers the frame that paint shows.
  public static void presentBuffer(int index) {
    presentedBuffer = index;
  }

  // Clears bits from..to of the keys pressed since the last frame.
  public static void clearRange(int from, int to) {
    // Both ends are inclusive; from greater than to clears nothing.
    for (int bit = from; bit <= to; bit++) {
      keysPressed &= ~(1 << bit);
    }
  }
}
