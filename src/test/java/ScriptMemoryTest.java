/*
 * Checks ObjectMemory's block allocator and ScriptManager's object, array and file-array helpers
 * on the heap a tiny loaded script leaves behind. setUp loads a script whose init creates a base
 * object and yields, with sub deriving from base and one word larger; each test then allocates and
 * inspects blocks directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;

public class ScriptMemoryTest implements Opcodes {
  private int base;
  private int sub;

  @Before
  public void setUp() {
    ScriptBuilder s = new ScriptBuilder();
    int main = s.method(0, 1);
    s.op(YIELD);
    base = s.type(0, 3, main);
    sub = s.type(base, 4, main);
    s.init = s.code.size();
    s.op2(NEW, base).op(YIELD);
    TestHost.load(s);
  }

  // Blocks are zeroed; when the heap's end is reached the live blocks slide down over released
  // ones, keeping their words; -1 when there is no room or no handle left.
  @Test
  public void allocateReleaseAndCompact() {
    int first = ObjectMemory.allocate(10);
    int second = ObjectMemory.allocate(20);
    ObjectMemory.heap[ObjectMemory.offsets[second]] = 42;
    int offset = ObjectMemory.offsets[second];
    ObjectMemory.release(first);
    // A 7 at the current top shows that the block placed there later is zeroed.
    ObjectMemory.heap[ObjectMemory.heapTop] = 7;
    int rest = ObjectMemory.heap.length - ObjectMemory.heapTop;
    // Asking for more than the space left at the top forces compaction: second slides down by
    // first's 10 words, and large starts 10 words below the old top, so its word 10 is where the 7
    // was.
    int large = ObjectMemory.allocate(rest + 5);
    assertEquals(offset - 10, ObjectMemory.offsets[second]);
    assertEquals(42, ObjectMemory.heap[ObjectMemory.offsets[second]]);
    assertEquals(0, ObjectMemory.heap[ObjectMemory.offsets[large] + 10]);
    // After large the heap is full, so even 10 words fail.
    assertEquals(-1, ObjectMemory.allocate(10));

    ObjectMemory.release(large);
    int handles = 0;
    // Zero-word blocks use up only handles; each handle given out is positive, until none are
    // left.
    for (int handle; (handle = ObjectMemory.allocate(0)) != -1; handles++) {
      assertTrue(handle > 0);
    }
    assertEquals(GameIO.handleCount - 4, handles);
  }

  // Objects carry their type, arrays their length and element size; bytes and shorts are
  // sign-extended; copyArray copies between arrays of one type that are long enough.
  @Test
  public void objectsAndArrays() {
    int object = ScriptManager.allocateObject(sub);
    assertEquals(0, ScriptManager.getInheritanceDepth(object, sub));
    assertEquals(1, ScriptManager.getInheritanceDepth(object, base));
    assertEquals(-1, ScriptManager.getInheritanceDepth(ScriptManager.allocateObject(base), sub));

    int bytes = ScriptManager.allocateArray(6, 1);
    // An array's header word is its length with the element size in the top byte: 6 | 1 << 24.
    assertEquals(6 | 1 << 24, ObjectMemory.heap[ObjectMemory.offsets[bytes]]);
    ScriptManager.setByte(bytes, 3, 7);
    ScriptManager.setByte(bytes, 4, 200);
    assertEquals(7, ScriptManager.getByte(bytes, 3));
    // 200 is stored as a byte and read back sign-extended as 200 - 256 = -56; likewise 40000 below
    // becomes 40000 - 65536 = -25536.
    assertEquals(-56, ScriptManager.getByte(bytes, 4));
    int shorts = ScriptManager.allocateArray(3, 2);
    ScriptManager.setShort(shorts, 1, 40000);
    assertEquals(-25536, ScriptManager.getShort(shorts, 1));
    assertEquals(0, ScriptManager.getShort(shorts, 0));

    int copy = ScriptManager.allocateArray(6, 1);
    // Copies elements 3 to 5 into 0 to 2, so copy[1] is bytes[4].
    ScriptManager.copyArray(bytes, 3, copy, 0, 3);
    assertEquals(-56, ScriptManager.getByte(copy, 1));
    int ints = ScriptManager.allocateArray(2, 4);
    int intCopy = ScriptManager.allocateArray(3, 4);
    ScriptManager.setInt(ints, 1, -9);
    ScriptManager.copyArray(ints, 0, intCopy, 1, 2);
    assertEquals(-9, ScriptManager.getInt(intCopy, 2));

    // Refused copies: byte against short elements, 4 + 3 past a 6-byte source, and 4 + 3 past a
    // 6-byte destination.
    assertTrue(TestHost.errors(() -> ScriptManager.copyArray(bytes, 0, shorts, 0, 1)).contains("type of arrays differs"));
    assertTrue(TestHost.errors(() -> ScriptManager.copyArray(bytes, 4, copy, 0, 3)).contains("length exceeds array src array length"));
    assertTrue(TestHost.errors(() -> ScriptManager.copyArray(bytes, 0, copy, 4, 3)).contains("length exceeds array dest array length"));
    // The refused copy into index 4 wrote nothing.
    assertEquals(0, ScriptManager.getByte(copy, 4));
  }

  // loadArrayFromFile reads nested arrays at an offset of allscripts1.arr; a missing file gives 0.
  @Test
  public void loadsArraysFromFile() {
    assertEquals(0, ScriptManager.loadArrayFromFile(0, 2));
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    // A leading byte that offset 1 skips.
    file.write(99);
    for (int value : new int[] {2, 2, 2}) {
      GameIO.writeInt(file, value);
    }
    // Shorts are read low byte first: -1, -1 gives -1 and 44, 1 gives 44 + 256 = 300; the int 1
    // then starts the second inner array, holding 7.
    file.write(new byte[] {-1, -1, 44, 1}, 0, 4);
    GameIO.writeInt(file, 1);
    file.write(new byte[] {7, 0}, 0, 2);
    TestHost.save("allscripts1.arr", file.toByteArray());

    int outer = ScriptManager.loadArrayFromFile(1, 2);
    // The low 24 bits of the outer header give its length, 2; its int elements are handles of the
    // inner arrays.
    assertEquals(2, ObjectMemory.heap[ObjectMemory.offsets[outer]] & 0xFFFFFF);
    int inner = ScriptManager.getInt(outer, 0);
    assertEquals(-1, ScriptManager.getShort(inner, 0));
    assertEquals(300, ScriptManager.getShort(inner, 1));
    assertEquals(7, ScriptManager.getShort(ScriptManager.getInt(outer, 1), 0));
  }

  // freeObject stops a spawned object and frees its handle.
  @Test
  public void freeObject() {
    int object = ScriptManager.allocateObject(base);
    ScriptManager.spawnObject(object, 0, 8);
    ScriptManager.freeObject(object);
    // An offset of -1 marks a freed handle, and destroying it again reports false.
    assertEquals(-1, ObjectMemory.offsets[object]);
    assertFalse(ScriptManager.destroyObject(object));
  }
}
