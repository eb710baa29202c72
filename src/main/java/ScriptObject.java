// One script routine and its stack: the machine that interprets ScriptManager.code.
final class ScriptObject {
  /**
   * Passed to ScriptManager.destroyObject when the routine returns to address -1.
   */
  public int objectId;
  /**
   * Where run resumes; it is saved on YIELD and on a return to a negative address.
   */
  public int programCounter;
  public int priority;
  public int stackTop;
  /**
   * Index of the current method's first local; the three slots below it hold the return pc, the
   * caller's frameBase and the argument count.
   */
  public int frameBase;
  public int[] stack;
  public boolean active;

  ScriptObject(int objectId, int programCounter, int priority, int stackSize) {
    this.objectId = objectId;
    this.programCounter = programCounter;
    this.priority = priority;
    stack = new int[stackSize];
  }

  // Pops a value.
  private int pop() {
    return stack[--stackTop];
  }

  // Pushes a value.
  private void push(int value) {
    stack[stackTop++] = value;
  }

  // Reads a little-endian operand of the given bytes, sign-extended.
  private static int operand(int pc, int size) {
    int value = 0;
    for (int index = 0; index < size; index++) {
      value |= (ScriptManager.code[pc + index] & 255) << (index << 3);
    }

    // Shifts the value to the top of the int and back arithmetically to sign-extend: two bytes
    // 0xFE 0xFF give 0xFFFE, which comes back as -2.
    return value << (32 - (size << 3)) >> (32 - (size << 3));
  }

  // Enters method m, returning to pc.
  private int call(int m, int pc) {
    ScriptType method = ScriptManager.methodDescriptors[m];
    // The arguments pushed by the caller stay below these three saved words; argCount is kept so
    // the return can drop them. Example: two arguments at slots 3 and 4 and stackTop 5 put pc at
    // 5, frameBase at 6 and 2 at 7, so the new frameBase is 8.
    push(pc);
    push(frameBase);
    push(method.argCount);
    frameBase = stackTop;
    for (int local = 0; local < method.localCount; local++) {
      push(0);
    }

    return method.codeOffset;
  }

  // Runs the code from programCounter until YIELD or a return to -1 or -2.
  public void run() {
    byte[] code = ScriptManager.code;
    int[] heap = ObjectMemory.heap;
    int[] offsets = ObjectMemory.offsets;
    int pc = programCounter;
    int a;
    int b;

    while (true) {
      int op = code[pc++];
      // Binary ops pop b first, so a is the left operand: push 7, push 2, SUB leaves 5. Opcode 15
      // is excluded because it negates a single value.
      if (op >= 10 && op <= 26 && op != 15) {
        b = pop();
        a = pop();
        switch (op) {
          case 10: push(a + b); break;
          case 11: push(a - b); break;
          case 12: push(a * b); break;
          case 13: push(a / b); break;
          case 14: push(a % b); break;
          case 16: push(a & b); break;
          case 17: push(a | b); break;
          case 18: push(a ^ b); break;
          case 19: push(a << b); break;
          case 20: push(a >> b); break;
          case 21: push(a == b ? 1 : 0); break;
          case 22: push(a != b ? 1 : 0); break;
          case 23: push(a < b ? 1 : 0); break;
          case 24: push(a <= b ? 1 : 0); break;
          case 25: push(a > b ? 1 : 0); break;
          default: push(a >= b ? 1 : 0); break;
        }
        continue;
      }

      switch (op) {
        case 1: push(operand(pc, 4)); pc += 4; break;
        // The slot is a signed byte relative to frameBase, so negative offsets reach the
        // arguments: with two arguments, -5 is the first and -4 the second.
        case 2: push(stack[frameBase + code[pc++]]); break;
        case 3: stack[frameBase + code[pc++]] = pop(); break;
        // The popped handle's block start comes from offsets; the unsigned byte after the opcode
        // selects the word within it.
        case 4: a = pop(); push(heap[offsets[a] + (code[pc++] & 255)]); break;
        case 5: b = pop(); a = pop(); heap[offsets[a] + (code[pc++] & 255)] = b; break;
        // The two-byte operand is an absolute heap word index from 0 to 65535.
        case 6: push(heap[operand(pc, 2) & 65535]); pc += 2; break;
        case 7: heap[operand(pc, 2) & 65535] = pop(); pc += 2; break;
        case 8: push(stack[stackTop - 1]); break;
        case 9: stackTop--; break;
        case 15: push(-pop()); break;
        // The offset counts from the end of its 2-byte operand, so an offset of 0 falls through to
        // the next instruction.
        case 27: pc += 2 + operand(pc, 2); break;
        case 28: pc += pop() == 0 ? 2 + operand(pc, 2) : 2; break;
        case 29: pc = call(operand(pc, 2) & 65535, pc + 2); break;
        case 30:
          // The second byte says how deep the receiver sits below the top (1 means the top value),
          // and the first selects the slot in the vtable that word 0 of the receiver's block
          // names.
          a = stack[stackTop - (code[pc + 1] & 255)];
          pc = call(ScriptManager.vtables[heap[offsets[a]]].methods[code[pc] & 255], pc + 2);
          break;
        case 31:
        case 32:
          b = op == 32 ? pop() : 0;
          a = stack[frameBase - 3];
          // Drops the locals, the three saved words and the arguments, so stackTop returns to
          // where the arguments began: frameBase 8 with argCount 2 gives 3.
          stackTop = frameBase - 3 - stack[frameBase - 1];
          frameBase = stack[frameBase - 2];
          if (op == 32) {
            push(b);
          }
          // A return address of -1 also destroys the object; any negative address ends run and
          // saves pc so the next run starts after the return.
          if (a == -1) {
            ScriptManager.destroyObject(objectId);
          }
          if (a < 0) {
            programCounter = pc;
            return;
          }
          pc = a;
          break;
        case 33: push(ScriptManager.allocateObject(operand(pc, 2) & 65535)); pc += 2; break;
        case 34: push(ScriptManager.allocateArray(pop(), code[pc++])); break;
        case 35:
          b = pop();
          a = pop();
          a = code[pc] == 1 ? ScriptManager.getByte(a, b) : code[pc] == 2 ? ScriptManager.getShort(a, b) : ScriptManager.getInt(a, b);
          push(a);
          pc++;
          break;
        // Pops three values in push order: array, index and value; the byte after the opcode gives
        // the element size.
        case 36: stackTop -= 3; ScriptManager.setElement(stack[stackTop], stack[stackTop + 1], code[pc++], stack[stackTop + 2]); break;
        case 37: push(heap[offsets[pop()]] & 0xFFFFFF); break;
        case 38: push(ScriptManager.getInheritanceDepth(pop(), operand(pc, 2) & 65535) >= 0 ? 1 : 0); pc += 2; break;
        // Saving pc lets the next call to run continue just after this YIELD.
        case 39: programCounter = pc; return;
        case 40: callNative(code[pc++] & 255); break;
      }
    }
  }

  // Calls engine function id with the arguments on the stack.
  private void callNative(int id) {
    // Fetched before the switch; they are null until the buffers are prepared, and only natives 10
    // to 20 use them.
    PixelCanvas frame = GameIO.buffers == null ? null : GameIO.buffers[GameIO.currentBuffer];
    PixelCanvas spare = GameIO.buffers == null ? null : GameIO.buffers[GameIO.spareBuffer];
    int[] s = stack;
    int top;
    byte[] bytes;
    switch (id) {
      // stackTop is lowered first and the arguments are then read upward from s[top], so the first
      // value pushed is the first parameter.
      case 0: top = stackTop -= 3; push(ScriptManager.spawnObject(s[top], s[top + 1], s[top + 2])); break;
      case 1: push(ScriptManager.destroyObject(pop()) ? 1 : 0); break;
      case 2: ScriptManager.freeObject(pop()); break;
      case 3: ScriptManager.setActiveObject(pop()); break;
      case 4: top = stackTop -= 2; ScriptManager.setPriority(s[top], s[top + 1]); break;
      case 5: top = stackTop -= 2; push(ScriptManager.loadArrayFromFile(s[top], s[top + 1])); break;
      case 6: top = stackTop -= 5; ScriptManager.copyArray(s[top], s[top + 1], s[top + 2], s[top + 3], s[top + 4]); break;
      case 7: top = stackTop -= 2; ScriptManager.setPoolString(s[top], ScriptManager.readString(s[top + 1])); break;
      case 8: top = stackTop -= 2; push(ScriptManager.getPoolChar(s[top], s[top + 1])); break;
      case 9: CGame.running = false; break;
      case 10: top = stackTop -= 3; frame.setColor(s[top], s[top + 1], s[top + 2]); break;
      case 11: top = stackTop -= 4; frame.setClip(s[top], s[top + 1], s[top + 2], s[top + 3]); break;
      case 12: top = stackTop -= 4; frame.fillRect(s[top], s[top + 1], s[top + 2], s[top + 3]); break;
      case 13: top = stackTop -= 4; frame.drawRect(s[top], s[top + 1], s[top + 2], s[top + 3]); break;
      case 14: top = stackTop -= 4; frame.drawLine(s[top], s[top + 1], s[top + 2], s[top + 3]); break;
      case 15: top = stackTop -= 4; frame.drawEllipse(s[top], s[top + 1], s[top + 2], s[top + 3]); break;
      case 16: top = stackTop -= 4; frame.fillEllipse(s[top], s[top + 1], s[top + 2], s[top + 3]); break;
      case 17: top = stackTop -= 6; frame.drawArc(s[top], s[top + 1], s[top + 2], s[top + 3], s[top + 4], s[top + 5]); break;
      case 18: top = stackTop -= 6; frame.plotArc(s[top], s[top + 1], s[top + 2], s[top + 3], s[top + 4], s[top + 5]); break;
      case 19: top = stackTop -= 2; frame.blit(spare, s[top], s[top + 1]); break;
      case 20: top = stackTop -= 2; spare.blit(frame, s[top], s[top + 1]); break;
      case 21: PixelBlend.blendEnabled = pop() != 0; break;
      case 22: CGame.sound.playSound(pop()); break;
      case 23: CGame.sound.stopSound(); break;
      case 24: CGame.sound.stopAll(); break;
      case 25: SoundPlayer.setVolume(pop()); break;
      case 26: push(SoundPlayer.isPlaying() ? 1 : 0); break;
      case 27: Util.playMode = pop(); break;
      case 28: SoundPlayer.setFlags(pop()); break;
      case 29: push(SoundPlayer.getFlags()); break;
      case 30:
        top = stackTop -= 4;
        // Copies s[top + 3] bytes from array s[top + 1], starting at index s[top + 2], into a
        // record named by pool string s[top].
        bytes = new byte[s[top + 3]];
        for (int index = 0; index < bytes.length; index++) {
          bytes[index] = (byte) ScriptManager.getByte(s[top + 1], s[top + 2] + index);
        }
        push(RmsFileStore.saveRecord(ScriptManager.getPoolString(s[top]), bytes, 0, bytes.length, true));
        break;
      case 31:
        bytes = RmsFileStore.readRecord(ScriptManager.getPoolString(pop()));
        // Pushes 0 when there is no record; otherwise it pushes the handle of a new byte array
        // holding the record.
        top = 0;
        if (bytes != null) {
          top = ScriptManager.allocateArray(bytes.length, 1);
          for (int index = 0; index < bytes.length; index++) {
            ScriptManager.setByte(top, index, bytes[index]);
          }
        }
        push(top);
        break;
      case 32: push(RmsFileStore.hasStore(ScriptManager.getPoolString(pop())) ? 1 : 0); break;
      case 33: push(RmsFileStore.removeApp(pop()) ? 1 : 0); break;
      case 34: push(RmsFileStore.lookupCode(pop())); break;
      case 35: top = stackTop -= 2; GameIO.showMessage(s[top], ScriptManager.getPoolString(s[top + 1])); break;
    }
  }
}
