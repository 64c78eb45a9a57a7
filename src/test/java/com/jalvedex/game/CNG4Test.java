package com.jalvedex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The packs under src/test/resources/com/jalvedex/game, each with two images and two palettes of
 * four colours (RGB below):
 * - byte-sizes.cng4: 8-bit sizes, no offsets, bit depth 8, full tRNS (all opaque).
 *   Palettes FF0000 00FF00 0000FF FFFFFF and 00FFFF FF00FF FFFF00 000000.
 *   Image 0, 3x2: 0 1 2 / 3 0 1. Image 1, 2x3: 2 3 / 1 0 / 3 2.
 * - short-sizes-offsets.cng4: 16-bit sizes, offsets, bit depth 4, a tRNS of two entries
 *   (index 0 transparent, 1 opaque; 2 and 3 opaque as PNG reads them).
 *   Palettes 102030 405060 708090 A0B0C0 and C00000 00C000 0000C0 C0C0C0.
 *   Image 0, 258x2, offset (3, -2): row 0 is x % 4, row 1 (x + 1) % 4. Image 1, 2x2, offset (-1, 4): 1 2 / 3 0.
 */
@RunWith(RobolectricTestRunner.class)
public class CNG4Test {
  /**
   * Colours are ARGB; every entry is opaque because the pack's tRNS marks all four as opaque.
   */
  private static final int[][] BYTE_COLOURS = {
    {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF}, {0xFF00FFFF, 0xFFFF00FF, 0xFFFFFF00, 0xFF000000}};
  private static final int[][][] BYTE_IMAGES = {{{0, 1, 2}, {3, 0, 1}}, {{2, 3}, {1, 0}, {3, 2}}};
  /**
   * Index 0 is 0 (fully transparent) because tRNS gives it alpha 0.
   */
  private static final int[][] SHORT_COLOURS = {
    {0, 0xFF405060, 0xFF708090, 0xFFA0B0C0}, {0, 0xFF00C000, 0xFF0000C0, 0xFFC0C0C0}};
  private static final int[][][] SHORT_IMAGES = {new int[2][258], {{1, 2}, {3, 0}}};
  private static final int[][] SHORT_OFFSETS = {{3, -2}, {-1, 4}};

  static {
    // A width of 258 does not fit in 8 bits, which is why this pack needs 16-bit sizes.
    for (int x = 0; x < 258; x++) {
      SHORT_IMAGES[0][0][x] = x % 4;
      SHORT_IMAGES[0][1][x] = (x + 1) % 4;
    }
  }

  private static CNG4 load(String name) throws Exception {
    try (InputStream in = CNG4Test.class.getResourceAsStream(name)) {
      return new CNG4(in.readAllBytes());
    }
  }

  /** Draws image si in palette pi at (300, 20) with the anchor and checks every pixel of the canvas. */
  private static void assertDrawn(CNG4 cng, int si, int pi, int anchor, int[][] image, int[] colours, int[] offset) {
    // Drawing at (300, 20) leaves room on both sides for the 258-wide image under every anchor:
    // 300 - 258 = 42 and 300 + 258 = 558.
    Bitmap canvas = Bitmap.createBitmap(600, 40, Bitmap.Config.ARGB_8888);
    cng.drawImage(si, pi, 300, 20, anchor, new Canvas(canvas));
    int w = image[0].length, h = image.length;
    // Anchor 0 places the image like 7 (top left). a % 3 picks left, centre or right, and 1-3,
    // 4-6, 7-9 pick bottom, middle or top. For example, anchor 5 with a 3x2 image: left 300 - 1 =
    // 299, top 20 - 1 = 19.
    int a = anchor == 0 ? 7 : anchor;
    int left = 300 - (a % 3 == 0 ? w : a % 3 == 2 ? w / 2 : 0) + offset[0];
    int top = 20 - (a <= 3 ? h : a <= 6 ? h / 2 : 0) + offset[1];
    assertPixels(canvas, left, top, 1, image, colours);
  }

  /** Every pixel of the bitmap: the image scaled by the factor at (left, top), transparent elsewhere. */
  private static void assertPixels(Bitmap b, int left, int top, int scale, int[][] image, int[] colours) {
    for (int y = 0; y < b.getHeight(); y++) {
      for (int x = 0; x < b.getWidth(); x++) {
        // floorDiv keeps pixels just left of or above the image negative, so they count as
        // outside. Plain division would round them to index 0.
        int ix = Math.floorDiv(x - left, scale), iy = Math.floorDiv(y - top, scale);
        boolean inside = iy >= 0 && iy < image.length && ix >= 0 && ix < image[0].length;
        // Pixels outside the image must stay 0, fully transparent.
        assertEquals(x + "," + y, inside ? colours[image[iy][ix]] : 0, b.getPixel(x, y));
      }
    }
  }

  private static void assertAllDrawn(CNG4 cng, int[][][] images, int[][] colours, int[][] offsets) {
    for (int pi = 0; pi < colours.length; pi++) {
      for (int si = 0; si < images.length; si++) {
        assertDrawn(cng, si, pi, 0, images[si], colours[pi], offsets[si]);
      }
    }
  }

  @Test
  public void readsAndDrawsBothLayouts() throws Exception {
    CNG4 bytes = load("byte-sizes.cng4");
    assertEquals(2, bytes.getImageCount());
    assertEquals(Arrays.asList(3, 2, 2, 3),
        Arrays.asList(bytes.getWidth(0), bytes.getHeight(0), bytes.getWidth(1), bytes.getHeight(1)));
    assertAllDrawn(bytes, BYTE_IMAGES, BYTE_COLOURS, new int[2][2]);

    CNG4 shorts = load("short-sizes-offsets.cng4");
    assertEquals(2, shorts.getImageCount());
    assertEquals(Arrays.asList(258, 2, 2, 2),
        Arrays.asList(shorts.getWidth(0), shorts.getHeight(0), shorts.getWidth(1), shorts.getHeight(1)));
    assertAllDrawn(shorts, SHORT_IMAGES, SHORT_COLOURS, SHORT_OFFSETS);
  }

  @Test
  public void anchorsPlaceTheImage() throws Exception {
    CNG4 bytes = load("byte-sizes.cng4");
    CNG4 shorts = load("short-sizes-offsets.cng4");
    for (int anchor = 1; anchor <= 9; anchor++) {
      assertDrawn(bytes, 1, 0, anchor, BYTE_IMAGES[1], BYTE_COLOURS[0], new int[2]);
      assertDrawn(shorts, 0, 1, anchor, SHORT_IMAGES[0], SHORT_COLOURS[1], SHORT_OFFSETS[0]);
    }
  }

  /** Records the scaled draw: the native canvas here draws no scaled bitmaps. */
  private static class ScaledCanvas extends Canvas {
    Bitmap drawn;
    Rect dst;

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
      // A scaled draw must use the whole bitmap, so no source rectangle.
      assertNull(src);
      drawn = bitmap;
      this.dst = dst;
    }
  }

  @Test
  public void scaledDrawFillsTheGivenSize() throws Exception {
    ScaledCanvas canvas = new ScaledCanvas();
    // Anchor 0 with a 6x9 target: the 2x3 image fills (10, 10) to (16, 19). The bitmap handed over
    // is the unscaled image.
    load("byte-sizes.cng4").drawImage(1, 1, 10, 10, 0, 6, 9, canvas);
    assertEquals(new Rect(10, 10, 16, 19), canvas.dst);
    assertPixels(canvas.drawn, 0, 0, 1, BYTE_IMAGES[1], BYTE_COLOURS[1]);

    // Anchor 3 subtracts the image's own 2x2 size, not the 4x4 target, and adds the offset
    // unscaled: left = 10 - 1 - 2 = 7, top = 10 + 4 - 2 = 12.
    load("short-sizes-offsets.cng4").drawImage(1, 0, 10, 10, 3, 4, 4, canvas);
    assertEquals(new Rect(7, 12, 11, 16), canvas.dst);
    assertPixels(canvas.drawn, 0, 0, 1, SHORT_IMAGES[1], SHORT_COLOURS[0]);
  }

  private static String cached(CNG4 cng) {
    StringBuilder s = new StringBuilder();
    // Reads the private cache by reflection: '.' is an empty slot, 'B' a built bitmap.
    for (Bitmap b : ReflectionHelpers.<Bitmap[]>getField(cng, "buffer")) {
      s.append(b == null ? '.' : 'B');
    }
    return s.toString();
  }

  /** The buffer holds image_count * palette + image; with two images and two palettes: p0i0 p0i1 p1i0 p1i1. */
  @Test
  public void bufferAndClearNameTheirPairs() throws Exception {
    CNG4 cng = load("byte-sizes.cng4");
    // Image 1 in palette 0 is slot 0 * 2 + 1 = 1. A -1 stands for every image or palette.
    cng.buffer(1, 0);
    assertEquals(".B..", cached(cng));
    cng.buffer(-1, 1);
    assertEquals(".BBB", cached(cng));
    cng.clear(-1, 1);
    assertEquals(".B..", cached(cng));
    cng.buffer(-2, -1, -1);
    assertEquals("BBBB", cached(cng));
    cng.clear(0, -1);
    assertEquals(".B.B", cached(cng));
    cng.buffer(0, 0, 1);
    assertEquals(".BBB", cached(cng));
    cng.clear(-1, -1);
    assertEquals("....", cached(cng));
  }

  /** A palette block of PLTE and tRNS chunks, as the packs store them. */
  private static byte[] palette(int[] rgb, int alphaCount) {
    // Each chunk is 12 bytes of overhead, a 4-byte length, a 4-byte type and a 4-byte CRC, around
    // its data.
    byte[] p = new byte[12 + rgb.length * 3 + 12 + alphaCount];
    chunk(p, 0, "PLTE", rgb.length * 3);
    for (int i = 0; i < rgb.length; i++) {
      p[8 + 3 * i] = (byte) (rgb[i] >> 16);
      p[9 + 3 * i] = (byte) (rgb[i] >> 8);
      p[10 + 3 * i] = (byte) rgb[i];
    }
    int t = 12 + rgb.length * 3;
    chunk(p, t, "tRNS", alphaCount);
    // All alphas are opaque except index 0, the one transparent entry.
    Arrays.fill(p, t + 8, t + 8 + alphaCount, (byte) 0xff);
    p[t + 8] = 0;
    crc(p, 0, rgb.length * 3);
    crc(p, t, alphaCount);
    return p;
  }

  private static void chunk(byte[] p, int at, String type, int length) {
    GameUtils.writeInt(length, p, at);
    System.arraycopy(type.getBytes(), 0, p, at + 4, 4);
  }

  private static void crc(byte[] p, int at, int length) {
    CRC32 crc = new CRC32();
    // The CRC covers the type and data and is written just after the data, as PNG requires.
    crc.update(p, at + 4, length + 4);
    GameUtils.writeInt((int) crc.getValue(), p, at + 8 + length);
  }

  @Test
  public void palettesAreReadAddedAndReplaced() throws Exception {
    CNG4 cng = load("short-sizes-offsets.cng4");
    assertArrayEquals(palette(new int[] {0x102030, 0x405060, 0x708090, 0xA0B0C0}, 2), cng.getPalette(0));

    int[] rgb = {0x112233, 0x445566, 0x778899, 0xAABBCC};
    int[] colours = {0, 0xFF445566, 0xFF778899, 0xFFAABBCC};
    // An added palette takes the next index, 2 after the two stored ones.
    assertEquals(2, cng.addPalette(palette(rgb, 2)));
    assertAllDrawn(cng, SHORT_IMAGES, new int[][] {SHORT_COLOURS[0], SHORT_COLOURS[1], colours}, SHORT_OFFSETS);

    cng.buffer(-1, -1);
    // Slot 3 is palette 1, image 1. Replacing palette 0 must leave that bitmap as it was.
    Bitmap kept = ReflectionHelpers.<Bitmap[]>getField(cng, "buffer")[3];
    cng.setPalette(0, palette(rgb, 2));
    assertAllDrawn(cng, SHORT_IMAGES, new int[][] {colours, SHORT_COLOURS[1], colours}, SHORT_OFFSETS);
    assertSame(kept, ReflectionHelpers.<Bitmap[]>getField(cng, "buffer")[3]);
  }

  @Test
  public void expandTrnsPadsEachPalette() throws Exception {
    CNG4 cng = load("short-sizes-offsets.cng4");
    cng.expandTrns();
    for (int pi = 0; pi < 2; pi++) {
      byte[] p = cng.getPalette(pi);
      // PLTE is 12 + 12 bytes; tRNS is 12 + 4 once padded to one alpha per colour. Its length is
      // at 24, its type and data are 28-35, and its CRC is at 36.
      assertEquals(12 + 12 + 12 + 4, p.length);
      assertEquals(4, GameUtils.readInt(p, 24));
      CRC32 crc = new CRC32();
      crc.update(p, 28, 8);
      assertEquals((int) crc.getValue(), GameUtils.readInt(p, 36));
    }
    // The drawing does not change, so the added alphas must be opaque.
    assertAllDrawn(cng, SHORT_IMAGES, SHORT_COLOURS, SHORT_OFFSETS);

    CNG4 full = load("byte-sizes.cng4");
    byte[] before = full.getPalette(1);
    full.expandTrns();
    // A tRNS that already covers every colour is left byte for byte as it was.
    assertArrayEquals(before, full.getPalette(1));
    assertAllDrawn(full, BYTE_IMAGES, BYTE_COLOURS, new int[2][2]);
  }
}
