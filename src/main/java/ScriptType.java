// A type, vtable or method of the loaded script, as ScriptManager.loadScript reads it.
final class ScriptType {
  public int[] methods;
  public int parent;
  public int instanceSize;
  public int codeOffset;
  public int localCount;
  public int argCount;
  public int flags;
}
