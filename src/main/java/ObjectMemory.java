// The script heap: blocks of words behind handles.
final class ObjectMemory {
  public static int[] heap;
  public static int[] offsets;
  public static int[] sizes;
  public static int heapTop;
  public static int[] freeHandles;
  public static int lastHandle;

  // Takes a free handle and a zeroed block of the given words; -1 when there is no handle or room.
  public static int allocate(int words) {
    if (heapTop + words > heap.length) {
      compact();
      if (heapTop + words > heap.length) {
        return -1;
      }
    }

    if ((lastHandle + 1 == freeHandles.length || freeHandles[lastHandle + 1] == -1) && !refillHandles()) {
      return -1;
    }

    int handle = freeHandles[++lastHandle];
    offsets[handle] = heapTop;
    sizes[handle] = words;
    for (int index = 0; index < words; index++) {
      heap[heapTop++] = 0;
    }

    return handle;
  }

  // Frees a handle; compaction reclaims its words.
  public static void release(int handle) {
    offsets[handle] = -1;
    sizes[handle] = -1;
  }

  // Fills the handle cache with the lowest unused handles, -1 after the last.
  private static boolean refillHandles() {
    int count = 0;
    for (int handle = 1; handle < offsets.length && count < freeHandles.length; handle++) {
      if (offsets[handle] == -1) {
        freeHandles[count++] = handle;
      }
    }

    if (count < freeHandles.length) {
      freeHandles[count] = -1;
    }

    lastHandle = -1;
    return count > 0;
  }

  // Slides the live blocks down in address order.
  private static void compact() {
    boolean[] moved = new boolean[offsets.length];
    int top = 0;
    while (true) {
      int next = -1;
      for (int handle = 1; handle < offsets.length; handle++) {
        if (offsets[handle] >= 0 && !moved[handle] && (next == -1 || offsets[handle] < offsets[next])) {
          next = handle;
        }
      }

      if (next == -1) {
        break;
      }

      System.arraycopy(heap, offsets[next], heap, top, sizes[next]);
      offsets[next] = top;
      top += sizes[next];
      moved[next] = true;
    }

    heapTop = top;
  }
}
