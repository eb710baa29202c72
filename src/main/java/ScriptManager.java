import java.io.InputStream;

final class ScriptManager {
  // Handle of the memory block reserved for the script's static data
  private static int scriptHandle;

  public static byte[] code;
  private static int[] commands;

  private static int commandCount;

  private static boolean sortNeeded;

  private static boolean compactNeeded;
  private static boolean priorityDirty;

  private static int objectCount;

  private static ScriptObject[] objects;

  private static int defaultId;
  public static int currentId;

  public static ScriptType[] vtables;
  public static ScriptType[] methodDescriptors;

  public static ScriptObject workObject;
  private static int staticSize;

  private static int initOffset;

  private static char[] stringTable;

  private static int[] eventSlots;
  public static int[] propertyIds;

  public static int maxObjects;

  public static ScriptType[] objectDescriptors;
  public static byte[][] dataPool;
  public static byte[] dataBytes;
  public static byte[][] stringPool;
  public static short[] stringPriorities;
  public static short[] stringStates;
  private static int commandIndex;

  private static final StringBuffer stringBuilder = new StringBuffer(100);

  // Clears the pending flags and the active object count.
  public static void resetState() {
    sortNeeded = false;
    compactNeeded = false;
    priorityDirty = false;
    objectCount = 0;
  }

  // Reads the script blob and initialises runtime state.
  public static boolean initialize() {
    if (!loadScript("allscripts1.bin")) {
      GameIO.showError("unable to load class file");
      return false;
    }

    maxObjects = 100;
    workObject = new ScriptObject(0, initOffset, 0, maxObjects);
    workObject.run();
    currentId = defaultId = workObject.stack[0];

    GameIO.slotMap = new int[10];
    for (int slot = 0; slot < 10; slot++) {
      GameIO.slotMap[slot] = -1;
    }

    GameIO.prepareRuntime();
    GameIO.currentBuffer = 0;
    GameIO.nextBuffer = 1;
    GameIO.spareBuffer = 2;
    Engine.scriptsLoaded = true;

    System.err.println("RMCManager initialized");

    return true;
  }

  // Copies engine values into their script property slots.
  public static void bindProperties() {
    ObjectMemory.heap[propertyIds[30]] = GameIO.screenWidth;
    ObjectMemory.heap[propertyIds[31]] = GameIO.screenHeight;
    ObjectMemory.heap[propertyIds[34]] = GameIO.keysHeld;
    ObjectMemory.heap[propertyIds[35]] = GameIO.keysPressed;
    ObjectMemory.heap[propertyIds[36]] = GameIO.pointerX;
    ObjectMemory.heap[propertyIds[37]] = GameIO.pointerY;
    ObjectMemory.heap[propertyIds[38]] = GameIO.pointerDown;
    ObjectMemory.heap[propertyIds[39]] = GameIO.elapsedMillis;
    ObjectMemory.heap[propertyIds[40]] = GameIO.framesRun;
  }

  // Executes queued script commands and runs active objects.
  public static void update() {
    GameIO.frameCounter = 0;

    if (GameIO.transientItems != null) {
      for (int item = 0; item < GameIO.transientItems.length; item++) {
        if (GameIO.transientItems[item] != null && GameIO.transientItems[item].expired) {
          GameIO.transientItems[item] = null;
        }
      }
    }

    bindProperties();

    if (workObject.stack.length != maxObjects) {
      workObject = new ScriptObject(0, 0, 0, maxObjects);
    }

    // Each queued command: argument count, arguments, command type, target object
    commandIndex = 0;
    while (commandIndex < commandCount) {
      int argCount = commands[commandIndex++];
      for (int arg = 0; arg < argCount; ++arg) {
        workObject.stack[arg + 1] = commands[commandIndex++];
      }

      int commandType = commands[commandIndex++];
      int target = commands[commandIndex++];
      workObject.stack[0] = target;
      workObject.stackTop = argCount + 1;

      try {
        int methodSlot = eventSlots[commandType];
        ScriptType method;
        if ((method = methodDescriptors[vtables[ObjectMemory.heap[ObjectMemory.offsets[target]]].methods[methodSlot]]) != null) {
          workObject.stack[workObject.stackTop++] = -2;
          workObject.stack[workObject.stackTop++] = 0;
          workObject.stack[workObject.stackTop++] = argCount + 1;
          workObject.frameBase = workObject.stackTop;
          workObject.stackTop = workObject.frameBase + method.localCount;
          workObject.programCounter = method.codeOffset;
          workObject.run();
        }
      } catch (Exception ignored) {
      }
    }

    commandIndex = 0;
    commandCount = 0;

    int index;
    if (compactNeeded) {
      for (index = 0; index < objectCount; index++) {
        if (objects[index] == null) {
          objects[index] = objects[objectCount - 1];
          objects[objectCount - 1] = null;
          objectCount--;
          sortNeeded = true;

          if (objects[index] == null) {
            index--;
          }
        }
      }

      compactNeeded = false;
    }

    if (priorityDirty) {
      for (index = 0; index < objectCount; index++) {
        objects[index].active = true;
      }

      priorityDirty = false;
    }

    if (sortNeeded) {
      if (objectCount > 1) {
        sortObjects(0, objectCount - 1);
      }
      sortNeeded = false;
    }

    for (index = 0; index < objectCount; index++) {
      if (objects[index] != null && objects[index].active) {
        objects[index].run();
      }

      if (!CGame.running) {
        return;
      }

      if (GameIO.abortFrame) {
        break;
      }
    }

    GameIO.frameReady = true;
    index = GameIO.currentBuffer;
    GameIO.currentBuffer = GameIO.nextBuffer;
    GameIO.nextBuffer = index;
    GameIO.clearRange(0, 31);
    GameIO.clearRange(0, 31);
    GameIO.presentBuffer(GameIO.nextBuffer);
  }

  // Quicksort for active scripts based on priority.
  private static void sortObjects(int low, int high) {
    int left = low;
    int right = high;
    int pivot = objects[(low + high) / 2].priority;

    while (left <= right) {
      while (objects[left].priority < pivot) {
        left++;
      }

      while (objects[right].priority > pivot) {
        right--;
      }

      if (left <= right) {
        if (objects[left].priority != objects[right].priority) {
          ScriptObject swap = objects[left];
          objects[left] = objects[right];
          objects[right] = swap;
        }

        left++;
        right--;
      }
    }

    if (low < right) {
      sortObjects(low, right);
    }

    if (left < high) {
      sortObjects(left, high);
    }
  }

  // Allocates a script object handle for the given type.
  public static int allocateObject(int typeId) {
    ScriptType type = objectDescriptors[typeId];
    int handle;
    if ((handle = ObjectMemory.allocate(type.instanceSize)) == -1) {
      GameIO.showError("too many objects created");
      return handle;
    } else {
      ObjectMemory.heap[ObjectMemory.offsets[handle]] = typeId;
      return handle;
    }
  }

  // Frees a script object handle.
  public static void freeObject(int handle) {
    destroyObject(handle);
    ObjectMemory.release(handle);
  }

  // Allocates a typed array with length metadata.
  public static int allocateArray(int length, int elementSize) {
    int words = length;
    if (elementSize == 1) {
      words = length + 3 >> 2;
    } else if (elementSize == 2) {
      words = length + 3 >> 1;
    }

    int handle;
    if ((handle = ObjectMemory.allocate(words + 1)) == -1) {
      GameIO.showError("Allocation of memory failed.");
      return -1;
    } else {
      ObjectMemory.heap[ObjectMemory.offsets[handle]] = length | elementSize << 24;
      return handle;
    }
  }

  // Recursively loads array data from script stream.
  private static int readArray(InputStream stream, int depth, int elementSize) {
    try {
      if (depth == 1) {
        int count = GameIO.readInt(stream);
        int handle = allocateArray(count, elementSize);

        for (int index = 0; index < count; index++) {
          int value = 0;
          switch (elementSize) {
            case 1:
              value = stream.read();
              break;
            case 2:
              value = GameIO.readShort(stream);
              break;
            case 4:
              value = GameIO.readInt(stream);
          }

          setElement(handle, index, elementSize, value);
        }

        return handle;
      } else {
        int count = GameIO.readInt(stream);
        int handle = allocateArray(count, 4);

        for (int index = 0; index < count; index++) {
          setElement(handle, index, 4, readArray(stream, depth - 1, elementSize));
        }

        return handle;
      }
    } catch (Exception e) {
      GameIO.reportCrash(50000, "Crash in loading array \n" + e.toString());
      return 0;
    }
  }

  public static int loadArrayFromFile(int offset, int elementSize) {
    int handle = 0;

    try {
      InputStream stream;
      if ((stream = GameIO.openResource("allscripts1.arr")) == null) {
        GameIO.reportCrash(50000, "Crash in loading array \n es.toString()");
        return 0;
      } else {
        stream.skip(offset);
        int depth = GameIO.readInt(stream);
        handle = readArray(stream, depth, elementSize);
        return handle;
      }
    } catch (Exception e) {
      GameIO.reportCrash(50000, "Crash in loading array \n" + e.toString());
      return handle;
    }
  }

  public static int getInheritanceDepth(int handle, int ancestorId) {
    int typeId = ObjectMemory.heap[ObjectMemory.offsets[handle]];
    ScriptType type = null;

    int depth;
    for (depth = 0; typeId != 0; depth++) {
      type = objectDescriptors[typeId];
      if (typeId == ancestorId) {
        return depth;
      }

      typeId = type.parent;
    }

    return -1;
  }

  public static int getByte(int handle, int index) {
    int word = (index >> 2) + 1;
    int shift = index & 3;
    shift <<= 3;
    int value;
    if (((value = ObjectMemory.heap[ObjectMemory.offsets[handle] + word] >> shift & 255) & 128) != 0) {
      value |= -256;
    }

    return value;
  }

  public static void setByte(int handle, int index, int value) {
    int word = (index >> 2) + 1;
    int shift = index & 3;
    shift <<= 3;
    int packed = ObjectMemory.heap[ObjectMemory.offsets[handle] + word] & ~(255 << shift) | (value & 255) << shift;
    ObjectMemory.heap[ObjectMemory.offsets[handle] + word] = packed;
  }

  public static int getShort(int handle, int index) {
    int word = (index >> 1) + 1;
    int shift = index & 1;
    shift <<= 4;
    int value;
    if (((value = ObjectMemory.heap[ObjectMemory.offsets[handle] + word] >> shift & 0xFFFF) & 0x8000) != 0) {
      value |= -65536;
    }

    return value;
  }

  public static void setShort(int handle, int index, int value) {
    int word = (index >> 1) + 1;
    int shift = index & 1;
    shift <<= 4;
    int packed = ObjectMemory.heap[ObjectMemory.offsets[handle] + word] & ~(0xFFFF << shift) | (value & 0xFFFF) << shift;
    ObjectMemory.heap[ObjectMemory.offsets[handle] + word] = packed;
  }

  public static int getInt(int handle, int index) {
    return ObjectMemory.heap[ObjectMemory.offsets[handle] + index + 1];
  }

  public static void setInt(int handle, int index, int value) {
    ObjectMemory.heap[ObjectMemory.offsets[handle] + index + 1] = value;
  }

  static void setElement(int handle, int index, int elementSize, int value) {
    if (elementSize == 1) {
      setByte(handle, index, value);
    } else if (elementSize == 2) {
      setShort(handle, index, value);
    } else if (elementSize == 4) {
      setInt(handle, index, value);
    }

  }

  public static void copyArray(int src, int srcPos, int dest, int destPos, int length) {
    int srcHeader = ObjectMemory.heap[ObjectMemory.offsets[src]];
    int destHeader = ObjectMemory.heap[ObjectMemory.offsets[dest]];
    int srcType = srcHeader >> 24;
    int destType = destHeader >> 24;
    int srcLength = srcHeader & 0xFFFFFF;
    int destLength = destHeader & 0xFFFFFF;
    if (srcType != destType) {
      GameIO.showError("type of arrays differs");
    } else if (srcPos + length > srcLength) {
      GameIO.showError("length exceeds array src array length");
    } else if (destPos + length > destLength) {
      GameIO.showError("length exceeds array dest array length");
    } else if (srcType == 4) {
      src = ObjectMemory.offsets[src] + 1 + srcPos;
      dest = ObjectMemory.offsets[dest] + 1 + destPos;
      System.arraycopy(ObjectMemory.heap, src, ObjectMemory.heap, dest, length);
    } else {
      for (int index = 0; index < length; index++) {
        setElement(dest, destPos + index, destType, srcType == 1 ? getByte(src, srcPos + index) : (srcType == 2 ? getShort(src, srcPos + index) : (srcType == 4 ? getInt(src, srcPos + index) : 0)));
      }

    }
  }

  public static String readString(int offset) {
    char length = stringTable[offset];
    stringBuilder.ensureCapacity(length);
    stringBuilder.delete(0, stringBuilder.length());
    stringBuilder.append(stringTable, offset + 1, length);
    if (length == 1 && stringTable[offset + 1] == '|') {
      stringBuilder.append('|');
    }

    return stringBuilder.toString();
  }

  public static char getPoolChar(int slot, int index) {
    try {
      return (char) stringPool[slot][index];
    } catch (Exception e) {
      return '\u0000';
    }
  }

  public static String getPoolString(int slot) {
    byte[] bytes;
    if (stringPool == null) {
      return "";
    } else if (stringPool[slot] == null) {
      return "";
    } else {
      int length = stringPool[slot].length - 1;
      stringBuilder.ensureCapacity(length);
      stringBuilder.delete(0, stringBuilder.length());
      bytes = stringPool[slot];

      for (int index = 0; index < length; ++index) {
        stringBuilder.append((char) bytes[index]);
      }

      return stringBuilder.toString();
    }
  }

  // Stores the string as bytes, always terminated by '|'.
  public static void setPoolString(int slot, String text) {
    int size = text.length();
    boolean appendTerminator = true;
    if (size > 0 && text.charAt(size - 1) == '|') {
      appendTerminator = false;
    }

    if (appendTerminator) {
      ++size;
    }

    byte[] bytes = new byte[size];
    stringPool[slot] = bytes;

    for (int index = 0; index < size - (appendTerminator ? 1 : 0); index++) {
      bytes[index] = (byte) text.charAt(index);
    }

    if (appendTerminator) {
      bytes[size - 1] = '|';
    }

    stringStates[slot] = -1;
  }

  // Removes pending commands whose type belongs to one of the given category bits.
  static void compactCommands(int categories) {
    int position = commandIndex;

    while (position < commandCount) {
      int start = position;
      int argCount = commands[position++];
      position += argCount;
      int commandType = commands[position++];
      ++position;
      boolean remove = false;
      switch (commandType) {
        case 1:
        case 2:
          if ((categories & 4) != 0) {
            remove = true;
          }
          break;
        case 3:
        case 4:
        case 5:
        case 6:
          if ((categories & 1) != 0) {
            remove = true;
          }
          break;
        case 7:
        case 8:
        case 9:
          if ((categories & 2) != 0) {
            remove = true;
          }
      }

      if (remove) {
        argCount += 3;
        int remaining = commandCount - argCount - start;

        for (int index = 0; index < remaining; index++) {
          commands[start + index] = commands[position + index];
        }

        position = start;
        commandCount -= argCount;
      }
    }

  }

  private static boolean reserveCommands(int argCount) {
    if (commands == null) {
      return false;
    } else if (commandCount + argCount + 3 >= commands.length) {
      return false;
    } else {
      commands[commandCount++] = argCount;
      return true;
    }
  }

  public static void queueActivate() {
    if (!reserveCommands(0)) {
      return;
    }

    commands[commandCount++] = 1;
    commands[commandCount++] = currentId;
  }

  public static void queueSuspend() {
    if (!reserveCommands(0)) {
      return;
    }

    commands[commandCount++] = 2;
    commands[commandCount++] = currentId;
  }

  public static void queueCommand(int commandType, int argument) {
    if (GameIO.commandsBlocked) {
      return;
    }

    if (!reserveCommands(1)) {
      return;
    }

    commands[commandCount++] = argument;
    commands[commandCount++] = commandType;
    commands[commandCount++] = currentId;
  }

  public static int spawnObject(int handle, int priority, int stackSize) {
    int existing;
    if ((existing = findObjectSlot(handle)) != -1) {
      return existing;
    } else {
      int methodSlot = eventSlots[0];
      ScriptType method = methodDescriptors[vtables[ObjectMemory.heap[ObjectMemory.offsets[handle]]].methods[methodSlot]];
      ScriptObject object = new ScriptObject(handle, method.codeOffset, priority, stackSize);
      object.stack[0] = handle;
      object.stack[1] = -1;
      object.stack[2] = 0;
      object.stack[3] = 1;
      object.frameBase = 4;
      object.stackTop = object.frameBase + method.localCount;
      object.programCounter = method.codeOffset;
      object.active = false;
      if (objectCount < objects.length) {
        ObjectMemory.heap[ObjectMemory.offsets[handle] + propertyIds[41]] = 1;
        if (objectCount > 0 && objects[objectCount - 1].priority > priority) {
          sortNeeded = true;
        }

        priorityDirty = true;
        objects[objectCount++] = object;
        return objectCount - 1;
      } else {
        return -1;
      }
    }
  }

  public static boolean destroyObject(int handle) {
    int slot;
    if ((slot = findObjectSlot(handle)) == -1) {
      return false;
    } else {
      if (currentId == handle) {
        setActiveObject(0);
        commandCount = 0;
      }

      objects[slot] = null;
      ObjectMemory.heap[ObjectMemory.offsets[handle] + propertyIds[41]] = 0;
      if (slot == objectCount - 1) {
        // Trim trailing empty slots
        do {
          if (objectCount <= 0) {
            break;
          }

          objectCount--;
        } while (objects[objectCount] == null);

        if (objects[objectCount] != null) {
          ++objectCount;
        }
        return true;
      } else {
        compactNeeded = true;
        return true;
      }
    }
  }

  private static int findObjectSlot(int handle) {
    for (int slot = 0; slot < objectCount; ++slot) {
      if (objects[slot] != null && objects[slot].objectId == handle) {
        return slot;
      }
    }

    return -1;
  }

  public static void setActiveObject(int handle) {
    currentId = defaultId;
    if (handle != 0) {
      currentId = handle;
    }

  }

  public static void setPriority(int handle, int priority) {
    int slot;
    if ((slot = findObjectSlot(handle)) == -1) {
      return;
    } else {
      if (objects[slot].priority != priority) {
        objects[slot].priority = priority;
        sortNeeded = true;
      }

    }
  }

  private static boolean loadScript(String fileName) {
    try {
      InputStream stream;
      if ((stream = GameIO.openResource(fileName)) == null) {
        return false;
      } else {
        int index;
        // File signature
        if (GameIO.readInt(stream) != 1313423954) {
          return false;
        } else {
          stream.read();
          stream.read();
          staticSize = GameIO.readInt(stream);
          initOffset = GameIO.readInt(stream);
          int count;
          byte[] buffer = new byte[count = GameIO.readInt(stream)];
          GameIO.readFully(stream, buffer, 0, count);
          stringTable = new char[count];

          for (index = 0; index < count; ++index) {
            stringTable[index] = (char) buffer[index];
          }

          objectDescriptors = new ScriptType[(count = GameIO.readCompact(stream)) + 1];

          ScriptType descriptor;
          for (index = 0; index < count; ++index) {
            descriptor = new ScriptType();
            objectDescriptors[index + 1] = descriptor;
            descriptor.parent = GameIO.readCompact(stream);
            descriptor.instanceSize = GameIO.readCompact(stream);
            GameIO.readInt(stream);
          }

          vtables = new ScriptType[(count = GameIO.readCompact(stream)) + 1];

          int entries;
          for (index = 0; index < count; ++index) {
            descriptor = new ScriptType();
            vtables[index + 1] = descriptor;
            entries = GameIO.readCompact(stream);
            descriptor.methods = new int[entries];

            for (int entry = 0; entry < entries; ++entry) {
              descriptor.methods[entry] = GameIO.readCompact(stream);
            }
          }

          eventSlots = new int[count = GameIO.readCompact(stream)];

          for (index = 0; index < count; ++index) {
            eventSlots[index] = GameIO.readCompact(stream);
          }

          propertyIds = new int[count = GameIO.readCompact(stream)];

          for (index = 0; index < count; ++index) {
            propertyIds[index] = GameIO.readCompact(stream);
          }

          methodDescriptors = new ScriptType[(count = GameIO.readCompact(stream)) + 1];

          for (index = 0; index < count; ++index) {
            descriptor = new ScriptType();
            methodDescriptors[index + 1] = descriptor;
            descriptor.codeOffset = GameIO.readInt(stream);
            descriptor.localCount = GameIO.readCompact(stream);
            descriptor.argCount = stream.read();
            descriptor.flags = stream.read();
          }

          code = new byte[count = GameIO.readInt(stream)];
          GameIO.readFully(stream, code, 0, count);
          count = GameIO.handleCount;
          ObjectMemory.heap = new int[GameIO.heapSize + staticSize];
          ObjectMemory.offsets = new int[count];
          ObjectMemory.sizes = new int[count];
          for (index = 1; index < count; ++index) {
            ObjectMemory.offsets[index] = -1;
            ObjectMemory.sizes[index] = -1;
          }

          ObjectMemory.offsets[0] = 0;
          ObjectMemory.sizes[0] = 0;
          ObjectMemory.heapTop = 0;
          ObjectMemory.freeHandles = new int[10];

          for (index = 0; index < ObjectMemory.freeHandles.length; ++index) {
            ObjectMemory.freeHandles[index] = index + 1;
          }

          ObjectMemory.lastHandle = -1;
          objects = new ScriptObject[GameIO.maxActiveObjects];
          commands = new int[100];
          commandCount = 0;
          scriptHandle = ObjectMemory.allocate(staticSize);
          bindProperties();
          return true;
        }
      }
    } catch (Exception e) {
      GameIO.reportCrash(50000, "Crash in loading script \n" + e.toString());
      return false;
    }
  }
}
