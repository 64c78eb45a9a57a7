/*
 * Decodes a packed container of palette-indexed images that share palettes. For any image and
 * palette pair it rebuilds a standalone PNG and decodes it to a Bitmap. The constructor reads the
 * header and computes where the palettes, the per-image headers and the image data start. MakePNG
 * joins a fixed PNG prefix, the image's IHDR CRC, one palette block, the image data and a closing
 * chunk, then patches width, height and bit depth. Bitmaps are cached in buffer at image_count *
 * palette + image, and addPalette, setPalette and expandTrns edit the palette area and shift the
 * offsets to match.
 */
package com.jalvedex.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Arrays;

public class CNG4 {
	// header, 8 bytes: [2] type flags, [3] image count, [4] bit depth,
	// [5..6] palette length, [7] palette count
	// followed by the palettes, the image headers and the image data
	// palette: [len][PLTE][data][crc][len][tRNS][data][crc]
	// image header: [data length, 2][IHDR crc, 4][width][height][offset x][offset y]
	private static final int CRC32_LENGTH = 4;
	int plte_count;
	/**
	 * Every palette block has the same byte size, so palette p starts at plte_offset + p *
	 * plte_length.
	 */
	private int plte_offset, plte_length;
	/**
	 * png_head_length is the per-image header size: 8 bytes, plus 2 for two-byte sizes, plus 2 for
	 * a signed x,y draw offset.
	 */
	private byte CNG_HEAD_LENGTH = 8, png_head_length = CNG_HEAD_LENGTH, type;
	private int head_offset;
	private int[] data_offset;
	private int image_count;
	private boolean has_offset, short_size;
	private Bitmap buffer[];
	protected byte file[];
	Paint paint;

	public CNG4(byte[] data) {
		file = data;
		type = file[2];
		// Type bit 0 selects two-byte width and height and bit 1 adds per-image draw offsets; with
		// both bits set, each image header is 12 bytes.
		short_size = ((type & 1) != 0);
		if (short_size)
			png_head_length += 2;
		has_offset = ((type & 2) != 0);
		if (has_offset)
			png_head_length += 2;
		image_count = file[3] & 0xff;
		plte_length = readUShort(file, 5);
		plte_count = file[7] & 0xff;
		plte_offset = CNG_HEAD_LENGTH;
		// Example: 2 palettes of 100 bytes put the image headers at 8 + 200 = 208.
		head_offset = plte_offset + plte_count * plte_length;

		data_offset = new int[image_count];
		// Image data follows all the headers back to back, and each later start adds the previous
		// image's data length. Continuing the example with 3 images and 8-byte headers, image 0
		// starts at 232; if its length field is 500, image 1 starts at 732. With zero images this
		// line throws an index error.
		data_offset[0] = head_offset + png_head_length * image_count;
		for (int i = 1; i < image_count; i++)
			data_offset[i] = data_offset[i - 1]
					+ readUShort(file, head_offset + png_head_length * (i - 1));
		buffer = new Bitmap[image_count * plte_count];
	}

	private final static byte[] head = new byte[] {
			// PNG_FILE_HEADER
			(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
			// length of IHDR
			0, 0, 0, 13,
			// PNG_IHDR
			73, 72, 68, 82,
			// width
			0, 0, 0, 30,
			// height
			0, 0, 0, 16,
			// bit depth
			8,
			// color type
			3,
			// compression method
			0,
			// filter method
			0,
			// interlace method
			0, };

	private final static byte[] tail = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68,
			(byte) 0xae, 0x42, 0x60, (byte) 0x82, };

	private final Bitmap MakePNG(int index, int palette) {
		int headoff = head_offset + png_head_length * index;
		int datalength = readUShort(file, headoff);
		byte[] png = new byte[head.length + CRC32_LENGTH + plte_length
				+ datalength + tail.length];
		// copy png header
		int pos = head.length;
		System.arraycopy(head, 0, png, 0, pos);

		// copy crc of ihdr
		System.arraycopy(file, headoff + 2, png, pos, CRC32_LENGTH);

		// copy palette chunks
		pos += CRC32_LENGTH;
		// The palette block is copied unchanged, so it must already be complete chunks with their
		// own lengths and CRCs.
		System.arraycopy(file, plte_offset + plte_length * palette, png, pos,
				plte_length);
		// copy image data
		pos += plte_length;
		System.arraycopy(file, data_offset[index], png, pos, datalength);
		// copy iend trunk
		pos += datalength;
		System.arraycopy(tail, 0, png, pos, tail.length);

		// copy width, height
		if (short_size) {
			// The prefix holds width at bytes 16-19 and height at 20-23 as big-endian values with
			// zero high bytes, so only the low two bytes, or just the lowest, are overwritten. The
			// IHDR CRC copied above must match the patched values.
			png[18] = file[6 + headoff];
			png[19] = file[6 + 1 + headoff];
			png[22] = file[6 + 2 + headoff];
			png[23] = file[6 + 3 + headoff];
		} else {
			png[19] = file[6 + headoff];
			png[23] = file[6 + 1 + headoff];
		}

		// copy bit depth
		png[24] = file[4];
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	public final int getImageCount() {
		return image_count;
	}

	/**
	 * Width sits after the 2-byte length and 4-byte CRC, at header byte 6. Height is at byte 8 for
	 * two-byte sizes and at byte 7 otherwise.
	 */
	public final int getWidth(int index) {
		return short_size ? readUShort(file, head_offset + png_head_length
				* index + 6)
				: (file[head_offset + png_head_length * index + 6] & 0xff);
	}

	public final int getHeight(int index) {
		return short_size ? readUShort(file, head_offset + png_head_length
				* index + 8)
				: (file[head_offset + png_head_length * index + 7] & 0xff);
	}

	/**
	 * -1 in either argument means all images or all palettes; e.g. clear(2, -1) drops image 2
	 * under every palette.
	 */
	public final void clear(int si, int pi) {
		int firstImage = si == -1 ? 0 : si;
		int lastImage = si == -1 ? image_count - 1 : si;
		int firstPalette = pi == -1 ? 0 : pi;
		int lastPalette = pi == -1 ? plte_count - 1 : pi;
		for (int j = firstPalette; j <= lastPalette; j++)
			for (int i = firstImage; i <= lastImage; i++) {
				buffer[image_count * j + i] = null;
			}
	}

	public final void buffer(int si, int pi) {
		// a negative index buffers from the first image up to image_count + si
		int firstImage = 0;
		// With 10 images, si = -1 covers images 0..9 and si = -3 covers 0..7. Only empty slots are
		// decoded, so bitmaps already cached are kept.
		int lastImage = image_count + si;
		int firstPalette = pi == -1 ? 0 : pi;
		int lastPalette = pi == -1 ? plte_count - 1 : pi;

		if (si >= 0)
			firstImage = lastImage = si;
		if (pi != -1)
			lastPalette = firstPalette = pi;
		for (int j = firstPalette; j <= lastPalette; j++)
			for (int i = firstImage; i <= lastImage; i++)
				if (buffer[image_count * j + i] == null)
					buffer[image_count * j + i] = MakePNG(i, j);
	}

	/**
	 * Inclusive range where a negative index counts back from the end: with 10 images, buffer(-3,
	 * -1, -1) decodes images 7..9 under every palette.
	 */
	public final void buffer(int si, int ei, int pi) {
		int firstImage = si;
		int lastImage = ei;
		int firstPalette = 0;
		int lastPalette = plte_count - 1;
		if (firstImage < 0)
			firstImage += image_count;
		if (lastImage < 0)
			lastImage += image_count;
		if (pi != -1)
			lastPalette = firstPalette = pi;
		for (int j = firstPalette; j <= lastPalette; j++) {
			for (int i = firstImage; i <= lastImage; i++)
				if (buffer[image_count * j + i] == null)
					buffer[image_count * j + i] = MakePNG(i, j);
		}
	}

	public final void drawImage(int si, int pi, int x, int y, int anchor,
			Canvas canvas) {
		Bitmap image = buffer[image_count * pi + si];
		// An uncached image is decoded for this draw only and is not stored, so repeated draws
		// decode it again.
		if (image == null)
			image = MakePNG(si, pi);
		int width = image.getWidth();
		int height = image.getHeight();
		// Anchors form a 3x3 grid numbered 1-9, and 0 is treated as 7. Values 1-3 put the bottom
		// edge at y, 4-6 the vertical centre and 7-9 the top. Values 3, 6 and 9 put the right edge
		// at x, 2, 5 and 8 the centre, and 1, 4 and 7 the left edge. E.g. anchor 5 with a 40x20
		// image at (100,100) draws at (80,90).
		if (anchor == 0)
			anchor = 7;
		if (anchor >= 1 && anchor <= 3)
			y -= height;
		if (anchor >= 4 && anchor <= 6)
			y -= height / 2;
		if (anchor % 3 == 0)
			x -= width;
		if (anchor % 3 == 2)
			x -= width / 2;
		if (has_offset) {
			// The offset bytes come after width and height, 8 or 10 bytes into the header. They
			// are read as signed bytes, so each shifts the image by -128..127 pixels.
			int offset_offset = head_offset + png_head_length * si
					+ (short_size ? 2 : 0) + 8;
			canvas.drawBitmap(image, x + file[offset_offset], y
					+ file[offset_offset + 1], paint);
		} else
			canvas.drawBitmap(image, x, y, paint);
	}

	/**
	 * Anchoring uses the bitmap's own size, while the bitmap is stretched into a viewW by viewH
	 * rectangle.
	 */
	public final void drawImage(int si, int pi, int x, int y, int anchor,
			int viewW, int viewH, Canvas canvas) {
		Bitmap image = buffer[image_count * pi + si];
		if (image == null)
			image = MakePNG(si, pi);
		int width = image.getWidth();
		int height = image.getHeight();
		if (anchor == 0)
			anchor = 7;
		if (anchor >= 1 && anchor <= 3)
			y -= height;
		if (anchor >= 4 && anchor <= 6)
			y -= height / 2;
		if (anchor % 3 == 0)
			x -= width;
		if (anchor % 3 == 2)
			x -= width / 2;
		if (has_offset) {
			int offset_offset = head_offset + png_head_length * si
					+ (short_size ? 2 : 0) + 8;
			x += file[offset_offset];
			y += file[offset_offset + 1];
			Rect dstRect = new Rect(x, y, x + viewW, y + viewH);
			canvas.drawBitmap(image, null, dstRect, paint);
		} else {
			Rect dstRect = new Rect(x, y, x + viewW, y + viewH);
			canvas.drawBitmap(image, null, dstRect, paint);
		}
	}

	/**
	 * Afterwards the object can no longer decode or draw.
	 */
	public final void release() {
		clear(-1, -1);
		buffer = null;
		file = null;
	}

	/**
	 * Big-endian unsigned 16 bits; e.g. bytes 0x01, 0x2C give 300.
	 */
	public static final int readUShort(byte[] b, int offset) {
		return (0xff00 & (b[offset++] << 8)) | ((0xff & (b[offset++])));
	}

	public final byte[] getPalette(int plteid) {
		byte[] plte = new byte[plte_length];
		System.arraycopy(file, plte_offset + plte_length * plteid, plte, 0,
				plte_length);
		return plte;
	}

	/**
	 * Inserts the new block after the last palette, ahead of the image headers, so head_offset and
	 * every data offset move by plte_length. plte must be exactly plte_length bytes long. Returns
	 * the new palette's index.
	 */
	public final int addPalette(byte[] plte) {
		byte newfile[] = new byte[file.length + plte_length];
		System.arraycopy(file, 0, newfile, 0, head_offset);
		System.arraycopy(plte, 0, newfile, head_offset, plte.length);
		System.arraycopy(file, head_offset, newfile, head_offset + plte_length,
				file.length - head_offset);
		file = null;
		file = newfile;
		newfile = null;
		head_offset += plte_length;
		for (int i = image_count - 1; i >= 0; i--) {
			data_offset[i] += plte_length;
		}
		Bitmap newbuffer[] = new Bitmap[image_count * (plte_count + 1)];
		for (int i = 0; i < buffer.length; i++)
			newbuffer[i] = buffer[i];
		// clear runs on the old array while plte_count still has its old value, so the bitmaps
		// already copied into newbuffer survive.
		clear(-1, -1);
		buffer = null;
		buffer = newbuffer;
		newbuffer = null;
		System.gc();
		return plte_count++;
	}

	/**
	 * Overwrites the block in place and re-decodes only the images cached under this palette. It
	 * walks that palette's row from the last slot; e.g. with 4 images, palette 1 visits slots 7
	 * down to 4.
	 */
	public final void setPalette(int plteid, byte[] plte) {
		System.arraycopy(plte, 0, file, plte_offset + plte_length * plteid,
				plte_length);
		for (int i = (plteid + 1) * image_count - 1, j = image_count - 1; j >= 0; i--, j--) {
			if (buffer[i] != null) {
				clear(j, plteid);
				buffer(j, plteid);
			}
		}
	}

	/**
	 * Pads each palette's tRNS chunk so it holds one alpha value per PLTE entry. The first
	 * palette's PLTE and tRNS lengths are applied to every block, so all blocks must share them.
	 */
	public final void expandTrns() {
		int plte = plte_offset;
		int length = GameUtils.readInt(file, plte);
		int tRNS = GameUtils.readInt(file, plte + 4 + 4 + length + 4);
		int plte0_length = length / 3;
		if (plte0_length > tRNS) {
			// adding tRNS data
			int extra_entries = plte0_length - tRNS;
			int expanded_size = plte_length + extra_entries;

			int plte_expanded_size = plte_count * expanded_size;
			byte[] plte_expanded = new byte[plte_expanded_size];
			int p = 0;
			for (int i = 0; i < plte_count; i++) {
				// The PLTE chunk (length + 12) plus the tRNS length, type and data (tRNS + 8); the
				// old tRNS CRC is left out and recomputed below.
				int original_plte_block_size = length + 8 + 4 + 4 + 4 + tRNS;
				System.arraycopy(file, plte, plte_expanded, p,
						original_plte_block_size);
				int block_end = p + original_plte_block_size + extra_entries;
				// the added entries are opaque, as PNG reads the ones that tRNS leaves out
				Arrays.fill(plte_expanded, block_end - extra_entries, block_end, (byte) 0xff);
				// set length for tRNS
				GameUtils.writeInt(plte0_length, plte_expanded,
						block_end - plte0_length - 4 - 4);
				// set crc
				System.arraycopy(GameUtils.crc32(plte_expanded, block_end
						- plte0_length - 4, plte0_length + 4), 0,
						plte_expanded, block_end, CRC32_LENGTH);
				// The output advances by the new block size and the input by the old one.
				p += plte_expanded_size / plte_count;
				plte += plte_length;
			}
			// assembly new file
			int newSize = file.length + plte_count * extra_entries;
			byte newfile[] = new byte[newSize];

			System.arraycopy(file, 0, newfile, 0, plte_offset);
			System.arraycopy(plte_expanded, 0, newfile, plte_offset,
					plte_expanded.length);
			System.arraycopy(file, head_offset, newfile, plte_offset
					+ plte_expanded.length, file.length - head_offset);
			file = newfile;
			newfile = null;

			plte_expanded = null;

			// update data member
			int dataOffsetChange = plte_count * extra_entries;
			plte_length += extra_entries;
			head_offset += dataOffsetChange;
			for (int i = image_count - 1; i >= 0; i--) {
				data_offset[i] += dataOffsetChange;
			}
			System.gc();
		}
	}
}
