// The script machine's opcodes, for the tests' scripts.
interface Opcodes {
  /**
   * Values match the opcode cases in ScriptObject.run; opcode 40, which calls the native named by
   * the next byte, has no name here.
   */
  int PUSH = 1, LOAD = 2, STORE = 3, GETFIELD = 4, PUTFIELD = 5, GETSTATIC = 6, PUTSTATIC = 7, DUP = 8,
      POP = 9, ADD = 10, SUB = 11, MUL = 12, DIV = 13, REM = 14, NEG = 15, AND = 16, OR = 17, XOR = 18,
      SHL = 19, SHR = 20, EQ = 21, NE = 22, LT = 23, LE = 24, GT = 25, GE = 26, JMP = 27, JZ = 28,
      CALL = 29, CALLVIRT = 30, RET = 31, RETV = 32, NEW = 33, NEWARRAY = 34, ALOAD = 35, ASTORE = 36,
      LENGTH = 37, INSTANCEOF = 38, YIELD = 39;
}
