final class PixelBlend {
  public static boolean blendEnabled;

  // Mixes two 0xRRGGBB colours half and half.
  public static int blend(int color, int pixel) {
    return (color >> 1 & 0x7F7F7F) + (pixel >> 1 & 0x7F7F7F);
  }
}
