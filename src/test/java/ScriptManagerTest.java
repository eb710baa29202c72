/*
 * Exercises ScriptManager end to end: each test assembles a small script with ScriptBuilder,
 * writes and loads it through TestHost.load, then drives ScriptManager.update, the canvas or
 * direct calls, and checks script statics through TestHost.at. Static 50 is a decimal log: each
 * logged digit multiplies it by ten and adds itself, so the order in which objects and handlers
 * ran can be read off the digits. Types are numbered from 1 in the order s.type is called, and
 * s.type writes no code, so it can sit between the code of methods.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import org.junit.Test;

public class ScriptManagerTest implements Opcodes {
  // initialize() runs the init routine, whose object becomes the active one; a file that is not
  // a script, or is cut short, is refused.
  @Test
  public void initializeLoadsTheScript() {
    ScriptBuilder s = new ScriptBuilder();
    int game = s.type(0, 2);
    // s.init is left at 0 and nothing precedes this code, so these two instructions are the init
    // routine itself.
    s.op2(NEW, game).op(YIELD);
    String printed = TestHost.errors(() -> TestHost.load(s));
    assertTrue(printed.contains("RMCManager initialized"));
    // The first heap word of an object holds its type id, so this checks that the object created
    // by init became the current one.
    assertEquals(game, ObjectMemory.heap[ObjectMemory.offsets[ScriptManager.currentId]]);
    assertTrue(Engine.scriptsLoaded);

    byte[] bytes = s.bytes();
    // Overwriting the first byte spoils the magic word that bytes() writes first.
    bytes[0] = 'X';
    TestHost.save("allscripts1.bin", bytes);
    printed = TestHost.errors(() -> assertFalse(ScriptManager.initialize()));
    assertTrue(printed.contains("unable to load class file"));
    // The header alone is 18 bytes (4 + 2 + 4 + 4 + 4), so thirty bytes end partway through the
    // tables and reading runs past the end of the file.
    TestHost.save("allscripts1.bin", Arrays.copyOf(s.bytes(), 30));
    printed = TestHost.errors(() -> assertFalse(ScriptManager.initialize()));
    assertTrue(printed.contains("Crash in loading script \njava.io.EOFException"));
  }

  // Spawned objects run each frame in priority order, resuming after YIELD; a main routine that
  // returns destroys its object; setPriority sorts them again; destroyObject stops one.
  @Test
  public void objectsRunEachFrame() {
    ScriptBuilder s = new ScriptBuilder();
    // The argument at -4 is the object being run; its field 2 holds the digit set by init, so each
    // pass appends that digit to static 50, yields, and jumps back to start.
    int loop = s.method(0, 1);
    int start = s.code.size();
    s.op2(GETSTATIC, 50).push(10).op(MUL).op(LOAD, -4 & 255).op(GETFIELD, 2).op(ADD).op2(PUTSTATIC, 50)
        .op(YIELD).jump(JMP, start);
    int once = s.method(0, 1);
    s.log(3).op(RET);
    int game = s.type(0, 3);
    int looping = s.type(0, 3, loop);
    int returning = s.type(0, 3, once);
    s.init = s.code.size();
    s.op2(NEW, game);
    // The object in static 52 carries digit 2 and priority 2, the one in static 51 digit 1 and
    // priority 1, and the returning object priority 0.
    s.op2(NEW, looping).op(DUP).op2(PUTSTATIC, 52).push(2).op(PUTFIELD, 2).op2(GETSTATIC, 52).push(2).push(16).natives(0).op(POP);
    s.op2(NEW, looping).op(DUP).op2(PUTSTATIC, 51).push(1).op(PUTFIELD, 2).op2(GETSTATIC, 51).push(1).push(16).natives(0).op(POP);
    s.spawn(returning, 53, 0).op(YIELD);
    TestHost.load(s);

    ScriptManager.update();
    // Lower priorities run first: 3 from the returning object, then 1, then 2, giving 312.
    assertEquals(312, TestHost.at(50));
    ScriptManager.update();
    // The returning object was destroyed when its routine returned, so only 1 and 2 are appended:
    // 31212.
    assertEquals(31212, TestHost.at(50));
    ScriptManager.setPriority(TestHost.at(51), 5);
    ScriptManager.update();
    // Raising static 51's object to priority 5 moves it after the digit-2 object: 3121221.
    assertEquals(3121221, TestHost.at(50));

    int second = TestHost.at(52);
    // The word SPAWNED_FIELD past an object's offset is 1 while it is spawned and is cleared by
    // destroyObject.
    assertEquals(1, ObjectMemory.heap[ObjectMemory.offsets[second] + ScriptBuilder.SPAWNED_FIELD]);
    assertTrue(ScriptManager.destroyObject(second));
    assertEquals(0, ObjectMemory.heap[ObjectMemory.offsets[second] + ScriptBuilder.SPAWNED_FIELD]);
    assertFalse(ScriptManager.destroyObject(second));
    ScriptManager.update();
    // Only the digit-1 object remains, appending 1.
    assertEquals(31212211, TestHost.at(50));
  }

  // A handler that logs the digit and, when it takes one, keeps its argument in static 52.
  static int handler(ScriptBuilder s, int digit, boolean withArgument) {
    // With an argument the method takes one more, and LOAD -4 reads that last one, as add in
    // callsAndValues shows with -5 and -4.
    int method = s.method(0, withArgument ? 2 : 1);
    s.log(digit);
    if (withArgument) {
      s.op(LOAD, -4 & 255).op2(PUTSTATIC, 52);
    }
    s.op(RET);
    return method;
  }

  // The canvas hands keys, pointer and visibility to the active object's handlers as commands;
  // a handler missing from the vtable is skipped; hiding drops pending keys and pointer events.
  @Test
  public void commandsRunTheActiveObjectsHandlers() throws Exception {
    ScriptBuilder s = new ScriptBuilder();
    // Slot numbers matter: showing reaches slot 1, hiding slot 2, a key press slot 3 and a pointer
    // press slot 7, while zero slots run nothing.
    int game = s.type(0, 2, 0, handler(s, 1, false), handler(s, 2, false), handler(s, 3, true), 0, 0, 0,
        handler(s, 7, true));
    int other = s.type(0, 2, 0, 0, 0, handler(s, 9, true));
    s.init = s.code.size();
    // The game object, created first by init, is the active one; other's handle goes to static 51
    // for setActiveObject below.
    s.op2(NEW, game).op2(NEW, other).op2(PUTSTATIC, 51).op(YIELD);
    TestHost.load(s);
    CGame canvas = TestHost.canvas();

    canvas.showNotify();
    canvas.keyPressed(Canvas.KEY_NUM5);
    ScriptManager.update();
    // Showing ran handler 1, then the key press ran handler 3 with the key code as its argument:
    // 13.
    assertEquals(13, TestHost.at(50));
    assertEquals(Canvas.KEY_NUM5, TestHost.at(52));
    // keysHeld has the bit of the key's game action set while the key is down; the release runs no
    // handler.
    assertEquals(1 << canvas.getGameAction(Canvas.KEY_NUM5), GameIO.keysHeld);
    canvas.keyReleased(Canvas.KEY_NUM5);
    ScriptManager.update();
    assertEquals(13, TestHost.at(50));
    assertEquals(0, GameIO.keysHeld);

    canvas.keyPressed(Canvas.KEY_NUM1);
    canvas.pointerPressed(3, 4);
    // Hiding drops the pending key and pointer presses, so only the hide handler's 2 is logged.
    canvas.hideNotify();
    ScriptManager.update();
    assertEquals(132, TestHost.at(50));
    canvas.pointerDragged(5, 6);
    ScriptManager.update();
    assertEquals(132, TestHost.at(50));
    // A drag runs no handler, but its point lands in statics 36 and 37, with 1 in static 38.
    assertEquals(5, TestHost.at(36));
    assertEquals(6, TestHost.at(37));
    assertEquals(1, TestHost.at(38));
    canvas.pointerPressed(3, 4);
    ScriptManager.update();
    assertEquals(1327, TestHost.at(50));
    // The pointer press ran handler 7 with x in the high half and y in the low half: 3 << 16 | 4 =
    // 196612.
    assertEquals(3 << 16 | 4, TestHost.at(52));

    ScriptManager.setActiveObject(TestHost.at(51));
    canvas.keyPressed(Canvas.KEY_NUM5);
    // With other active, the key press runs its handler, appending 9.
    ScriptManager.update();
    ScriptManager.setActiveObject(0);
    // After setActiveObject(0), the key press again reaches the game object's handler 3, so the
    // log ends 132793.
    canvas.keyPressed(Canvas.KEY_NUM5);
    ScriptManager.update();
    assertEquals(132793, TestHost.at(50));
  }

  // CALL and RETV with arguments and locals, CALLVIRT picking the subtype's override, fields,
  // arrays, INSTANCEOF, jumps, the operators and the engine values that update() binds.
  @Test
  public void callsAndValues() {
    // Each row is opcode, left operand, right operand and expected result; division and remainder
    // truncate toward zero (-7 / 2 = -3, -7 % 2 = -1), and SHR keeps the sign (-16 >> 2 = -4).
    int[][] operators = {{SUB, 7, 3, 4}, {MUL, -3, 4, -12}, {DIV, -7, 2, -3}, {REM, -7, 2, -1},
        {AND, 12, 10, 8}, {OR, 12, 10, 14}, {XOR, 12, 10, 6}, {SHL, 1, 4, 16}, {SHR, -16, 2, -4},
        {EQ, 3, 3, 1}, {NE, 3, 3, 0}, {LT, 2, 3, 1}, {LE, 3, 3, 1}, {GT, 2, 3, 0}, {GE, 2, 3, 0}};
    ScriptBuilder s = new ScriptBuilder();
    int add = s.method(0, 2);
    // Arguments sit below the frame in push order, so -5 is the first (2) and -4 the second (3),
    // giving 5.
    s.op(LOAD, -5 & 255).op(LOAD, -4 & 255).op(ADD).op(RETV);
    int sum = s.method(1, 1);
    int loop = s.code.size();
    // loop + 25 is the LOAD 0 after the back jump, the loop's bytes being 2+3+2+2+1+2+2+5+1+2+3;
    // while the argument is non-zero it is added to local 0 and decremented, so sum(4) = 4+3+2+1 =
    // 10.
    s.op(LOAD, -4 & 255).jump(JZ, loop + 25).op(LOAD, 0).op(LOAD, -4 & 255).op(ADD).op(STORE, 0)
        .op(LOAD, -4 & 255).push(1).op(SUB).op(STORE, -4 & 255).jump(JMP, loop).op(LOAD, 0).op(RETV);
    int one = s.method(0, 1);
    s.push(1).op(RETV);
    int two = s.method(0, 1);
    s.push(2).op(RETV);
    int main = s.method(0, 1);
    for (int i = 0; i < operators.length; i++) {
      // Results land in statics 64 to 78, clear of the 90 and 100 to 108 used below.
      s.push(operators[i][1]).push(operators[i][2]).op(operators[i][0]).op2(PUTSTATIC, 64 + i);
    }
    // Both types put main in slot 0 and differ in slot 5, where base returns 1 and sub returns 2;
    // the chain below keeps writing main's body.
    int base = s.type(0, 3, main, 0, 0, 0, 0, one);
    int sub = s.type(base, 3, main, 0, 0, 0, 0, two);
    // CALLVIRT picks slot 5 from the object's own type, so static 103 gets 2 - 1 = 1; the array
    // reference left by DUP gives LENGTH 3; INSTANCEOF gives 1 for sub against base and 0 the
    // other way, so static 107 gets 1 * 10 + 0 = 10.
    s.push(5).op(NEG).op2(PUTSTATIC, 100)
        .push(2).push(3).op2(CALL, add).op2(PUTSTATIC, 101)
        .push(4).op2(CALL, sum).op2(PUTSTATIC, 102)
        .op2(NEW, sub).op(CALLVIRT, 5, 1).op2(NEW, base).op(CALLVIRT, 5, 1).op(SUB).op2(PUTSTATIC, 103)
        .op2(NEW, base).op(DUP).push(7).op(PUTFIELD, 2).op(GETFIELD, 2).op2(PUTSTATIC, 104)
        .push(3).op(NEWARRAY, 2).op(DUP).push(1).push(-2).op(ASTORE, 2).op(DUP).push(1).op(ALOAD, 2)
        .op2(PUTSTATIC, 105).op(LENGTH).op2(PUTSTATIC, 106)
        .op2(NEW, sub).op2(INSTANCEOF, base).push(10).op(MUL).op2(NEW, base).op2(INSTANCEOF, sub).op(ADD)
        .op2(PUTSTATIC, 107)
        .op2(GETSTATIC, 39).op2(PUTSTATIC, 108).op(RET);
    s.init = s.code.size();
    s.spawn(base, 90, 0).op(YIELD);
    TestHost.load(s);
    // update() binds static 39 to this value, which main copies into static 108.
    GameIO.elapsedMillis = 1234;
    ScriptManager.update();

    for (int i = 0; i < operators.length; i++) {
      assertEquals("operator " + operators[i][0], operators[i][3], TestHost.at(64 + i));
    }
    // Statics 100 to 108 in the order main stores them: negation, add, sum, override difference,
    // field, array element, array length, INSTANCEOF pair, elapsed time.
    int[] expected = {-5, 5, 10, 1, 7, -2, 3, 10, 1234};
    for (int i = 0; i < expected.length; i++) {
      assertEquals("static " + (100 + i), expected[i], TestHost.at(100 + i));
    }
  }

  // A string-table constant put in a pool slot is read back by char and whole; the message that
  // the script shows is painted over the frame until its time is up, then it goes.
  @Test
  public void stringsAndMessages() throws Exception {
    ScriptBuilder s = new ScriptBuilder();
    int hello = s.string("Hello");
    int main = s.method(0, 1);
    // Native 7 puts the string-table offset hello into pool slot 3; native 8 reads one char of a
    // slot, giving 'e' for index 1 and 0 for index 99, past the end; native 35 shows slot 3 as a
    // message with the time 60000.
    s.push(3).push(hello).natives(7).push(3).push(1).natives(8).op2(PUTSTATIC, 100)
        .push(3).push(99).natives(8).op2(PUTSTATIC, 101).push(60000).push(3).natives(35).op(RET);
    int game = s.type(0, 2, main);
    s.init = s.code.size();
    s.spawn(game, 90, 0).op(YIELD);
    TestHost.load(s);
    CGame canvas = TestHost.canvas();
    ScriptManager.update();

    assertEquals("Hello", ScriptManager.getPoolString(3));
    // The pool slot keeps a trailing '|' that getPoolString leaves out.
    assertEquals("Hello|", new String(ScriptManager.stringPool[3]));
    assertEquals('e', TestHost.at(100));
    assertEquals(0, TestHost.at(101));
    StringBuffer painted = new StringBuffer();
    Graphics graphics = new Graphics() {
      public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean alpha) {
        // Marks whether the pixels drawn are the presented buffer's, so "frame Hello" shows the
        // frame painted first and the message text over it.
        painted.append(rgb == GameIO.buffers[GameIO.presentedBuffer].pixels ? "frame " : "?");
      }

      public void drawString(String text, int x, int y, int anchor) {
        painted.append(text);
      }

      public void setColor(int rgb) {
      }

      public javax.microedition.lcdui.Font getFont() {
        return javax.microedition.lcdui.Font.getDefaultFont();
      }
    };
    canvas.paint(graphics);
    assertEquals("frame Hello", painted.toString());
    // An until of 0 makes the message's time up; after a paint and an update its slot is empty.
    GameIO.transientItems[0].until = 0;
    canvas.paint(graphics);
    ScriptManager.update();
    assertEquals(null, GameIO.transientItems[0]);
  }

  // Natives reach the engine's parts: the script draws into the frame that is then presented,
  // plays sound 0, saves a record and reads it back; native 9 ends the game before the next
  // object runs.
  @Test
  public void nativesReachTheEngine() throws Exception {
    ScriptBuilder s = new ScriptBuilder();
    int name = s.string("rec");
    int main = s.method(0, 1);
    // Red 255, 0, 0 gives 0xFF0000, and native 12 with 1, 1, 3, 3 colours pixel (1, 1) but not (4,
    // 4) on 40-pixel rows; native 22 plays sound 0; pool slot 4 names record "rec", which native
    // 30 saves from the array {0, 0, 9} and native 31 reads back.
    s.push(255).push(0).push(0).natives(10).push(1).push(1).push(3).push(3).natives(12).push(0).natives(22)
        .push(4).push(name).natives(7).push(3).op(NEWARRAY, 1).op(DUP).push(2).push(9).op(ASTORE, 1)
        .op2(PUTSTATIC, 100).push(4).op2(GETSTATIC, 100).push(1).push(2).natives(30).op2(PUTSTATIC, 101)
        .push(4).natives(31).op2(PUTSTATIC, 102).push(4).natives(32).op2(PUTSTATIC, 103)
        .op(YIELD).natives(9).op(YIELD);
    int loop = s.method(0, 1);
    int start = s.code.size();
    // The logger appends 5 each frame and, with priority 1, runs after the game object.
    s.log(5).op(YIELD).jump(JMP, start);
    int game = s.type(0, 2, main);
    int logger = s.type(0, 2, loop);
    s.init = s.code.size();
    s.spawn(game, 90, 0).spawn(logger, 51, 1).op(YIELD);
    TestHost.load(s);
    java.util.List<String> events = new java.util.Vector<>();
    CGame.playerListener = (player, event, data) -> events.add(event);
    CGame.sound = new SoundPlayer();
    ScriptManager.update();

    PixelCanvas frame = GameIO.buffers[GameIO.presentedBuffer];
    assertEquals(0xFF0000, frame.pixels[1 * 40 + 1]);
    assertEquals(0, frame.pixels[4 * 40 + 4]);
    assertEquals(0, TestHost.at(101));
    // Index 1 and length 2 of {0, 0, 9} give the stored bytes {0, 9}.
    assertTrue(Arrays.equals(new byte[] {0, 9}, RmsFileStore.readRecord("rec")));
    assertEquals(9, ScriptManager.getByte(TestHost.at(102), 1));
    assertEquals(1, TestHost.at(103));
    EngineTest.waitFor(() -> events.contains(javax.microedition.media.PlayerListener.END_OF_MEDIA));

    int log = TestHost.at(50);
    // The game object resumes at native 9, which ends the game, so the logger does not run and the
    // log is unchanged.
    ScriptManager.update();
    assertFalse(CGame.running);
    assertEquals(log, TestHost.at(50));
  }
}
