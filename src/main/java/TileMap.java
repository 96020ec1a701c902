/*
 * Loads a tiled map from a binary resource, draws its layers through a movable viewport and tests
 * rectangles against the map's collision boxes. The load path reads the bytes, parses them into
 * parallel tile, cell and rectangle arrays, and then loads the tile sheet images from the map's
 * directory. Drawing translates the Graphics so that the map's pixel coordinates line up with the
 * viewport, and each cell is drawn from its tile's source region or from a pre-cut tile image.
 * layerCount divides the layers between draw and drawFromLayer. reset clears the parsed state so
 * that another map can be loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	public TileMap() {
	}

	/**
	 * Values are narrowed to short. drawLayer culls cells against this rectangle, and draw uses
	 * its origin to place the cached map image.
	 */
	public final void setViewport(int x, int y, int width, int height) {
		viewX = (short) x;
		viewY = (short) y;
		viewWidth = (short) width;
		viewHeight = (short) height;
	}

	/**
	 * Renders layers into one offscreen image the size of the map. The viewport is set to the
	 * whole map first, so the cull in drawLayer keeps every cell, and it stays there afterwards.
	 */
	private void buildMapImage() {
		mapImage = Image.createImage(mapWidth, mapHeight);
		Graphics g = mapImage.getGraphics();

		setViewport(0, 0, mapWidth, mapHeight);
		// A negative layerCount means every parsed layer is drawn. Otherwise only layers below
		// layerCount are drawn here.
		if (layerCount >= 0) {
			for (int i = 0; i < layerCount; ++i) {
				drawLayer(g, i, 0, 0);
			}
		} else {
			for (int i = 0; cellX != null && i < cellX.length; ++i) {
				drawLayer(g, i, 0, 0);
			}
		}
		imageCached = true;
	}

	/**
	 * layerCount becomes -1 so that draw covers all layers until a new map sets it. imageCached is
	 * left as it was.
	 */
	public final void reset() {
		mapWidth = 0;
		mapHeight = 0;
		tileWidth = 0;
		tileHeight = 0;
		imageNames = null;
		images = null;
		imageIndex = null;
		srcX = null;
		srcY = null;
		srcWidth = null;
		srcHeight = null;
		transforms = null;
		tileImages = null;
		cellX = (byte[][]) null;
		cellY = (byte[][]) null;
		cellTile = (short[][]) null;
		layerCount = -1;
		rectX = null;
		rectY = null;
		rectWidth = null;
		rectHeight = null;
		rectFlags = null;
		mapImage = null;
	}

	/**
	 * When GameConfig.cacheMap is set, the bytes come through the shared cache group; otherwise
	 * they are read straight from the resource. With no dir, image names resolve against the map
	 * file's own directory.
	 */
	private void loadFromPath(String path, String dir) {
		byte data[] = null;

		if (GameConfig.cacheMap) {
			data = ResourceCache.getData(path, GameConfig.cacheMapGroup);
		} else {
			data = ResourceUtil.readResourceBytes(path);
		}
		if (dir == null) {
			// directory part of the path, up to and including the last '/'
			basePath = path.substring(0, path.lastIndexOf(47) + 1);
		} else {
			basePath = dir;
		}
		// The slashes are only added after a successful parse. For example, "maps" becomes
		// "/maps/", and "/maps/town.map" first yields "/maps/", which is left as it is.
		if (parseMap(data)) {
			if (!basePath.startsWith("/")) {
				basePath = (new StringBuffer()).append("/").append(basePath)
						.toString();
			}
			if (!basePath.endsWith("/")) {
				basePath = (new StringBuffer()).append(basePath).append("/")
						.toString();
			}
			loadImages();
		}
	}

	public final void load(String path) {
		loadFromPath(path, null);
	}

	/**
	 * Requests garbage collection and pauses 50 ms before loading one image per name, joined to
	 * basePath.
	 */
	private void loadImages() {
		images = new Image[imageNames.length];
		System.gc();
		try {
			Thread.sleep(50L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < imageNames.length; ++i) {
			images[i] = ResourceCache.getImage((new StringBuffer())
					.append(basePath).append(imageNames[i]).toString());
		}
		// Each tile is pre-cut into its own image with its transform applied, and then the sheets
		// are dropped, so drawLayer must use tileImages in this mode. Tiles whose sheet came back
		// null stay null.
		if (GameConfig.cutMapImg) {
			tileImages = new Image[srcX.length];
			for (int j = 0; j < srcX.length; ++j) {
				if (images[imageIndex[j]] != null) {
					tileImages[j] = Image.createImage(images[imageIndex[j]],
							srcX[j], srcY[j], srcWidth[j], srcHeight[j],
							transforms[j]);
				}
			}

			images = null;
		}
	}

	/**
	 * The stream holds the "map" tag, a version byte, the map size as shorts, the tile size as
	 * bytes, and then the image names, tile definitions, layers of cells, the count of layers
	 * drawn by draw, and the collision rectangles. It returns false on null data, a bad tag, a
	 * version mismatch or an IOException.
	 */
	private boolean parseMap(byte data[]) {
		if (data == null) {
			return false;
		}
		ByteArrayInputStream byteStream = new ByteArrayInputStream(
				data);
		DataInputStream in = new DataInputStream(
				byteStream);

		try {
			byte header[] = new byte[3];

			in.read(header);
			if (!"map".equals((new String(header)))) {
				return false;
			}
			byte version;

			// Only data whose version equals formatVersion (1) is accepted.
			if ((version = in.readByte()) != formatVersion) {
				return false;
			} else {
				mapWidth = in.readShort();
				mapHeight = in.readShort();
				tileWidth = in.readByte();
				tileHeight = in.readByte();
				System.out.println((new StringBuffer())
						.append("mapWidth=")
						.append(mapWidth)
						.append(" mapHeight=")
						.append(mapHeight)
						.toString());
				short imageCount;
				// The image count is read unsigned, so it ranges from 0 to 255.
				if ((imageCount = (short) (in.readByte() & 0xff)) > 0) {
					imageNames = new String[imageCount];
					for (int i = 0; i < imageCount; ++i) {
						imageNames[i] = in.readUTF();
					}

				}
				short tileCount;
				if ((tileCount = in.readShort()) > 0) {
					imageIndex = new byte[tileCount];
					srcX = new short[tileCount];
					srcY = new short[tileCount];
					srcWidth = new short[tileCount];
					srcHeight = new short[tileCount];
					transforms = new byte[tileCount];
					// per field: 1 means stored as short, otherwise as unsigned byte
					byte wideFlags[] = new byte[4];

					// The four flags govern srcX, srcY, srcWidth and srcHeight, in that order.
					in.read(wideFlags);
					for (int j = 0; j < tileCount;) {
						imageIndex[j] = in.readByte();
						if (wideFlags[0] == 1) {
							srcX[j] = in.readShort();
						} else {
							srcX[j] = (short) (in.readByte() & 0xff);
						}
						if (wideFlags[1] == 1) {
							srcY[j] = in.readShort();
						} else {
							srcY[j] = (short) (in.readByte() & 0xff);
						}
						if (wideFlags[2] == 1) {
							srcWidth[j] = in.readShort();
						} else {
							srcWidth[j] = (short) (in.readByte() & 0xff);
						}
						if (wideFlags[3] == 1) {
							srcHeight[j] = in.readShort();
						} else {
							srcHeight[j] = (short) (in.readByte() & 0xff);
						}
						transforms[j] = in.readByte();

						++j;
					}
				}
				byte layers;
				// A zero or negative layer count leaves the cell arrays null, so there is nothing
				// to draw.
				if ((layers = in.readByte()) > 0) {
					cellX = new byte[layers][];
					cellY = new byte[layers][];
					cellTile = new short[layers][];
					for (int k = 0; k < layers; ++k) {
						short cellCount;

						if ((cellCount = in.readShort()) > 0) {
							cellX[k] = new byte[cellCount];
							cellY[k] = new byte[cellCount];
							cellTile[k] = new short[cellCount];
							for (int cell = 0; cell < cellCount; ++cell) {
								cellX[k][cell] = in.readByte();
								cellY[k][cell] = in.readByte();
								// The width of a tile index follows the tile count. With 300 tiles
								// each index takes a short; with 200 tiles it takes one unsigned
								// byte.
								if (tileCount > 255) {
									cellTile[k][cell] = in
											.readShort();
								} else {
									cellTile[k][cell] = (short) (in
											.readByte() & 0xff);
								}
							}

						}
					}

				}
				// This is the number of leading layers that draw renders. drawFromLayer renders
				// the rest.
				layerCount = in.readByte();
				short rectCount;
				if ((rectCount = in.readShort()) > 0) {
					// In narrow mode rectX and rectY are read as signed bytes (-128..127), while
					// width and height are read unsigned (0..255).
					byte rectWideFlags[] = new byte[4];

					in.read(rectWideFlags);
					rectX = new short[rectCount];
					rectY = new short[rectCount];
					rectWidth = new short[rectCount];
					rectHeight = new short[rectCount];
					rectFlags = new byte[rectCount];
					for (int l = 0; l < rectCount;) {
						if (rectWideFlags[0] == 1) {
							rectX[l] = in.readShort();
						} else {
							rectX[l] = in.readByte();
						}
						if (rectWideFlags[1] == 1) {
							rectY[l] = in.readShort();
						} else {
							rectY[l] = in.readByte();
						}
						if (rectWideFlags[2] == 1) {
							rectWidth[l] = in.readShort();
						} else {
							rectWidth[l] = (short) (in
									.readByte() & 0xff);
						}
						if (rectWideFlags[3] == 1) {
							rectHeight[l] = in.readShort();
						} else {
							rectHeight[l] = (short) (in
									.readByte() & 0xff);
						}
						rectFlags[l] = in.readByte();

						++l;
					}
				}

				return true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The visible cell range comes from the viewport. For viewX=40, viewWidth=176 and
	 * tileWidth=16: firstCol=2, endX=216 and lastCol=14, a column is added for partial tiles.
	 * Tiles larger than one cell can overhang from outside that range, so those tiles are tested
	 * by pixel rectangle instead.
	 */
	private void drawLayer(Graphics g, int layer, int offsetX, int offsetY) {
		short startX;
		int endX = (startX = viewX) + viewWidth;
		short startY;
		int endY = (startY = viewY) + viewHeight;
		short firstCol = (short) (startX / tileWidth);
		short firstRow = (short) (startY / tileHeight);
		short lastCol = (short) (endX / tileWidth + 1);
		short lastRow = (short) (endY / tileHeight + 1);
		// After this shift, a cell at map pixel (startX, startY) lands at (offsetX, offsetY).
		g.translate(offsetX - startX, offsetY - startY);
		for (int cell = 0; cellX[layer] != null && cell < cellX[layer].length; ++cell) {
			// oversized tiles are tested against the view rectangle, others by cell range
			if (srcWidth[cellTile[layer][cell]] > tileWidth
					|| srcHeight[cellTile[layer][cell]] > tileHeight) {
				if (ResourceUtil.rectsIntersect(viewX, viewY, viewWidth,
						viewHeight, cellX[layer][cell] * tileWidth, cellY[layer][cell]
								* tileHeight, srcWidth[cellTile[layer][cell]],
						srcHeight[cellTile[layer][cell]])) {
					if (GameConfig.cutMapImg) {
						g.drawImage(tileImages[cellTile[layer][cell]], cellX[layer][cell]
								* tileWidth, cellY[layer][cell] * tileHeight, Graphics.LEFT | Graphics.TOP);
					} else {
						g.drawRegion(images[imageIndex[cellTile[layer][cell]]],
								srcX[cellTile[layer][cell]], srcY[cellTile[layer][cell]],
								srcWidth[cellTile[layer][cell]],
								srcHeight[cellTile[layer][cell]],
								transforms[cellTile[layer][cell]], cellX[layer][cell]
										* tileWidth, cellY[layer][cell] * tileHeight,
								Graphics.LEFT | Graphics.TOP);
					}
				}
			}
			else if (cellX[layer][cell] >= firstCol && cellX[layer][cell] <= lastCol
					&& cellY[layer][cell] >= firstRow && cellY[layer][cell] <= lastRow) {
				if (GameConfig.cutMapImg) {
					g.drawImage(tileImages[cellTile[layer][cell]], cellX[layer][cell]
							* tileWidth, cellY[layer][cell] * tileHeight, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawRegion(images[imageIndex[cellTile[layer][cell]]],
							srcX[cellTile[layer][cell]], srcY[cellTile[layer][cell]],
							srcWidth[cellTile[layer][cell]],
							srcHeight[cellTile[layer][cell]],
							transforms[cellTile[layer][cell]], cellX[layer][cell]
									* tileWidth, cellY[layer][cell] * tileHeight, Graphics.LEFT | Graphics.TOP);
				}
			}
		}

		// Undoes the translation, so the caller's Graphics origin is unchanged.
		g.translate(-(offsetX - startX), -(offsetY - startY));
	}

	/**
	 * The cached path builds the whole-map image once and then blits it shifted by the viewport
	 * origin. Otherwise it draws layers live under the same layerCount rule as buildMapImage.
	 */
	public final void draw(Graphics g, int offsetX, int offsetY) {
		if (imageCached) {
			if (mapImage == null) {
				buildMapImage();
			}
			g.translate(-viewX + offsetX, -viewY + offsetY);
			g.drawImage(mapImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.translate(viewX - offsetX, viewY - offsetY);
		} else if (layerCount >= 0) {
			for (int k = 0; k < layerCount; ++k) {
				drawLayer(g, k, offsetX, offsetY);
			}
		} else {
			for (int l = 0; cellX != null && l < cellX.length; ++l) {
				drawLayer(g, l, offsetX, offsetY);
			}
		}
	}

	/**
	 * Draws the layers from index layerCount to the end, which draw skips. When layerCount is
	 * negative it draws nothing, since draw has already covered every layer.
	 */
	public final void drawFromLayer(Graphics g, int offsetX, int offsetY) {
		if (layerCount >= 0) {
			for (int k = layerCount; cellX != null && k < cellX.length; ++k) {
				drawLayer(g, k, offsetX, offsetY);
			}
		}
	}

	/**
	 * rects packs rectangles as x, y, width, height in groups of four. A flag of zero or less
	 * matches every map rectangle; otherwise only rectangles whose rectFlags entry equals flag are
	 * tested. It returns true on the first overlap found.
	 */
	private boolean collidesWithRects(short rects[], int flag) {
		for (int j = 0; rects != null && j < rects.length; j += 4) {
			for (int k = 0; rectX != null && k < rectX.length; ++k) {
				if ((flag <= 0 || flag == rectFlags[k])
						&& ResourceUtil.rectsIntersect(rects[j],
								rects[j + 1], rects[j + 2], rects[j + 3],
								rectX[k], rectY[k], rectWidth[k], rectHeight[k])) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Matches against all map rectangles, whatever their flags.
	 */
	public final boolean collides(short rects[]) {
		return collidesWithRects(rects, 0);
	}

	/**
	 * Outlines each collision rectangle in red, in map coordinates under the caller's current
	 * translation.
	 */
	public final void drawCollisionRects(Graphics g) {
		g.setColor(0xff0000);
		for (int i = 0; rectX != null && i < rectX.length; ++i) {
			g.drawRect(rectX[i], rectY[i], rectWidth[i], rectHeight[i]);
		}

	}

	/**
	 * The visible area, in map pixels.
	 */
	private short viewX;
	private short viewY;
	private short viewWidth;
	private short viewHeight;
	public short mapWidth;
	public short mapHeight;
	/**
	 * Cell size in pixels. The signed bytes give 1..127 in practice, and drawLayer divides by
	 * these values.
	 */
	private byte tileWidth;
	private byte tileHeight;
	private String imageNames[];
	private Image images[];
	/**
	 * These tile arrays run parallel and are indexed by tile id, the value stored in cellTile.
	 */
	private byte imageIndex[];
	private short srcX[];
	private short srcY[];
	private short srcWidth[];
	private short srcHeight[];
	private byte transforms[];
	private Image tileImages[];
	/**
	 * These arrays are indexed [layer][cell]. Positions are in cell units, held as signed bytes
	 * (-128..127), and are multiplied by the tile size to get pixels.
	 */
	private byte cellX[][];
	private byte cellY[][];
	private short cellTile[][];
	private byte layerCount;
	/**
	 * Collision rectangles in map pixels, held in parallel arrays, with rectFlags used as the
	 * filter in collidesWithRects.
	 */
	private short rectX[];
	private short rectY[];
	private short rectWidth[];
	private short rectHeight[];
	private byte rectFlags[];
	private String basePath;
	private byte formatVersion = 1;
	private Image mapImage;
	/**
	 * When true, draw renders through the single cached mapImage instead of drawing per cell.
	 */
	private boolean imageCached;
}
