import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

// Sets the engine up in a test as the host and CGame set it up.
final class TestHost {
  // Empty RMS in memory.
  static void rms() {
    // A fresh store in memory on each call, so files saved by earlier tests are gone;
    // refreshStoreList lets RmsFileStore see the new store.
    Common common = new Common(null);
    common.setRecordStoreManager(new MemoryRecordStoreManager());
    MIDletBridge.setMicroEmulator(common);
    RmsFileStore.refreshStoreList();
  }

  // A canvas on the device that MicroEmulator's Headless runner sets up.
  static CGame canvas() throws Exception {
    // Headless keeps its context in a private field, read here by reflection; the device must be
    // set before CGame is built.
    Field context = Headless.class.getDeclaredField("context");
    context.setAccessible(true);
    DeviceFactory.setDevice(DeviceImpl.create((EmulatorContext) context.get(new Headless()),
        TestHost.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    return new CGame(null);
  }

  // Saves the script where GameIO.openResource finds it and loads it, after the state that
  // the game's end resets; frames are 40 x 30.
  static void load(ScriptBuilder script) {
    rms();
    // Resets the state first, so objects and statics from an earlier test do not carry over.
    ScriptManager.resetState();
    save("allscripts1.bin", script.bytes());
    GameIO.screenWidth = 40;
    GameIO.screenHeight = 30;
    CGame.running = true;
    assertTrue(ScriptManager.initialize());
  }

  // What the action prints to System.err.
  static String errors(Runnable action) {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The stream flushes on each write.
    System.setErr(new PrintStream(out, true));
    try {
      action.run();
    } finally {
      // Restored even when the action throws, such as on a failed assertion.
      System.setErr(err);
    }
    return out.toString();
  }

  // Saves a file on RMS.
  static void save(String name, byte[] bytes) {
    RmsFileStore.saveRecord(name, bytes, 0, bytes.length, true);
  }

  // A static of the script.
  static int at(int address) {
    // Statics are heap words at their own address.
    return ObjectMemory.heap[address];
  }
}
