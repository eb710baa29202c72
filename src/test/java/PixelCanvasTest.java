/*
 * Checks PixelCanvas drawing on small canvases: red() makes a 10 by 10 canvas with red as its
 * colour, and set tests one pixel for red. Each test draws shapes, then probes pixels just inside
 * and just outside the expected area. clipAndBlend turns on the shared PixelBlend flag and
 * restores it in finally so later tests draw without blending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;

public class PixelCanvasTest {
  private static PixelCanvas red() {
    PixelCanvas canvas = new PixelCanvas(10, 10);
    canvas.setColor(255, 0, 0);
    return canvas;
  }

  private static boolean set(PixelCanvas canvas, int x, int y) {
    // Pixels are row-major: (4, 3) on a width of 10 is index 34.
    return canvas.pixels[y * canvas.width + x] == 0xFF0000;
  }

  // Each shape lands on the pixels it covers and leaves the others.
  @Test
  public void drawsShapes() {
    PixelCanvas canvas = red();
    // Width 3 and height 2 from (2, 2) cover x 2 to 4 and y 2 to 3, so (5, 2) and (2, 4) lie just
    // outside.
    canvas.fillRect(2, 2, 3, 2);
    assertTrue(set(canvas, 2, 2) && set(canvas, 4, 3));
    assertFalse(set(canvas, 5, 2) || set(canvas, 2, 4) || set(canvas, 1, 2));

    canvas = red();
    canvas.drawRect(0, 0, 10, 10);
    assertTrue(set(canvas, 0, 0) && set(canvas, 9, 5) && set(canvas, 5, 9) && set(canvas, 0, 5));
    assertFalse(set(canvas, 1, 1));

    canvas = red();
    canvas.drawLine(0, 9, 9, 0);
    assertTrue(set(canvas, 0, 9) && set(canvas, 5, 4) && set(canvas, 9, 0));
    assertFalse(set(canvas, 5, 5));

    canvas = red();
    // The asserted points fit a centre of (5, 5) with a horizontal reach of 3, giving x 2 and 8 on
    // the middle row.
    canvas.drawEllipse(5, 5, 6, 4);
    assertTrue(set(canvas, 2, 5) && set(canvas, 8, 5));
    assertFalse(set(canvas, 5, 5));
    canvas.fillEllipse(5, 5, 6, 4);
    assertTrue(set(canvas, 5, 5) && set(canvas, 4, 6));
    assertFalse(set(canvas, 5, 9) || set(canvas, 0, 0));

    canvas = red();
    canvas.plotArc(0, 0, 10, 10, 0, 360);
    assertTrue(set(canvas, 9, 5) && set(canvas, 5, 1));
    assertFalse(set(canvas, 5, 5));

    canvas = red();
    canvas.drawArc(0, 0, 10, 10, 0, 90);
    assertTrue(set(canvas, 7, 3));
    assertFalse(set(canvas, 2, 7));
  }

  // The clip keeps fills inside the canvas and the clip rectangle; blending mixes half and half.
  @Test
  public void clipAndBlend() {
    PixelCanvas canvas = red();
    // This clip covers -2 to 2 on each axis, which inside the canvas leaves 0 to 2, so (2, 2) is
    // filled and (3, 3) is not.
    canvas.setClip(-2, -2, 5, 5);
    canvas.fillRect(0, 0, 10, 10);
    assertTrue(set(canvas, 2, 2));
    assertFalse(set(canvas, 3, 3));
    // The clip lies wholly outside the canvas, so this fill changes nothing.
    canvas.setClip(20, 20, 5, 5);
    canvas.fillRect(0, 0, 10, 10);
    assertFalse(set(canvas, 3, 3));

    canvas.setClip(0, 0, 10, 10);
    canvas.setColor(0, 0, 255);
    canvas.fillRect(0, 0, 10, 10);
    canvas.setClip(2, 2, 4, 4);
    canvas.setColor(255, 0, 0);
    PixelBlend.blendEnabled = true;
    try {
      canvas.fillRect(0, 0, 10, 10);
    } finally {
      PixelBlend.blendEnabled = false;
    }
    // Red and blue are each halved and masked, 0x7F0000 plus 0x00007F, giving 0x7F007F; (1, 1) and
    // (6, 6) fall outside the clip of 2 to 5.
    assertEquals(0x7F007F, canvas.pixels[3 * 10 + 3]);
    assertEquals(0x0000FF, canvas.pixels[1 * 10 + 1]);
    assertEquals(0x0000FF, canvas.pixels[6 * 10 + 6]);
  }

  // blit copies the part of the source that falls in the target's clip; drawOn hands the pixels
  // to a Graphics.
  @Test
  public void blitAndDrawOn() {
    PixelCanvas source = new PixelCanvas(4, 4);
    source.setColor(255, 0, 0);
    source.fillRect(0, 0, 4, 4);
    PixelCanvas target = new PixelCanvas(10, 10);
    // The 4 by 4 source placed at (-2, 8) covers x -2 to 1 and y 8 to 11, so only x 0 to 1 and y 8
    // to 9 land.
    target.blit(source, -2, 8);
    assertTrue(set(target, 0, 8) && set(target, 1, 9));
    assertFalse(set(target, 2, 8) || set(target, 0, 7));
    target.setClip(5, 5, 5, 5);
    // The source covers 3 to 6, but the clip starts at 5, so only 5 and 6 are filled; 7 is past
    // the source.
    target.blit(source, 3, 3);
    assertTrue(set(target, 5, 5) && set(target, 6, 6));
    assertFalse(set(target, 4, 4) || set(target, 7, 7));

    int[] drawn = new int[3];
    target.drawOn(new Graphics() {
      public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean alpha) {
        // Records whether drawOn passed the canvas's own array with a scan length equal to its
        // width, and packs the position and size into one int each for the asserts.
        drawn[0] = rgb == target.pixels && scanlength == 10 ? 1 : 0;
        drawn[1] = x << 8 | y;
        drawn[2] = width << 8 | height;
      }
    }, 3, 4, 0, 0, 10, 10);
    assertEquals(1, drawn[0]);
    assertEquals(3 << 8 | 4, drawn[1]);
    assertEquals(10 << 8 | 10, drawn[2]);
  }
}
