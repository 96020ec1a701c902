/*
 * Static helpers for a MIDP game. They load resources from the jar or from ResourceLoader,
 * switching between .png/.gf and .txt/.bin names and decoding the stored bytes. They parse
 * line-based text into sections, key=value pairs and number or string arrays, and grow or shrink
 * arrays by copying. They also draw digit strips, grid cells, sliders and scrolling text. Text
 * data flows readTextFile → extractSection → splitString → parseIntSafe, and image data flows
 * loadImage → loadResourceBytes → loadImageBytes → readResourceBytes. Cut image cells are shared
 * through imageCache, and scroll offsets are shared across frames through scrollX, scrollY and
 * scrollPause.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every member is static; the code here creates an instance only to reach getClass() for
 * getResourceAsStream.
 */
public final class ResourceUtil {
	/**
	 * Text widths in wrapByWidth and drawWrappedTextScroll are measured with this font, but
	 * drawing uses whatever font the Graphics holds, so callers should set the same font for lines
	 * to fit.
	 */
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Computed once at class load; assigning a different defaultFont later does not update this
	 * height.
	 */
	public static short fontHeight = (short)ResourceUtil.defaultFont.getHeight();
	/**
	 * Maps a source Image to the Image[] of cells cut from it, filled by drawDigitsAligned and
	 * drawImageGrid when GameConfig.cutImg is set; no code here removes entries.
	 */
	public static Hashtable imageCache = new Hashtable();
	/**
	 * Added to every tenth byte of .gf data in loadImageBytes, cycling through its 20 entries.
	 */
	private static byte[] gfKey = new byte[] {
		7, 3, 8, 7, 5, 9, 4, 2, 5, 4, 9, 5, 4, 9, 3, 1, 2, 7, 5, 2
	};
	/**
	 * Subtracted cyclically from every byte of non-.txt text in readTextFile; with one entry every
	 * byte is shifted by the same amount.
	 */
	public static byte[] textKey = new byte[] {
		7
	};
	/**
	 * Shared scroll state for drawWrappedTextScroll and drawStyledLines: pixel offsets plus a
	 * frame counter for pauses. Because there is one set, two scrolling areas drawn in the same
	 * frame move each other.
	 */
	public static short scrollX = 0;
	public static short scrollY = 0;
	public static short scrollPause = 0;
	/**
	 * Sixteen bytes that loadImageBytes puts in front of the stored image data.
	 */
	private static final byte[] pngHeader = new byte[] {
		-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 
		0, 13, 73, 72, 68, 82
	};

	/**
	 * Returns null for a null or empty path or when no bytes are found. In debug mode the other
	 * extension is used only when the named file is missing; otherwise a .png name is always
	 * rewritten to .gf. Image.createImage throws if the bytes are not a decodable image, and that
	 * is not caught here.
	 */
	public static Image loadImage(String path) {
		if(path != null && !path.equals("")) {
			String imagePath = path;
			byte[] imageBytes = null;
			if(GameConfig.allowDebug) {
				if(path.endsWith(".png")) {
					if(!resourceExists(path)) {
						imagePath = path.substring(0, path.length() - 4) + ".gf";
					}
				} else if(path.endsWith(".gf") && !resourceExists(path)) {
					imagePath = path.substring(0, path.length() - 3) + ".png";
				}
			} else if(path.endsWith(".png")) {
				imagePath = path.substring(0, path.length() - 4) + ".gf";
			}

			// loadResourceBytes applies the same extension switch again and also tries the /pub/
			// fallback, so the rewritten name here is only a first guess.
			if((imageBytes = loadResourceBytes(imagePath)) == null) {
				return null;
			} else {
				return Image.createImage(imageBytes, 0, imageBytes.length);
			}
		} else {
			return null;
		}
	}

	/**
	 * Reads raw bytes and, for .gf names, restores them in place before prepending pngHeader. A
	 * .ps name, which loadResourceBytes also sends here, gets the header but no byte shift.
	 * Returns null if the resource cannot be read.
	 */
	private static byte[] loadImageBytes(String path) {
		byte[] data;
		if((data = readResourceBytes(path)) == null) {
			return null;
		}
		else {
			// .gf files have every tenth byte shifted by the key
			if(path.toLowerCase().endsWith(".gf")) {
				short keyIndex = 0;
				// Example: for 25 bytes, indices 0, 10 and 20 get gfKey[0], gfKey[1] and gfKey[2]
				// added; byte arithmetic wraps on overflow.
				for(int i = 0; i < data.length; i += 10) {
					data[i] += gfKey[keyIndex];
					// After the last key entry (index 19) the index returns to 0.
					keyIndex = (short)(keyIndex < gfKey.length - 1 ? keyIndex + 1 : 0);
				}
			}
			// the stored data lacks the PNG signature and IHDR start, so prepend it
			byte[] png;
			// The data goes in at offset 16 first, then the header fills offsets 0 to 15 of the
			// same new array.
			System.arraycopy(data, 0, (png = new byte[data.length + pngHeader.length]), pngHeader.length, data.length);
			System.arraycopy(pngHeader, 0, png, 0, pngHeader.length);
			return png;
		}
	}

	/**
	 * Uses strict comparisons, so rectangles that only share an edge do not count. Example:
	 * (0,0,10,10) and (10,0,5,5) fail because 10 < 0 + 10 is false.
	 */
	public static boolean rectsIntersect(int rect1X, int rect1Y, int rect1W, int rect1H, int rect2X, int rect2Y, int rect2W, int rect2H) {
		if(rect2X < rect1X + rect1W && rect2Y < rect1Y + rect1H && rect2X + rect2W > rect1X && rect2Y + rect2H > rect1Y) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Empty pieces are skipped, so "a,,b" split on "," gives {"a","b"}, and ",a" gives {"a"}. A
	 * string made only of delimiters, or an empty one, returns null rather than an empty array. A
	 * null argument also returns null.
	 */
	public static String[] splitString(String sourceString, String delimiter) {
		if(sourceString != null && delimiter != null) {
			String emptyString = "";
			String[] variableRef = null;
			int bytesBefore = 0;
			while(bytesBefore < sourceString.length()) {
				int index = sourceString.indexOf(delimiter, bytesBefore);
				if(index != -1) {
					if(!sourceString.substring(bytesBefore, index).equals(emptyString)) {
						if(variableRef == null) {
							// The result grows by one copied array per piece, so n pieces cost n
							// copies.
							variableRef = new String[1];
						} else {
							String[] newStringArray = new String[variableRef.length + 1];
							System.arraycopy(variableRef, 0, newStringArray, 0, variableRef.length);
							variableRef = newStringArray;
						}

						variableRef[variableRef.length - 1] = sourceString.substring(bytesBefore, index);
					}

					// Skips the whole delimiter, so multi-character delimiters such as "\r\n" are
					// consumed as a unit.
					bytesBefore = index + delimiter.length();
				} else {
					// No more delimiters: the remaining tail is the last piece, if it is not
					// empty.
					if(!sourceString.substring(bytesBefore).equals(emptyString)) {
						if(variableRef == null) {
							variableRef = new String[1];
						} else {
							String[] l = new String[variableRef.length + 1];
							System.arraycopy(variableRef, 0, l, 0, variableRef.length);
							variableRef = l;
						}

						variableRef[variableRef.length - 1] = sourceString.substring(bytesBefore);
					}
					break;
				}
			}

			return variableRef;
		} else {
			return null;
		}
	}

	/**
	 * Each piece is parsed as an int and then truncated to a byte: "300" becomes 44 (300 − 256),
	 * and an unparseable piece becomes 0. Null or empty text gives null.
	 */
	public static byte[] splitBytes(String text, String delimiter) {
		byte[] res = null;
		int[] values = null;
		
		if((values = splitInts(text, delimiter)) != null) {
			res = new byte[values.length];

			for(int i = 0; i < values.length; ++i) {
				res[i] = (byte)values[i];
			}
		}

		return res;
	}

	/**
	 * Same as splitBytes but truncated to short: "70000" becomes 4464 (70000 − 65536).
	 */
	public static short[] splitShorts(String text, String delimiter) {
		short[] res = null;
		int[] values = null;
		
		if((values = splitInts(text, delimiter)) != null) {
			res = new short[values.length];

			for(int i = 0; i < values.length; ++i) {
				res[i] = (short)values[i];
			}
		}

		return res;
	}

	/**
	 * Shared parser for splitBytes and splitShorts. Returns null for null or empty text and for
	 * text with no non-empty pieces.
	 */
	private static int[] splitInts(String text, String delimiter) {
		if(text != null && !text.equals("")) {
			String[] parts = splitString(text, delimiter);
			int[] res = null;
			if(parts != null) {
				res = new int[parts.length];
				for(int i = 0; i < parts.length; ++i) {
					res[i] = parseIntSafe(parts[i]);
				}
			}

			return res;
		} else {
			return null;
		}
	}

	/**
	 * Breaks text purely by measured width, not at word boundaries. It appends one character at a
	 * time and measures the whole buffer. Example: if three characters fit, "abcde" becomes
	 * {"abc","de"}. A width of 0 or less returns null, while null or empty text returns {""}.
	 */
	public static String[] wrapByWidth(String word, int maxWidth) {
		if(maxWidth <= 0) {
			return null;
		} else if(word != null && !word.equals("")) {
			String[] variableRef = null;
			StringBuffer stringBuffer = new StringBuffer("");
			int i;
			for(i = 0; i < word.length(); ++i) {
				stringBuffer.append(word.charAt(i));
				// Each test measures the whole current line again, so the cost grows with line
				// length squared.
				if(defaultFont.stringWidth(stringBuffer.toString()) > maxWidth) {
					// The character that overflowed is removed from this line.
					stringBuffer.deleteCharAt(stringBuffer.length() - 1);
					if(variableRef == null) {
						variableRef = new String[1];
					} else {
						String[] l = new String[variableRef.length + 1];
						System.arraycopy(variableRef, 0, l, 0, variableRef.length);
						variableRef = l;
					}

					variableRef[variableRef.length - 1] = stringBuffer.toString();
					stringBuffer.delete(0, stringBuffer.length());
					// Stepping back makes the removed character the first one of the next line.
					--i;
				}
			}

			// Flushes the last partial line, which never exceeded the width.
			if(stringBuffer.length() > 0) {
				if(variableRef == null) {
					variableRef = new String[1];
				} else {
					String[] l = new String[variableRef.length + 1];
					System.arraycopy(variableRef, 0, l, 0, variableRef.length);
					variableRef = l;
				}

				variableRef[variableRef.length - 1] = stringBuffer.toString();
			}

			return variableRef;
		} else {
			return new String[] {
				""
			};
		}
	}

	/**
	 * The delimiter marks forced line breaks, and each section is then wrapped to the width. Empty
	 * sections are dropped by splitString, so blank lines disappear. Returns null when no line
	 * results, including for null text or a width of 0 or less.
	 */
	public static String[] wrapSectionsByWidth(String text, String delimiter, int width) {
		String[] sections = splitString(text, delimiter);
		Vector allLines = new Vector();
		for(int i = 0; sections != null && i < sections.length; ++i) {
			String[] lines = wrapByWidth(sections[i], width);
			for(int l = 0; lines != null && l < lines.length; ++l) {
				allLines.addElement(lines[l]);
			}
		}

		String[] result = null;
		if(allLines.size() > 0) {
			result = new String[allLines.size()];
			allLines.copyInto(result);
		}

		return result;
	}

	/**
	 * Draws with no spacing between digits and no zero padding.
	 */
	public static void drawNumber(Graphics graphics, int value, int x, int y, Image digitImage, int digitWidth, int digitHeight, int anchor) {
		drawDigitsAligned(graphics, value, x, y, digitImage, digitWidth, digitHeight, 0, 0, anchor);
	}

	/**
	 * The strip holds digits 0 to 9 side by side at x = digit * digitWidth, followed by the minus
	 * cell. With GameConfig.cutImg the strip is cut once into getWidth() / digitWidth cells,
	 * cached by image, and drawn by drawDigitImages from value. Otherwise regions of the strip are
	 * drawn directly from str. Characters other than digits and '-' are skipped, but they still
	 * take a slot.
	 */
	private static void drawDigitsAligned(Graphics g, int value, int x, int y, Image digitImage, int digitWidth, int digitHeight, int spacing, int padTo, int anchor) {
		String str = String.valueOf(value);
		if(padTo > 1 && str.length() < padTo) {
			// Example: value 7 with padTo 3 becomes "007".
			String padding = repeatString("0", padTo - str.length());
			str = padding + str;
		}
		
		Image[] cachedArray = null;

		if(GameConfig.cutImg) {
			if(!imageCache.containsKey(digitImage)) {
				// The strip must be at least 11 cells wide for a minus sign to be drawable from
				// the cache.
				cachedArray = new Image[digitImage.getWidth() / digitWidth];

				for(int i = 0; i < cachedArray.length; ++i) {
					cachedArray[i] = Image.createImage(digitImage, i * digitWidth, 0, digitWidth, digitHeight, Sprite.TRANS_NONE);
				}

				imageCache.put(digitImage, cachedArray);
			} else {
				cachedArray = (Image[])imageCache.get(digitImage);
			}

			// This branch passes value rather than the padded string, and it passes no spacing.
			drawDigitImages(g, value, x, y, cachedArray, digitWidth, digitHeight, anchor);
		} else {
			for(int i = 0; i < str.length(); ++i) {
				char ch = str.charAt(i);
				byte digit;
				// index 10 of the strip holds the '-' sign
				if((digit = (byte)(ch - '0')) >= 0 && digit <= 9) {
					// A LEFT anchor places digit i at x + i * (digitWidth + spacing), for
					// left-to-right order.
					if((anchor & Graphics.LEFT) == Graphics.LEFT) {
						g.drawRegion(digitImage, digit * digitWidth, 0, digitWidth, digitHeight, Sprite.TRANS_NONE, x + i * (digitWidth + spacing), y, anchor);
					} else if((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
						// With a RIGHT anchor, x is each cell's right edge. The last digit sits at
						// x and earlier ones step left: "123" with width 8 puts right edges at
						// x−16, x−8 and x.
						g.drawRegion(digitImage, digit * digitWidth, 0, digitWidth, digitHeight, Sprite.TRANS_NONE, x - (str.length() - i - 1) * (digitWidth + spacing), y, anchor);
					} else if((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
						// Centred anchoring centres the whole number on x, e.g. "123" with width 8
						// and no spacing centres its digits at x-8, x, x+8.
						g.drawRegion(digitImage, digit * digitWidth, 0, digitWidth, digitHeight, Sprite.TRANS_NONE, x + i * (digitWidth + spacing) - (str.length() - 1) * (digitWidth + spacing) / 2, y, anchor);
					}
				} else if(digit == -3) {
					// Only the minus sign gets here, because '-' minus '0' is 45 − 48 = −3.
					if((anchor & Graphics.LEFT) == Graphics.LEFT) {
						g.drawRegion(digitImage, 10 * digitWidth, 0, digitWidth, digitHeight, Sprite.TRANS_NONE, x + i * (digitWidth + spacing), y, anchor);
					} else if((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
						g.drawRegion(digitImage, 10 * digitWidth, 0, digitWidth, digitHeight, Sprite.TRANS_NONE, x - (str.length() - i - 1) * (digitWidth + spacing), y, anchor);
					} else if((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
						g.drawRegion(digitImage, 10 * digitWidth, 0, digitWidth, digitHeight, Sprite.TRANS_NONE, x + i * (digitWidth + spacing) - (str.length() - 1) * (digitWidth + spacing) / 2, y, anchor);
					}
				}
			}
		}

	}

	/**
	 * Forwards with zero spacing and no padding.
	 */
	private static void drawDigitImages(Graphics graphics, int value, int x, int y, Image[] digitImages, int digitWidth, int digitHeight, int alignment) {
		drawDigitImagesAligned(graphics, value, x, y, digitImages, digitWidth, 0, 0, alignment);
	}

	/**
	 * Draws pre-cut cells indexed by digit, with the minus sign in cell 10. The array must hold 10
	 * cells, or 11 if negatives occur, or an index exception is thrown.
	 */
	private static void drawDigitImagesAligned(Graphics g, int value, int x, int y, Image[] digitImages, int digitWidth, int spacing, int padTo, int alignment) {
		String str = String.valueOf(value);
		if(padTo > 1 && str.length() < padTo) {
			String padding = repeatString("0", padTo - str.length());
			str = padding + str;
		}

		// The vertical anchor is kept, and left is always used horizontally, since the x values
		// below are computed as left edges.
		int va = (alignment & Graphics.TOP) == Graphics.TOP ? Graphics.TOP : (alignment & Graphics.VCENTER) == Graphics.VCENTER ? Graphics.VCENTER : Graphics.BOTTOM;

		for (int i = 0; i < str.length(); ++i) {
			char ch = str.charAt(i);
			byte digit;
			if ((digit = (byte) (ch - '0')) >= 0 && digit <= 9) {
				if ((alignment & Graphics.LEFT) == Graphics.LEFT) {
					g.drawImage(digitImages[digit], x + i * (digitWidth + spacing), y, Graphics.LEFT | va);
				} else if ((alignment & Graphics.RIGHT) == Graphics.RIGHT) {
					// Computes left edges so the number ends at x: "123" with width 8 puts its
					// cells at x−24, x−16 and x−8.
					g.drawImage(digitImages[digit], x - (str.length() - i) * (digitWidth + spacing), y, Graphics.LEFT | va);
				} else if ((alignment & Graphics.HCENTER) == Graphics.HCENTER) {
					// Centres the whole run on x: "123" with width 8 subtracts 3 * 8 / 2 = 12,
					// giving left edges x−12, x−4 and x+4.
					g.drawImage(digitImages[digit], x + i * (digitWidth + spacing) - str.length() * (digitWidth + spacing) / 2, y, Graphics.LEFT | va);
				}
			} else if (digit == -3) {
				if ((alignment & Graphics.LEFT) == Graphics.LEFT) {
					g.drawImage(digitImages[10], x + i * (digitWidth + spacing), y, Graphics.LEFT | va);
				} else if ((alignment & Graphics.RIGHT) == Graphics.RIGHT) {
					g.drawImage(digitImages[10], x - (str.length() - i) * (digitWidth + spacing), y, Graphics.LEFT | va);
				} else if ((alignment & Graphics.HCENTER) == Graphics.HCENTER) {
					g.drawImage(digitImages[10], x + i * (digitWidth + spacing) - str.length() * (digitWidth + spacing) / 2, y, Graphics.LEFT | va);
				}
			}
		}
	}

	/**
	 * Removes only the first element equal to value. If there is no match, or the array is null,
	 * the same reference comes back. Removing the only element gives null, which the append
	 * helpers treat as empty.
	 */
	public static int[] removeInt(int[] values, int value) {
		int[] oldPlayerInfos = values;
		for(int i = 0; values != null && i < values.length; ++i) {
			if(values[i] == value) {
				// removeIntAt shifts elements inside the array passed in, so the caller's original
				// array is changed too.
				oldPlayerInfos = removeIntAt(values, i);
				break;
			}
		}

		return oldPlayerInfos;
	}

	/**
	 * Shifts the later elements left inside the given array, then copies the first length−1 into a
	 * new array. Example: {4,5,6} at index 1 leaves the input as {4,6,6} and returns {4,6}. A null
	 * or one-element array gives null.
	 */
	private static int[] removeIntAt(int[] values, int index) {
		if(values != null && values.length != 1) {
			for(int i = index; i < values.length - 1; ++i) {
				values[i] = values[i + 1];
			}

			int[] variableRef;
			System.arraycopy(values, 0, variableRef = new int[values.length - 1], 0, values.length - 1);
			return variableRef;
		} else {
			return null;
		}
	}

	/**
	 * Removes by position, not by value, using the same shift-then-copy steps as removeIntAt,
	 * including changing the input array and returning null for one element. Index length−1 simply
	 * drops the last element.
	 */
	public static short[] removeShort(short[] values, int index) {
		if(values != null && values.length != 1) {
			for(int i = index; i < values.length - 1; ++i) {
				values[i] = values[i + 1];
			}

			short[] variableRef;
			System.arraycopy(values, 0, variableRef = new short[values.length - 1], 0, values.length - 1);
			return variableRef;
		} else {
			return null;
		}
	}

	/**
	 * A null array counts as empty. Each call copies the whole array, so callers must keep the
	 * returned array, and n appends cost n copies.
	 */
	public static int[] appendInt(int[] values, int value) {
		int[] variableRef;
		if(values == null) {
			(variableRef = new int[1])[0] = value;
			return variableRef;
		} else {
			System.arraycopy(values, 0, variableRef = new int[values.length + 1], 0, values.length);
			variableRef[variableRef.length - 1] = value;
			return variableRef;
		}
	}

	/**
	 * The value is truncated to short: 40000 becomes −25536.
	 */
	public static short[] appendShort(short[] values, int value) {
		short[] variableRef;
		if(values == null) {
			(variableRef = new short[1])[0] = (short)value;
			return variableRef;
		} else {
			System.arraycopy(values, 0, variableRef = new short[values.length + 1], 0, values.length);
			variableRef[variableRef.length - 1] = (short)value;
			return variableRef;
		}
	}

	/**
	 * Grows the outer array only: newRow and the existing rows are stored by reference, not
	 * copied.
	 */
	public static short[][] appendShortRow(short[][] allRows, short[] newRow) {
		short[][] expandedArray;
		if(allRows == null) {
			(expandedArray = new short[1][])[0] = newRow;
			return expandedArray;
		} else {
			System.arraycopy(allRows, 0, expandedArray = new short[allRows.length + 1][], 0, allRows.length);
			expandedArray[expandedArray.length - 1] = newRow;
			return expandedArray;
		}
	}

	/**
	 * The value is truncated to byte: 200 becomes −56.
	 */
	public static byte[] appendByte(byte[] values, int value) {
		byte[] grown;
		if(values == null) {
			(grown = new byte[1])[0] = (byte)value;
			return grown;
		} else {
			System.arraycopy(values, 0, grown = new byte[values.length + 1], 0, values.length);
			grown[grown.length - 1] = (byte)value;
			return grown;
		}
	}

	/**
	 * A null value is stored as an element like any other.
	 */
	public static String[] appendString(String[] values, String value) {
		String[] grown;
		if(values == null) {
			(grown = new String[1])[0] = value;
			return grown;
		} else {
			System.arraycopy(values, 0, grown = new String[values.length + 1], 0, values.length);
			grown[grown.length - 1] = value;
			return grown;
		}
	}
	
	/**
	 * Returns text for a resource name, or null. With GameConfig.cacheTxt, most names are served
	 * from ResourceCache without touching resources. Otherwise the name is mapped between .txt and
	 * .bin, read, decoded with textKey for non-.txt files, and turned into a String as UTF-8 when
	 * it starts with a BOM and as ISO8859-1 when it does not. Progress and missing-file messages
	 * go to System.out.
	 */
	public static String readTextFile(String fileName) {
		System.out.println("开始读取" + fileName + "文件");
		if(fileName != null && !fileName.equals("")) {
			byte[] textBytes = null;
			String resultString = null;
			int byteIndex = 0;
			if(GameConfig.cacheTxt) {
				// Names ending in "01", config.txt or subChannels.txt skip the cache and are
				// always read from resources.
				if(!fileName.endsWith("01") && !fileName.endsWith("config.txt") && !fileName.endsWith("subChannels.txt")) {
					resultString = ResourceCache.getText(fileName, GameConfig.cacheTxtGroup);
					System.out.println("读取" + fileName + "文件完成1");
					return resultString;
				}
			}

			// config.txt and subChannels.txt get the existence check even outside debug mode, so
			// they can ship as plain .txt; other .txt names in a release build are always read as
			// .bin.
			if(GameConfig.allowDebug || fileName.endsWith("config.txt") || fileName.endsWith("subChannels.txt")) {
				if(fileName.endsWith(".txt")) {
					if(!resourceExists(fileName)) {
						fileName = fileName.substring(0, fileName.length() - 4) + ".bin";
					}
				} else if(fileName.endsWith(".bin") && !resourceExists(fileName)) {
					fileName = fileName.substring(0, fileName.length() - 4) + ".txt";
				}
			} else if(fileName.endsWith(".txt")) {
				fileName = fileName.substring(0, fileName.length() - 4) + ".bin";
			}

			if((textBytes = readResourceBytes(fileName)) == null) {
				System.out.println(fileName + "文件不存在");
				// A missing .bin file is final; no other name is tried.
				if(fileName.toLowerCase().endsWith(".bin")) {
					System.out.println(fileName + "文件不存在");
					return null;
				}

				int i;
				// If the name contains character 46 after its first position, everything from that
				// character on is replaced with ".bin" and one more read is tried.
				if((i = fileName.lastIndexOf(46)) > 0) {
					fileName = fileName.substring(0, i) + ".bin";
				}

				textBytes = readResourceBytes(fileName);
			}

			if(textBytes == null) {
				System.out.println(fileName + "文件不存在");
				return null;
			} else {
				// non-.txt files are encoded with a repeating byte key
				if(!fileName.toLowerCase().endsWith(".txt")) {
					if(textKey != null) {
						byteIndex = 0;

						// With a key of length k, byte i has textKey[i % k] subtracted; the buffer
						// is changed in place. If textKey has been set to null, 10 is added to
						// each byte instead.
						for(int i = 0; i < textBytes.length; ++i) {
							textBytes[i] -= textKey[byteIndex];
							byteIndex = (short)(byteIndex < textKey.length - 1 ? byteIndex + 1 : 0);
						}
					} else {
						for(int i = 0; i < textBytes.length; ++i) {
							textBytes[i] += 10;
						}
					}
				}

				// UTF-8 byte order mark
				if(textBytes.length > 3 && textBytes[0] == -17 && textBytes[1] == -69 && textBytes[2] == -65) {
					// The check needs more than 3 bytes, so a file that is only the three BOM
					// bytes falls to the ISO8859-1 branch. Decoding starts after the BOM so it
					// does not appear in the text.
					try {
						resultString = new String(textBytes, 3, textBytes.length - 3, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// On a decoding failure the stack trace is printed and resultString stays
						// null, which is what the method returns.
						UnsupportedEncodingException caught = e;
						e.printStackTrace();
					} catch (Exception e) {
						Exception caught = e;
						e.printStackTrace();
					}
				} else {
					try {
						// ISO8859-1 maps each byte to one character, so UTF-8 text without a BOM
						// comes out as several characters per non-ASCII letter.
						resultString = new String(textBytes, "ISO8859-1");
					} catch (UnsupportedEncodingException e) {
						UnsupportedEncodingException caught = e;
						e.printStackTrace();
					} catch (Exception e) {
						Exception caught = e;
						e.printStackTrace();
					}
				}

				System.out.println("读取" + fileName + "文件完成1");
				return resultString;
			}
		} else {
			return null;
		}
	}

	/**
	 * Splits the section between the markers on "\r\n" only. Blank lines are dropped, and a file
	 * with bare "\n" line ends comes back as a single line. Returns null if the section is
	 * missing, or if it holds no non-empty line.
	 */
	public static String[] readLines(String content, String startMarker, String endMarker) {
		String fileContent = null;
		if((fileContent = extractSection(content, startMarker, endMarker)) == null) {
			return null;
		} else {
			String[] lines;
			return lines = splitString(fileContent, "\r\n");
		}
	}

	/**
	 * For each line, keeps the text after the first occurrence of prefix, up to suffix, which is
	 * searched from where prefix starts. Example: "id=5;" with prefix "=" and suffix ";" gives
	 * "5". Lines without the prefix are kept whole. With a null prefix, cutting starts at 0.
	 */
	private static String[] readLinesBetween(String content, String startMarker, String endMarker, String prefix, String suffix) {
		String sectionContent = null;
		if((sectionContent = extractSection(content, startMarker, endMarker)) == null) {
			return null;
		} else {
			String[] lines = splitString(sectionContent, "\r\n");

			for(int i = 0; lines != null && i < lines.length; ++i) {
				int start = 0;
				if(prefix != null) {
					start = lines[i].indexOf(prefix);
				}

				if(start != -1) {
					if(suffix != null) {
						int end = lines[i].indexOf(suffix, start);
						if(end != -1) {
							lines[i] = lines[i].substring(start + (prefix != null ? prefix.length() : 0), end);
						} else {
							lines[i] = lines[i].substring(start + (prefix != null ? prefix.length() : 0));
						}
					} else {
						lines[i] = lines[i].substring(start + (prefix != null ? prefix.length() : 0));
					}
				}
			}

			return lines;
		}
	}

	/**
	 * Like readLinesBetween with no suffix: each line keeps everything after its first prefix.
	 */
	public static String[] readLinesWithPrefix(String content, String startMarker, String endMarker, String prefix) {
		return readLinesBetween(content, startMarker, endMarker, prefix, (String)null);
	}

	/**
	 * Values come from readIntValues and are truncated to byte, so 300 becomes 44.
	 */
	private static byte[] readByteValues(String content, String startMarker, String endMarker, String prefix) {
		byte[] res = null;
		int[] values = null;
		
		if((values = readIntValues(content, startMarker, endMarker, prefix)) != null) {
			res = new byte[values.length];

			for(int i = 0; i < values.length; ++i) {
				res[i] = (byte)values[i];
			}
		}

		return res;
	}

	/**
	 * Each line is parsed after the first occurrence of prefix if it has one, and whole otherwise.
	 * Example: with prefix "=", "hp=12" gives 12, "12" gives 12, and "hp=x" gives 0. Text is not
	 * trimmed, so "hp= 12" fails to parse and gives 0.
	 */
	public static int[] readIntValues(String content, String startMarker, String endMarker, String prefix) {
		String fileContent = null;
		int[] res = null;
		if((fileContent = extractSection(content, startMarker, endMarker)) == null) {
			return null;
		} else {
			String[] lines;
			if((lines = splitString(fileContent, "\r\n")) != null) {
				res = new int[lines.length];
				for(int i = 0; lines != null && i < lines.length; ++i) {
					int start = -1;
					if(prefix != null) {
						start = lines[i].indexOf(prefix);
					}

					if(start != -1) {
						String value = lines[i].substring(start + prefix.length());

						try {
							res[i] = parseIntSafe(value);
						} catch (Exception e) {
							res[i] = 0;
						}
					} else {
						try {
							res[i] = parseIntSafe(lines[i]);
						} catch (Exception e) {
							res[i] = 0;
						}
					}
				}
			}

			return res;
		}
	}

	/**
	 * With no prefix, each whole line must be a number; anything unparseable becomes 0.
	 */
	public static byte[] readByteArray(String content, String startMarker, String endMarker) {
		return readByteValues(content, startMarker, endMarker, (String)null);
	}

	/**
	 * One byte row per line: the text after the first prefix, or the whole line if it has none,
	 * split on commas. Example: "r:1,2,300" with prefix ":" gives {1,2,44}. A line with nothing
	 * after the prefix gives a null row.
	 */
	public static byte[][] readByteRows(String content, String startMarker, String endMarker, String prefix) {
		String string = null;
		byte[][] res = (byte[][])null;
		if((string = extractSection(content, startMarker, endMarker)) == null) {
			return (byte[][])null;
		} else {
			String[] lines;
			if((lines = splitString(string, "\r\n")) != null) {
				res = new byte[lines.length][];

				for(int i = 0; lines != null && i < lines.length; ++i) {
					int start = -1;
					if(prefix != null) {
						if((start = lines[i].indexOf(prefix)) == -1) {
							res[i] = splitBytes(lines[i], ",");
							continue;
						}

						lines[i] = lines[i].substring(start + prefix.length());
					}

					res[i] = splitBytes(lines[i], ",");
				}
			}

			return res;
		}
	}

	/**
	 * Same as readByteRows, but each comma-separated value is truncated to short.
	 */
	public static short[][] readShortRows(String content, String startMarker, String endMarker, String prefix) {
		String string = null;
		short[][] res = (short[][])null;
		if((string = extractSection(content, startMarker, endMarker)) == null) {
			return (short[][])null;
		} else {
			String[] lines;
			if((lines = splitString(string, "\r\n")) != null) {
				res = new short[lines.length][];

				for(int i = 0; lines != null && i < lines.length; ++i) {
					int start = -1;
					if(prefix != null) {
						if((start = lines[i].indexOf(prefix)) == -1) {
							res[i] = splitShorts(lines[i], ",");
							continue;
						}

						lines[i] = lines[i].substring(start + prefix.length());
					}

					res[i] = splitShorts(lines[i], ",");
				}
			}

			return res;
		}
	}

	/**
	 * Same line handling as readByteRows, but the comma-separated pieces are kept as strings, with
	 * empty pieces dropped by splitString.
	 */
	public static String[][] readStringRows(String content, String startMarker, String endMarker, String prefix) {
		String string = null;
		String[][] res = (String[][])null;
		if((string = extractSection(content, startMarker, endMarker)) == null) {
			return (String[][])null;
		} else {
			String[] lines;
			if((lines = splitString(string, "\r\n")) != null) {
				res = new String[lines.length][];

				for(int i = 0; lines != null && i < lines.length; ++i) {
					int start = -1;
					if(prefix != null) {
						if((start = lines[i].indexOf(prefix)) == -1) {
							res[i] = splitString(lines[i], ",");
							continue;
						}

						lines[i] = lines[i].substring(start + prefix.length());
					}

					res[i] = splitString(lines[i], ",");
				}
			}

			return res;
		}
	}

	/**
	 * Like readStringRows, but with a caller-chosen delimiter in place of the comma.
	 */
	public static String[][] readStringRowsSplit(String content, String startMarker, String endMarker, String prefix, String delimiter) {
		String string = null;
		String[][] res = (String[][])null;
		if((string = extractSection(content, startMarker, endMarker)) == null) {
			return (String[][])null;
		} else {
			String[] lines;
			if((lines = splitString(string, "\r\n")) != null) {
				res = new String[lines.length][];

				for(int i = 0; lines != null && i < lines.length; ++i) {
					int start = -1;
					if(prefix != null) {
						if((start = lines[i].indexOf(prefix)) == -1) {
							res[i] = splitString(lines[i], delimiter);
							continue;
						}

						lines[i] = lines[i].substring(start + prefix.length());
					}

					res[i] = splitString(lines[i], delimiter);
				}
			}

			return res;
		}
	}

	/**
	 * Returns the text between the first startMarker and the next endMarker, excluding both.
	 * Example: "x<a>12</a>" with "<a>" and "</a>" gives "12". A null startMarker means from the
	 * beginning, and a null endMarker means to the end. If a marker is missing, or the source is
	 * null or empty, the result is null.
	 */
	public static String extractSection(String sourceString, String startMarker, String endMarker) {
		if(sourceString != null && !sourceString.equals("")) {
			String variableRef = null;
			int bytesBefore = 0;
			if(startMarker != null) {
				bytesBefore = sourceString.indexOf(startMarker);
			}

			if(bytesBefore > -1) {
				if(endMarker == null) {
					return startMarker != null ? sourceString.substring(bytesBefore + startMarker.length()) : sourceString;
				}

				int endIndex;
				// The end marker is searched from the start marker's position, not from after it.
				if((endIndex = sourceString.indexOf(endMarker, bytesBefore)) > -1) {
					return startMarker != null ? sourceString.substring(bytesBefore + startMarker.length(), endIndex) : sourceString.substring(0, endIndex);
				}
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Collects every section enclosed by the markers, in order. Example: "<a>1</a><a>2</a>" gives
	 * {"1","2"}. Collection stops at the first start marker that has no end marker after it.
	 * Returns null if nothing was found. With a null end marker, only the text after the first
	 * start marker is returned.
	 */
	public static String[] extractAllSections(String text, String startMarker, String endMarker) {
		if(text != null && !text.equals("")) {
			Vector vector = new Vector();
			String variableRef = null;
			int bytesBefore = 0;
			if(startMarker != null) {
				bytesBefore = text.indexOf(startMarker);
			}

			String section;
			for(int markerOffset = bytesBefore; markerOffset > -1; markerOffset = text.indexOf(startMarker, markerOffset)) {
				if(endMarker == null) {
					section = startMarker != null ? text.substring(markerOffset + startMarker.length()) : text;
					vector.addElement(section);
					break;
				}

				int endIndex;
				if((endIndex = text.indexOf(endMarker, markerOffset)) <= -1) {
					break;
				}

				section = startMarker != null ? text.substring(markerOffset + startMarker.length(), endIndex) : text.substring(0, endIndex);
				vector.addElement(section);
				// Without a start marker the one section runs from the start of the text.
				if(startMarker == null) {
					break;
				}
				// The loop's next search for a start marker begins at this section's end marker,
				// so sections never overlap.
				markerOffset = endIndex;
			}

			if(vector.size() > 0) {
				String[] res = new String[vector.size()];
				vector.copyInto(res);
				return res;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Finds the first line that starts with key followed by '=' and returns the rest of it,
	 * untrimmed. Key "hp" does not match "hpmax=3", and neither does "hp =3". Lines are split on
	 * "\r\n". A missing key gives null.
	 */
	public static String getConfigValue(String content, String key) {
		if(content != null && key != null && !content.equals("") && !key.equals("")) {
			String[] variableRef = splitString(content, "\r\n");

			for(int i = 0; variableRef != null && i < variableRef.length; ++i) {
				if(variableRef[i] != null && !variableRef[i].equals("") && variableRef[i].startsWith(key + "=")) {
					return variableRef[i].substring((key + "=").length());
				}
			}

			return null;
		} else {
			return null;
		}
	}

	public static int getConfigInt(String text, String key) {
		// A missing key yields null, whose startsWith call in parseIntSafe throws and is caught,
		// so the result is 0.
		return parseIntSafe(getConfigValue(text, key));
	}

	public static short getConfigShort(String text, String key) {
		return parseShortSafe(getConfigValue(text, key));
	}

	public static byte getConfigByte(String text, String key) {
		return parseByteSafe(getConfigValue(text, key));
	}

	public static boolean getConfigBool(String text, String key) {
		// Any value that parses to a nonzero byte is true. "true" and out-of-range numbers such as
		// "256" fail to parse and become false.
		byte value = parseByteSafe(getConfigValue(text, key));
		return value == 0 ? false : true;
	}

	public static short[] getConfigShorts(String text, String key) {
		// Comma-separated values for the key; a missing key gives null.
		return splitShorts(getConfigValue(text, key), ",");
	}

	public static byte[] getConfigBytes(String text, String key) {
		return splitBytes(getConfigValue(text, key), ",");
	}

	/**
	 * Empty pieces are dropped, so this is not an exact inverse of joinStrings.
	 */
	public static String[] getConfigStrings(String text, String key) {
		return splitString(getConfigValue(text, key), ",");
	}

	public static boolean containsInt(int[] values, int value) {
		for(int i = 0; values != null && i < values.length; ++i) {
			if(values[i] == value) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The short elements are compared as ints, so a value outside the short range never matches.
	 */
	public static boolean containsShort(short[] values, int value) {
		for(int i = 0; values != null && i < values.length; ++i) {
			if(values[i] == value) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Draws the text four times offset by one pixel in borderColor, then once on top in color. The
	 * order keeps the fill above the outline, and the Graphics is left set to color.
	 */
	public static void drawOutlinedString(Graphics g, String text, int x, int y, int color, int borderColor, int anchor) {
		g.setColor(borderColor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Accepts a signed decimal, or hex after "0x" or "0X". Null, empty, padded or overflowing text
	 * gives 0 instead of an exception. Example: "0x1F" gives 31, but "0xFFFFFFFF" exceeds the int
	 * range and gives 0. "-0x10" is not read as hex and also gives 0.
	 */
	public static int parseIntSafe(String text) {
		int value = 0;

		try {
			if(text.startsWith("0x") || text.startsWith("0X")) {
				value = Integer.parseInt(text.substring(2), 16);
				return value;
			}

			value = Integer.parseInt(text);
		} catch (Exception e) {
			;
		}

		return value;
	}

	/**
	 * Same rules in short range: "0x8000" is 32768, above the maximum, so it gives 0.
	 */
	public static short parseShortSafe(String text) {
		short value = 0;

		try {
			if(text.startsWith("0x") || text.startsWith("0X")) {
				value = Short.parseShort(text.substring(2), 16);
				return value;
			}

			value = Short.parseShort(text);
		} catch (Exception e) {
			;
		}

		return value;
	}

	/**
	 * Same rules in byte range: "0xFF" is 255, above 127, so it gives 0, while "-128" parses.
	 */
	public static byte parseByteSafe(String text) {
		byte value = 0;

		try {
			if(text.startsWith("0x") || text.startsWith("0X")) {
				value = Byte.parseByte(text.substring(2), 16);
				return value;
			}

			value = Byte.parseByte(text);
		} catch (Exception e) {
			;
		}

		return value;
	}

	/**
	 * Cells are numbered row by row, with columns = image width / cellWidth. Example: a 64×32
	 * image with 16×16 cells has 4 columns and 2 rows, so index 5 is row 1, column 1, at (16,16).
	 * Any exception, such as a cellWidth of 0, makes the call draw nothing.
	 */
	public static void drawImageGrid(Graphics g, Image image, int cellWidth, int cellHeight, int cellIndex, int x, int y, int anchor, int transform) {
		try {
			if(!GameConfig.cutImg) {
				int Imagewidth = image.getWidth();
				int Imageheight = image.getHeight();
				int width = Imagewidth / cellWidth;
				int height = Imageheight / cellHeight;
				int line = cellIndex / width;
				int raw = cellIndex % width;
				// An index past the last row is ignored rather than drawn.
				if(line < height && raw < width) {
					g.drawRegion(image, raw * cellWidth, line * cellHeight, cellWidth, cellHeight, transform, x, y, anchor);
				}
			} else {
				Image[] cachedArray = null;
				if(!imageCache.containsKey(image)) {
					cachedArray = new Image[image.getWidth() / cellWidth * (image.getHeight() / cellHeight)];
					int Imagewidth = image.getWidth();
					int columns = Imagewidth / cellWidth;

					// The loop variable is a cell index: its column is index % columns and its row
					// is index / columns.
					for(int line = 0; line < cachedArray.length; ++line) {
						columns = Imagewidth / cellWidth;
						int row = line / columns;
						cachedArray[line] = Image.createImage(image, line % columns * cellWidth, row * cellHeight, cellWidth, cellHeight, transform);
					}

					imageCache.put(image, cachedArray);
				} else {
					cachedArray = (Image[])imageCache.get(image);
				}

				drawImageCell(g, cachedArray, cellIndex, x, y, anchor);
			}
		} catch (Exception e) {
			return;
		}

	}

	/**
	 * An out-of-range index or a null cell is swallowed and nothing is drawn.
	 */
	private static void drawImageCell(Graphics g, Image[] cells, int cellIndex, int x, int y, int anchor) {
		try {
			g.drawImage(cells[cellIndex], x, y, anchor);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Loads image bytes only: .png and .jpg come back raw, .gf and .ps go through loadImageBytes,
	 * and any other extension gives null. A leading "/" is added, and the bare file name under
	 * /pub/ is kept as a fallback. Example: in a release build "img/a.png" becomes "/img/a.gf",
	 * with "/pub/a.gf" as the fallback.
	 */
	public static byte[] loadResourceBytes(String path) {
		if(path != null && !path.equals("")) {
			byte[] dataBytes;
			if(!path.startsWith("/")) {
				path = "/" + path;
			}
			
			// fallback location in the shared /pub/ folder
			String secondaryPath = ("/pub/" + path.substring(path.lastIndexOf(47) + 1));
			
			// In debug mode the extension is switched only when neither location has the named
			// file.
			if(GameConfig.allowDebug) {
				if(path.endsWith(".png")) {
					if(!resourceExists(path) && !resourceExists(secondaryPath)) {
						path = path.substring(0, path.length() - 4) + ".gf";
						secondaryPath = secondaryPath.substring(0, secondaryPath.length() - 4) + ".gf";
					}
				} else if(path.endsWith(".gf") && !resourceExists(path) && !resourceExists(secondaryPath)) {
					path = path.substring(0, path.length() - 3) + ".png";
					secondaryPath = secondaryPath.substring(0, secondaryPath.length() - 3) + ".png";
				}
			} else if(path.endsWith(".png")) {
				path = path.substring(0, path.length() - 4) + ".gf";
				secondaryPath = secondaryPath.substring(0, secondaryPath.length() - 4) + ".gf";
			}

			try {
				if(path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".jpg")) {
					if((dataBytes = readResourceBytes(path)) == null) {
						dataBytes = readResourceBytes(secondaryPath);
					}
					
					return dataBytes;
				} else if(path.toLowerCase().endsWith(".gf") || path.toLowerCase().endsWith(".ps")) {
					if((dataBytes = loadImageBytes(path)) == null) {
						dataBytes = loadImageBytes(secondaryPath);
					}

					return dataBytes;
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Looks in the jar first and hands missing resources to ResourceLoader.readFile. When
	 * available() is 0 or less, the stream is read in 4096-byte chunks until end of stream.
	 * Otherwise an array of that size is filled, with repeated reads if needed. On an IOException
	 * the trace is printed and result is returned as it stands. The stream is closed in every
	 * case.
	 */
	public static byte[] readResourceBytes(String path) {
		if(path != null && !path.equals("")) {
			InputStream resourceStream = null;
			byte[] result = null;

			try {
				if((resourceStream = (new ResourceUtil()).getClass().getResourceAsStream(path)) == null) {
					// not bundled in the jar, ask the resource loader
					return ResourceLoader.readFile(path);
				}

				int i;
				if((i = resourceStream.available()) <= 0) {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] chunk = new byte[4096];
					int bytesRead = 0;

					while((bytesRead = resourceStream.read(chunk)) != -1) {
						buffer.write(chunk, 0, bytesRead);
					}

					result = buffer.toByteArray();
				} else {
					result = new byte[i];
					// A stream may hand over fewer bytes per read than it reported.
					for(int read = 0, n; read < i && (n = resourceStream.read(result, read, i - read)) != -1; read += n);
				}
			} catch (IOException e) {
				IOException caught = e;
				e.printStackTrace();
			} finally {
				try {
					if(resourceStream != null) {
						resourceStream.close();
					}
				} catch (IOException e) {
					IOException caught = e;
					e.printStackTrace();
				}
			}

			return result;
		} else {
			return null;
		}
	}

	/**
	 * Joins the items with commas and no escaping. A null array gives "", and a null element is
	 * appended as "null".
	 */
	public static String joinStrings(String[] strings) {
		StringBuffer result = new StringBuffer("");

		for(int i = 0; strings != null && i < strings.length; ++i) {
			if(i > 0) {
				result.append(",");
			}

			result.append(strings[i]);
		}

		return result.toString();
	}

	/**
	 * A count of 0 or less gives "".
	 */
	private static String repeatString(String str, int count) {
		StringBuffer re = new StringBuffer("");
		for(int i = 0; i < count; ++i) {
			re.append(str);
		}

		return re.toString();
	}

	/**
	 * Checks ResourceLoader first, then tries to open the resource from the jar and closes it at
	 * once. Any exception while opening counts as absent.
	 */
	public static boolean resourceExists(String path) {
		if(ResourceLoader.exists(path)) {
			return true;
		} else {
			InputStream resourceStream = null;

			try {
				if((resourceStream = (new ResourceUtil()).getClass().getResourceAsStream(path)) != null) {
					return true;
				}
			} catch (Exception e) {
				return false;
			} finally {
				try {
					if(resourceStream != null) {
						resourceStream.close();
					}
				} catch (IOException e) {
					IOException caught = e;
					e.printStackTrace();
				}
			}

			return false;
		}
	}

	/**
	 * Passes −1 as the width, so style 2 uses its default width of 22.
	 */
	public static void drawSlider(Graphics g, int x, int y, int totalHeight, int sliderColor, int lineColor, int sliderLenPro, int scrollPro, int style) {
		drawSliderStyled(g, x, y, -1, totalHeight, sliderColor, lineColor, sliderLenPro, scrollPro, style);
	}

	/**
	 * sliderLenPro is the thumb length as a percent of the track, and must be 1 to 100 or nothing
	 * is drawn. scrollPro is the thumb position as a percent of the free space. Only styles 1 and
	 * 2 draw anything.
	 */
	public static void drawSliderStyled(Graphics g, int x, int y, int sliderWidth, int sliderHeight, int sliderColor, int lineColor, int sliderLenPro, int scrollPro, int style) {
		if(sliderLenPro > 0 && sliderLenPro <= 100) {
			if(style == 1) {
				g.setColor(sliderColor);
				g.fillRect(x, y, 5, sliderHeight);
				g.setColor(lineColor);
				// small arrow marks at both ends of the track
				g.drawLine(x + 1, y + 2, x + 3, y + 2);
				g.drawLine(x + 2, y + 1, x + 2, y + 1);
				g.drawLine(x + 1, y + sliderHeight - 3, x + 3, y + sliderHeight - 3);
				g.drawLine(x + 2, y + sliderHeight - 2, x + 2, y + sliderHeight - 2);
				// Style 1 example: height 108, sliderLenPro 25 and scrollPro 50 give a 100 px
				// track and a 25 px thumb. The free space is 75, so the offset is 37 and the thumb
				// spans y+41 to y+65. The thumb is at least 1 px long.
				short trackLength = (short)(sliderHeight - 8);
				short thumbLength;
				if((thumbLength = (short)(trackLength * sliderLenPro / 100)) == 0) {
					thumbLength = 1;
				}

				short freeLength = (short)(trackLength - thumbLength);
				g.fillRect(x + 1, y + 4 + (short)(freeLength * scrollPro / 100), 3, thumbLength);
			} else if(style == 2) {
				// A width above 127 wraps when cast to byte.
				byte sw = 22;
				if(sliderWidth > 0) {
					sw = (byte)sliderWidth;
				}

				g.setColor(3355441);
				g.fillRect(x, y, sw, sliderHeight);
				// Inner side lines in the second color cover only the middle part, from a third of
				// the height down to two thirds.
				short sliderH = (short)(sliderHeight / 3);

				for(int i = 0; i < 3; ++i) {
					g.setColor(16777207);
					g.drawLine(x + i, y, x + i, y + sliderHeight - 1);
					g.drawLine(x + sw - 1 - i, y, x + sw - 1 - i, y + sliderHeight - 1);
					g.drawLine(x, y + i, x + sw - 1, y + i);
					g.drawLine(x, y + sliderHeight - 1 - i, x + sw - 1, y + sliderHeight - 1 - i);
					g.setColor(11119017);
					g.drawLine(x + i, y + sliderH, x + i, y + sliderHeight - sliderH);
					g.drawLine(x + sw - 1 - i, y + sliderH, x + sw - 1 - i, y + sliderHeight - sliderH);
				}

				short trackLength = (short)(sliderHeight - 6);
				short thumbLength;
				// The thumb is at least 20 px long. Example: height 106 gives a 100 px track,
				// sliderLenPro 10 gives 10 px, raised to 20, so with scrollPro 100 the offset is
				// 80.
				if((thumbLength = (short)(trackLength * sliderLenPro / 100)) < 20) {
					thumbLength = 20;
				}

				short freeLength = (short)(trackLength - thumbLength);
				short thumbOffset = (short)(freeLength * scrollPro / 100);
				int innerWidth = sw - 6;
				int left = x;
				int top = y + 3;
				g.setColor(11119017);
				g.fillRect(left + 3, top + thumbOffset, innerWidth, thumbLength);
				g.setColor(16777207);
				g.fillRect(left + 3 + 1, top + thumbOffset + 2, innerWidth - 2, thumbLength - 4);
				// grip lines near both ends of the thumb
				g.setColor(11119017);
				g.fillRect(left + 3 + 1 + 2, top + thumbOffset + 2, innerWidth - 2 - 4, 1);
				g.fillRect(left + 3 + 1 + 2, top + thumbOffset + 2 + 2, innerWidth - 2 - 4, 2);
				g.fillRect(left + 3 + 1 + 2, top + thumbOffset + 2 + 2 + 3, innerWidth - 2 - 4, 2);
				g.fillRect(left + 3 + 1 + 2, top + thumbOffset + thumbLength - 2 - 1, innerWidth - 2 - 4, 1);
				g.fillRect(left + 3 + 1 + 2, top + thumbOffset + thumbLength - 2 - 1 - 3, innerWidth - 2 - 4, 2);
				g.fillRect(left + 3 + 1 + 2, top + thumbOffset + thumbLength - 2 - 1 - 3 - 3, innerWidth - 2 - 4, 2);
			}

		}
	}

	/**
	 * Wraps by width only, with no forced breaks, and keeps the current Graphics color.
	 */
	public static void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int height, int speed, int waitTime) {
		drawWrappedTextDefault(graphics, text, (String)null, x, y, width, height, speed, waitTime);
	}

	/**
	 * Passes −1 as the color, so the current Graphics color is kept.
	 */
	private static void drawWrappedTextDefault(Graphics g, String text, String delim, int x, int y, int width, int height, int speed, int waitTime) {
		drawWrappedTextScroll(g, text, delim, -1, x, y, width, height, speed, waitTime);
	}

	/**
	 * Clips to the box and restores the caller's clip at the end; without the restore later
	 * drawing would stay clipped. Text is wrapped again on every call. The scroll state is static,
	 * so call resetScroll when the text changes.
	 */
	public static void drawWrappedTextScroll(Graphics g, String text, String delim, int color, int x, int y, int width, int height, int speed, int waitTime) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, width, height);
		if(color >= 0) {
			g.setColor(color);
		}
		
		// Example: with a height of 20 and a font height of 12 this is 1, so the text is drawn as
		// a single line that scrolls sideways.
		short visibleLines = (short)(height / fontHeight);
		
		if(visibleLines > 1) {
			String[] lines = null;
			if(delim == null) {
				lines = wrapByWidth(text, width);
			} else {
				lines = wrapSectionsByWidth(text, delim, width);
			}
			// Wrapping gives null for empty text or a width of 0 or less: nothing to draw.
			if(lines == null) {
				lines = new String[0];
			}

			for(int i = 0; i < lines.length; ++i) {
				// Lines are drawn at the scrolled offset; the clip hides any that fall outside the
				// box.
				g.drawString(lines[i], x, y + scrollY + i * fontHeight, Graphics.LEFT | Graphics.TOP);
			}

			// Each call is one frame. Overflowing text waits waitTime frames, then moves up speed
			// px per frame until its end reaches the bottom. It then waits again and snaps back to
			// 0. Example: 5 lines at 12 px in a 40 px box with speed 2 stops at scrollY −20 after
			// 10 moves.
			if(scrollY + fontHeight * lines.length > height) {
				if(scrollPause < waitTime) {
					++scrollPause;
				} else {
					scrollY -= speed;
					if(scrollY + fontHeight * lines.length <= height) {
						scrollPause = 0;
					}
				}
			} else if(scrollPause < waitTime) {
				++scrollPause;
			} else if(scrollY < 0) {
				scrollY = 0;
				scrollPause = 0;
			}
		} else {
			// Single-line mode draws the text unwrapped and scrolls it sideways with the same
			// wait, move and snap cycle on scrollX.
			g.drawString(text, x + scrollX, y, Graphics.LEFT | Graphics.TOP);
			if(scrollX + defaultFont.stringWidth(text) > width) {
				if(scrollPause < waitTime) {
					++scrollPause;
				} else {
					scrollX -= speed;
					if(scrollX + defaultFont.stringWidth(text) <= width) {
						scrollPause = 0;
					}
				}
			} else if(scrollPause < waitTime) {
				++scrollPause;
			} else if(scrollX < 0) {
				scrollX = 0;
				scrollPause = 0;
			}
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws one line per table row, with flags[i] as its color. A row whose id is −1 is skipped
	 * but still takes its slot, leaving a gap. Clip handling and the scroll cycle match
	 * drawWrappedTextScroll.
	 */
	public static void drawStyledLines(Graphics g, DataTable table, int x, int y, int width, int height, int lineHeightOverride, int scrollSpeed, int pauseFrames) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, width, height);
		// Lines may be spaced by the override, and the scroll limit below uses the same spacing.
		byte effectiveLineHeight = (byte)fontHeight;
		if(lineHeightOverride > 0) {
			// An override above 127 wraps when cast to byte.
			effectiveLineHeight = (byte)lineHeightOverride;
		}

		short totalLines = (short)table.size();

		for(int i = 0; i < totalLines; ++i) {
			if(table.ids[i] != -1) {
				g.setColor(table.flags[i]);
				g.drawString(table.texts[i], x, y + scrollY + i * effectiveLineHeight, Graphics.LEFT | Graphics.TOP);
			}
		}

		if(scrollY + effectiveLineHeight * totalLines > height) {
			if(scrollPause < pauseFrames) {
				++scrollPause;
			} else {
				scrollY -= scrollSpeed;
				if(scrollY + effectiveLineHeight * totalLines <= height) {
					scrollPause = 0;
				}
			}
		} else if(scrollPause < pauseFrames) {
			++scrollPause;
		} else if(scrollY < 0) {
			scrollY = 0;
			scrollPause = 0;
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Clears the shared scroll state; call it whenever a scrolling area gets new content or a
	 * different area starts scrolling.
	 */
	public static void resetScroll() {
		scrollX = 0;
		scrollY = 0;
		scrollPause = 0;
	}
}
