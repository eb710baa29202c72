import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

// The tests' script assembler: writes allscripts1.bin in the layout ScriptManager.loadScript reads.
final class ScriptBuilder implements Opcodes {
  static final int SPAWNED_FIELD = 1;

  final ByteArrayOutputStream code = new ByteArrayOutputStream();
  private final ByteArrayOutputStream strings = new ByteArrayOutputStream();
  private final List<int[]> types = new ArrayList<>();
  private final List<int[]> vtables = new ArrayList<>();
  private final List<int[]> methods = new ArrayList<>();
  int init;

  // Adds a type with its vtable of method ids; returns its type id.
  int type(int parent, int instanceSize, int... vtable) {
    types.add(new int[] {parent, instanceSize});
    vtables.add(vtable);
    // Type ids start at 1; the tests pass 0 as parent.
    return types.size();
  }

  // Starts a method at the current code offset; returns its method id.
  int method(int localCount, int argCount) {
    methods.add(new int[] {code.size(), localCount, argCount});
    // Method ids start at 1.
    return methods.size();
  }

  // Adds a string to the string table; returns its offset.
  int string(String text) {
    int offset = strings.size();
    // One byte of length and one per char, so strings must be ASCII and under 256 chars.
    strings.write(text.length());
    strings.write(text.getBytes(), 0, text.length());
    return offset;
  }

  ScriptBuilder op(int opcode, int... bytes) {
    code.write(opcode);
    for (int b : bytes) {
      code.write(b);
    }
    return this;
  }

  ScriptBuilder op2(int opcode, int operand) {
    // Low byte first, as ScriptObject.operand reads it.
    return op(opcode, operand & 255, operand >> 8 & 255);
  }

  ScriptBuilder push(int value) {
    op(PUSH);
    word(code, value);
    return this;
  }

  // Creates an object of the type, keeps its handle in the static and spawns it.
  ScriptBuilder spawn(int type, int address, int priority) {
    return op2(NEW, type).op(DUP).op2(PUTSTATIC, address).push(priority).push(16).natives(0).op(POP);
  }

  ScriptBuilder natives(int id) {
    return op(40, id);
  }

  // Appends the digit to the number in static 50, the tests' log of what ran.
  ScriptBuilder log(int digit) {
    return op2(GETSTATIC, 50).push(10).op(MUL).push(digit).op(ADD).op2(PUTSTATIC, 50);
  }

  // A jump or JZ to the given code offset.
  ScriptBuilder jump(int opcode, int target) {
    // The offset counts from the end of the 3-byte instruction: at 100 to 90 it writes -13.
    return op2(opcode, target - code.size() - 3);
  }

  byte[] bytes() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    word(out, 0x4E494252);
    out.write(0);
    out.write(0);
    word(out, 128);
    word(out, init);
    word(out, strings.size());
    out.write(strings.toByteArray(), 0, strings.size());
    compact(out, types.size());
    for (int[] type : types) {
      compact(out, type[0]);
      compact(out, type[1]);
      word(out, 0);
    }
    compact(out, vtables.size());
    for (int[] vtable : vtables) {
      compact(out, vtable.length);
      for (int m : vtable) {
        compact(out, m);
      }
    }
    compact(out, 10);
    for (int event = 0; event < 10; event++) {
      compact(out, event);
    }
    compact(out, 42);
    // Forty-one properties here plus SPAWNED_FIELD make the 42 counted.
    for (int property = 0; property < 41; property++) {
      compact(out, property);
    }
    compact(out, SPAWNED_FIELD);
    compact(out, methods.size());
    for (int[] m : methods) {
      word(out, m[0]);
      compact(out, m[1]);
      // The argument count takes one byte.
      out.write(m[2]);
      out.write(0);
    }
    word(out, code.size());
    out.write(code.toByteArray(), 0, code.size());
    return out.toByteArray();
  }

  static void word(ByteArrayOutputStream out, int value) {
    for (int shift = 0; shift < 32; shift += 8) {
      out.write(value >> shift);
    }
  }

  static void compact(ByteArrayOutputStream out, int value) {
    // Seven bits per byte, low first, as GameIO.readCompact reads: 300 becomes 0xAC 0x02.
    while (value > 127) {
      out.write(value & 127 | 128);
      value >>>= 7;
    }
    out.write(value);
  }
}
