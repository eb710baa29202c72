import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

public class RmsFileStoreTest {
  @Before
  public void setUp() {
    TestHost.rms();
  }

  // An app list as saveAppList writes it: Chess is app 5 (code 50), Golf app 6 (code 60).
  private static byte[] appList(int errorId) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Layout: error id, app count, then per app a name of 2-byte length and 1-byte chars, id, code
    // and 1.
    GameIO.writeInt(out, errorId);
    GameIO.writeInt(out, 2);
    GameIO.writeString(out, "Chess", 2, 1);
    GameIO.writeInt(out, 5);
    GameIO.writeInt(out, 50);
    GameIO.writeInt(out, 1);
    GameIO.writeString(out, "Golf", 2, 1);
    GameIO.writeInt(out, 6);
    GameIO.writeInt(out, 60);
    GameIO.writeInt(out, 1);
    return out.toByteArray();
  }

  private static void store(String name) throws Exception {
    RecordStore.openRecordStore(name, true).closeRecordStore();
  }

  // Files are saved, replaced and read back under their lowercased name without a leading '/',
  // also over a store that is missing from the cached list;
  // GameIO.openResource prefers a saved file to the packaged one.
  @Test
  public void savesAndReadsFiles() throws Exception {
    // Saved under "save.dat": lowercased, leading '/' dropped.
    assertEquals(0, RmsFileStore.saveRecord("/Save.DAT", new byte[] {1, 2, 3}, 0, 3, true));
    assertTrue(RmsFileStore.hasStore("save.dat"));
    assertArrayEquals(new byte[] {1, 2, 3}, RmsFileStore.readRecord("SAVE.dat"));
    // Replacing the record through the host must show in openStream.
    TestHost.save("save.dat", new byte[] {4});
    assertEquals(4, RmsFileStore.openStream("/save.dat").read());
    assertNull(RmsFileStore.readRecord("missing"));
    assertNull(RmsFileStore.openStream("missing"));
    // Made after the last refreshStoreList, so the cached list lacks it.
    RecordStore stale = RecordStore.openRecordStore("stale", true);
    stale.addRecord(new byte[] {5}, 0, 1);
    stale.closeRecordStore();
    assertEquals(0, RmsFileStore.saveRecord("stale", new byte[] {6}, 0, 1, true));
    assertArrayEquals(new byte[] {6}, RmsFileStore.readRecord("stale"));

    // 1 is the first byte of the packaged s.map.
    assertEquals(1, GameIO.openResource("s.map").read());
    TestHost.save("s.map", new byte[] {9});
    // Once saved, s.map is read from RMS instead of the package.
    assertEquals(9, GameIO.openResource("/s.map").read());
    assertNull(GameIO.openResource("missing"));
  }

  // The app list gives each app's code; removing an app deletes its C4M and app_N stores and
  // saves the list without it.
  @Test
  public void appListAndRemoval() throws Exception {
    TestHost.save("applist", appList(0));
    for (String name : new String[] {"C4M5", "app_5list", "app_50", "app_51", "app_6list"}) {
      store(name);
    }
    RmsFileStore.refreshStoreList();
    RmsFileStore.loadAppList();
    assertEquals(50, RmsFileStore.lookupCode(5));
    assertEquals(39, RmsFileStore.lookupCode(0));
    // An unknown app id gives -1 and cannot be removed.
    assertEquals(-1, RmsFileStore.lookupCode(7));
    assertFalse(RmsFileStore.removeApp(7));

    assertTrue(RmsFileStore.removeApp(5));
    for (String name : new String[] {"C4M5", "app_5list", "app_50", "app_51"}) {
      assertFalse(name, RmsFileStore.hasStore(name));
    }
    // Stores of other apps survive the removal.
    assertTrue(RmsFileStore.hasStore("app_6list"));
    RmsFileStore.loadAppList();
    assertEquals(-1, RmsFileStore.lookupCode(5));
    assertEquals(60, RmsFileStore.lookupCode(6));
  }

  // A list that reports an error, or is cut short, clears every store but those named with "IA".
  @Test
  public void brokenAppListClearsStores() throws Exception {
    // The cut list keeps 12 bytes: error id, count and 4 bytes of the first entry, ending inside
    // "Chess".
    for (byte[] list : new byte[][] {appList(1), java.util.Arrays.copyOf(appList(0), 12)}) {
      TestHost.save("applist", list);
      // Made anew each pass, since the previous pass cleared them.
      store("keepIA");
      store("other");
      RmsFileStore.refreshStoreList();
      String printed = TestHost.errors(RmsFileStore::loadAppList);
      assertTrue(RmsFileStore.hasStore("keepIA"));
      assertFalse(RmsFileStore.hasStore("other") || RmsFileStore.hasStore("applist"));
      // Only the cut-short list prints the message; an error id clears silently.
      assertEquals(list.length == 12, printed.contains("App list cache is broken"));
    }
  }
}
