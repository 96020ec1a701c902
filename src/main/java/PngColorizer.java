/**
 * Recolours a palette-based PNG held as a byte array without decoding it. It finds the PLTE chunk
 * before IDAT, changes its RGB triples in a copy of the data, and rewrites that chunk's CRC-32
 * from a table built once at class load. The input array is never changed, null input returns
 * null, and data without a palette before IDAT comes back as an unchanged copy.
 */
public final class PngColorizer {
    /**
     * Lookup table for the reflected CRC-32 that PNG uses, indexed by the low byte of the running
     * value.
     */
    private static int[] crcTable = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }

                // Written on each of the 8 shifts, so the value left is the one after the eighth.
                crcTable[i] = c;
            }
        }
    }


    /**
     * Scales each palette channel by percent / 100, for example red 200 at 50 percent becomes 100.
     * A percent above 100 leaves the palette and CRC untouched.
     */
    public static byte[] scalePalette(byte[] data, int percent) {
        if (data == null)
            return null;
        byte[] out = new byte[data.length];
        System.arraycopy(data, 0, out, 0, data.length);
        int[] palette;
        if ((palette = findPaletteChunk(out)) != null) {
            for (int k = palette[0]; k < palette[0] + palette[1]; k += 3) {
                short red = (short) (out[k] & 0xFF);
                short green = (short) (out[k + 1] & 0xFF);
                short blue = (short) (out[k + 2] & 0xFF);
                if (percent <= 100) {
                    out[k] = (byte) ((red * percent) / 100);
                    out[k + 1] = (byte) ((green * percent) / 100);
                    out[k + 2] = (byte) ((blue * percent) / 100);
                }
            }
            if (percent <= 100) {
                // rewrite the chunk CRC that follows the palette data
                int crc = crc32(out, palette[0] - 4, palette[1] + 4);
                out[palette[0] - 1 + palette[1] + 4] = (byte) (crc >>> 0);
                out[palette[0] - 1 + palette[1] + 3] = (byte) (crc >>> 8);
                out[palette[0] - 1 + palette[1] + 2] = (byte) (crc >>> 16);
                out[palette[0] - 1 + palette[1] + 1] = (byte) (crc >>> 24);
            }
        }
        return out;
    }

    public static byte[] tintPixels(byte[] data, int[] colors, int tint) {
        if (data == null)
            return null;
        byte[] out = new byte[data.length];
        System.arraycopy(data, 0, out, 0, data.length);
        int[] palette;
        if ((palette = findPaletteChunk(out)) != null) {
            // The top byte of tint is the blend weight out of 256, and the lower three bytes are
            // the target colour.
            short alpha = (short) ((tint >>> 24) & 0xFF);
            short tintRed = (short) ((tint >> 16) & 0xFF);
            short tintGreen = (short) ((tint >> 8) & 0xFF);
            short tintBlue = (short) (tint & 0xFF);
            for (int k = palette[0]; k < palette[0] + palette[1]; k += 3) {
                short red = (short) (out[k] & 0xFF);
                short green = (short) (out[k + 1] & 0xFF);
                short blue = (short) (out[k + 2] & 0xFF);
                // With a colour list, only palette entries that exactly match one entry's RGB,
                // ignoring its top byte, are blended; with null, every entry is blended.
                if (colors != null) {
                    for (int c = 0; c < colors.length; c++) {
                        short colorRed = (short) ((colors[c] & 0xFF0000) >> 16);
                        short colorGreen = (short) ((colors[c] & 0xFF00) >> 8);
                        short colorBlue = (short) (colors[c] & 0xFF);
                        if (colorRed == red && colorGreen == green && colorBlue == blue) {
                            // Blends towards the tint: red 200 towards red 0 with weight 128 gives
                            // 200 * 127 >> 8 = 99.
                            out[k] = (byte) ((red * (255 - alpha) + tintRed * alpha) >> 8);
                            out[k + 1] = (byte) ((green * (255 - alpha) + tintGreen * alpha) >> 8);
                            out[k + 2] = (byte) ((blue * (255 - alpha) + tintBlue * alpha) >> 8);
                            break;
                        }
                    }
                } else {
                    out[k] = (byte) ((red * (255 - alpha) + tintRed * alpha) >> 8);
                    out[k + 1] = (byte) ((green * (255 - alpha) + tintGreen * alpha) >> 8);
                    out[k + 2] = (byte) ((blue * (255 - alpha) + tintBlue * alpha) >> 8);
                }
            }
            // rewrite the chunk CRC that follows the palette data
            int crc = crc32(out, palette[0] - 4, palette[1] + 4);
            out[palette[0] + palette[1] + 3] = (byte) (crc >>> 0);
            out[palette[0] + palette[1] + 2] = (byte) (crc >>> 8);
            out[palette[0] + palette[1] + 1] = (byte) (crc >>> 16);
            out[palette[0] + palette[1]] = (byte) (crc >>> 24);
        }
        return out;
    }

    // Returns {data start, data length} of the PLTE chunk, or null if IDAT comes first.
    private static int[] findPaletteChunk(byte[] data) {
        if (data == null)
            return null;
        String[] plteHex = {"50", "4c", "54", "45"};
        String[] idatHex = {"49", "44", "41", "54"};
        int matched = 0;
        int spare = 0;
        for (int pos = 0; pos < data.length; pos++) {
            // Byte-by-byte match against the four-letter chunk names, counted in matched; a PLTE
            // match returns before IDAT can be reached.
            if (Integer.toHexString(data[pos]).equals(plteHex[matched])) {
                if (++matched >= 4) {
                    int start = pos + 1;
                    // The chunk length is the big-endian int stored just before the four name
                    // bytes.
                    int length = ((data[pos - 3 - 4] & 0xFF) << 24) + ((data[pos - 3 - 3] & 0xFF) << 16) + ((data[pos - 3 - 2] & 0xFF) << 8) + (data[pos - 3 - 1] & 0xFF);
                    return new int[]{start, length};
                }
            } else if (Integer.toHexString(data[pos]).equals(idatHex[matched])) {
                if (++matched >= 4)
                    return null;
            } else if (matched != 0) {
                // The byte may itself begin the name, so it is looked at again from the start.
                matched = 0;
                pos--;
            }
        }
        return null;
    }

    /**
     * Standard table-driven CRC-32 over length bytes from offset, started at all ones and inverted
     * at the end.
     */
    private static int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        for (int k = 0; k < length; k++)
            crc = crcTable[(crc ^ data[offset + k]) & 255] ^ (crc >>> 8);
        return crc ^ -1;
    }
}
