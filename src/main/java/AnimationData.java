/*
 * Loads a binary animation file and draws its frames from pieces of images. `load` reads the bytes
 * and `parse` fills five tables in file order: image names, image entries (source rectangles with
 * a transform), parts (lists of offset image entries), rectangle sets with type codes, and frames
 * (lists of indexes). One of the `buildImages` variants must run after loading and before `draw`.
 * With `GameConfig.cutSpLibImg` set, each entry is cropped into `transformedImages` once;
 * otherwise `draw` crops from `images` on every call. The rectangle queries use only the parsed
 * tables.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * <font color="#00AA00">av</font> 文件对象，负责解析。
 */
public final class AnimationData {
	
	/** 图.像名称 */
	private String[] imageNames;
	/** 图.像对象(当sp库图片未解析时有效) */
	private Image[] images;
	/** 图.像索引 */
	private short[] imageIndex;
	/**
	 * Per image entry, the rectangle cut from images[imageIndex[i]]; these four arrays, imageIndex
	 * and flips share one index, and the values in partImage point into it.
	 */
	private short[] srcX, srcY, srcWidth, srcHeight;
	/**
	 * Transform code passed to createImage or drawRegion; XOR with Sprite.TRANS_MIRROR gives the
	 * mirrored form of the same entry.
	 */
	private byte[]  flips;
	/** 图片解析 */
	private Image[] transformedImages;
	// 保存模块图形由图片重构信息:
	private short[][]   partX, partY;
	/**
	 * partImage[i][j] is an image entry index, drawn at offset partX[i][j], partY[i][j] from the
	 * draw origin.
	 */
	private short[][]   partImage;
	// 保存记录:
	public  short[][]   frameX, frameY, frameWidth, frameHeight;
	/**
	 * Type code of each rectangle, compared with the area argument of the rectangle queries, where
	 * area 0 matches every type.
	 */
	public  byte [][]   frameTypes;
	/**
	 * framePartIndex[frame][k] is one index used both as the part row in draw and as the rectangle
	 * row in getFrameRectsMirrored.
	 */
	private short[][] framePartIndex;
	// 动画文件相关资料:
	private byte    version = 1;
	/**
	 * Directory prefix for imageNames, normalized by load to start and end with '/'.
	 */
	private String  basePath;
	public  String  path;
	/**
	 * Set true only by the buildImages variants, and only when cutSpLibImg is on; each variant
	 * first resets it to false.
	 */
	public  boolean loaded;
	// av的整体范围.
	private short[] bounds;
    /**
     * 获取av的整体范围.  
     * @return short[]  */
	public final short[] computeBounds() {
		// The result is cached; parse resets bounds to null, so a reload recomputes it.
		if (bounds == null) {
			// Starting every extreme at 0 keeps the origin inside the box. Example: parts at x -5
			// width 10 and x 20 width 8 give minX -5 and maxX 28, so the width is 33.
			short minX = 0, minY = 0;
			short maxX = 0, maxY = 0;
			for (int i = 0; partX != null && i < partX.length; i++) {
				for (int j = 0; partX[i] != null && j < partX[i].length; j++) {
					if (minX > partX[i][j]) minX = partX[i][j];
					// The right edge is the part offset plus the width of the image entry that the
					// part references.
					if (maxX < partX[i][j] + srcWidth [partImage[i][j]]) maxX = (short) (partX[i][j] + srcWidth [partImage[i][j]]);
				}
				for (int j = 0; partY[i] != null && j < partY[i].length; j++) {
					if (minY > partY[i][j]) minY = partY[i][j];
					if (maxY < partY[i][j] + srcHeight[partImage[i][j]]) maxY = (short) (partY[i][j] + srcHeight[partImage[i][j]]);
				}
			}
			// Layout is {x, y, width, height}, with each value cast to short.
			bounds = new short[]{ minX, minY, (short) (maxX-minX), (short) (maxY-minY) };
		}
		return bounds;
	}
    /**
     * 载入av文件.  
     * @param path String  */
	public final boolean load(String path, String basePath) {
		byte[] data;
		// The config flag chooses the byte source: the resource cache (group cacheAvGroup) or a
		// direct resource read.
		if (GameConfig.cacheAv) {
			data = ResourceCache.getData(path, GameConfig.cacheAvGroup);
		} else {
			data = ResourceUtil.readResourceBytes(path);
		}
		// When no bytes are found, it returns false and leaves every field unchanged.
		if (data != null) {
			this.path = path;
			if (basePath == null) {
				// The default base is the directory of path including its slash, e.g.
				// "/anim/hero.av" gives "/anim/".
				this.basePath = path.substring(0, path.lastIndexOf('/')+1);
			} else {
				this.basePath = basePath;
			}
			if (!this.basePath.startsWith("/")) this.basePath = "/"+this.basePath;
			if (!this.basePath.endsWith("/")) this.basePath = this.basePath+"/";
			return parse(data);
		} else {
			return false;
		}
	}
	
	/**
	 * Derives basePath from the directory of path.
	 */
	public final boolean loadFile(String path) {
		return load(path, null);
	}
	/**
	 * Rebuilds the images with no mirroring and group depth 0.
	 */
	public final void reloadImages(){
		buildImages(false, 0);
	}
    /**
     * 载入sp库图片.  
     * @param reverse boolean  */
	public final void buildImages(boolean reverse, int groupDepth) {
		// Cleared before the null check, so a file without image names leaves draw nothing to
		// draw.
		transformedImages = null;
		loaded = false;
		if (imageNames == null) return;
		// One image per name, fetched from the cache at basePath plus the name.
		images = new Image[imageNames.length];
		for (int i=0; i<imageNames.length; i++) {
			images[i] = ResourceCache.getImage(basePath+imageNames[i], groupDepth);
		}
		// In cut mode, each entry is cropped and transformed once here, and the full images are
		// then dropped; otherwise draw crops with drawRegion on each call.
		if (GameConfig.cutSpLibImg) {
			loaded = true;
			transformedImages = new Image[srcX.length];
			for (int i=0; i<srcX.length; i++) {
				if(images[imageIndex[i]] == null)continue;
				if (reverse) {
					if(images[imageIndex[i]] == null)continue;
					// reverse XORs the mirror bit, so the stored piece is already mirrored.
					transformedImages[i] = Image.createImage(images[imageIndex[i]], srcX[i], srcY[i], srcWidth[i], srcHeight[i], flips[i]^Sprite.TRANS_MIRROR);
				} else {
					if(images[imageIndex[i]] == null)continue;
					transformedImages[i] = Image.createImage(images[imageIndex[i]], srcX[i], srcY[i], srcWidth[i], srcHeight[i], flips[i]);
				}
			}
			// In cut mode, draw reads only transformedImages, so the full images are no longer
			// needed.
			images = null;
		}
	}
	/**
	 * @param oldNames 图片名称 
	 * @param newNames 新的图片路径
	 */
	public final void buildImagesNamed(String[] oldNames, String[] newNames, boolean reverse, int groupDepth) {
		transformedImages = null;
		loaded = false;
		if (imageNames == null) return;
		images = new Image[imageNames.length];
		for (int i=0; i<imageNames.length; i++) {
			String filename = imageNames[i];
			// With oldNames given, names are replaced by matching them; with oldNames null,
			// newNames replaces names by position.
			if(oldNames != null){
				for (int j = 0; oldNames != null && j < oldNames.length; j++) {
					// The first match wins, and newNames[j] is read at the matching position.
					if(oldNames[j].equals(imageNames[i])){
						filename = newNames[j];
						break;
					}
				}
			}else{
				// Positions past the end of newNames, or holding null, keep their own file name.
				if(newNames != null && i < newNames.length && newNames[i] != null){
					filename = newNames[i];
				}
			}
			images[i] = ResourceCache.getImage(basePath+filename, groupDepth);
		}
		if (GameConfig.cutSpLibImg) {
			loaded = true;
			transformedImages = new Image[srcX.length];
			for (int i=0; i<srcX.length; i++) {
				if (reverse) {
					if(images[imageIndex[i]] == null)continue;
					transformedImages[i] = Image.createImage(images[imageIndex[i]], srcX[i], srcY[i], srcWidth[i], srcHeight[i], flips[i]^Sprite.TRANS_MIRROR);
				} else {
					if(images[imageIndex[i]] == null)continue;
					transformedImages[i] = Image.createImage(images[imageIndex[i]], srcX[i], srcY[i], srcWidth[i], srcHeight[i], flips[i]);
				}
			}
			images = null;
		}
	}
	/**
     * 替换av相关色值图片.  
     * @param clRGB int  */
	public final void buildImagesPacked(int clRGB, boolean reverse, int groupDepth) {
		// Each image is read as raw bytes, passed with clRGB to PngColorizer.scalePalette, and the
		// returned bytes are decoded.
		transformedImages = null;
		loaded = false;
		if (imageNames == null) return;
		images = new Image[imageNames.length];
		for (int i=0; i<imageNames.length; i++) {
			String picFileName = imageNames[i];
			System.out.println("picFileName=" + (basePath+picFileName));
			byte[] picFileBytes = ResourceCache.getData(basePath+picFileName, groupDepth);
			byte[] pngData = PngColorizer.scalePalette(picFileBytes, clRGB);
			// A null result leaves that image slot null, and the cut loop below skips every entry
			// that refers to it.
			if(pngData == null){
				continue;
			}
			images[i] = Image.createImage(pngData, 0, pngData.length);
		}
		if (GameConfig.cutSpLibImg) {
			loaded = true;
			transformedImages = new Image[srcX.length];
			for (int i=0; i<srcX.length; i++) {
				if(images[imageIndex[i]] == null)continue;
				if (reverse) {
					transformedImages[i] = Image.createImage(images[imageIndex[i]], srcX[i], srcY[i], srcWidth[i], srcHeight[i], flips[i]^Sprite.TRANS_MIRROR);
				} else {
					transformedImages[i] = Image.createImage(images[imageIndex[i]], srcX[i], srcY[i], srcWidth[i], srcHeight[i], flips[i]);
				}
			}
			images = null;
		}
	}
	private boolean parse(byte[] data) {
		// Clears the cached bounds so computeBounds recomputes them for the new data.
		bounds = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try {
			byte[] six = new byte[2];
			// The data must begin with the two bytes "av" and a version byte equal to
			// this.version; otherwise parse returns false before assigning anything.
			dis.read(six);
			if (!"av".equals(new String(six))) return false;
			byte version = dis.readByte();
			if (version!=this.version) return false;
			short num;
			// 读取图片库:
			if ((num = dis.readShort())>0) {
				imageNames = new String[num];
				for (int i=0; i<num; i++) imageNames[i] = dis.readUTF();
			}
			// More than 255 names makes each imageIndex a 2-byte short; otherwise it is an
			// unsigned byte in the range 0 to 255.
			short nameCount = num;
			// 读取图像:
			if ((num = dis.readShort())>0) {
				imageIndex = new short[num];
				srcX       = new short[num];
				srcY       = new short[num];
				srcWidth   = new short[num];
				srcHeight  = new short[num];
				flips      = new byte[num];
				// One flag per field (x, y, width, height): 1 means the field is stored as a
				// short, any other value means an unsigned byte.
				byte[] byteBox = new byte[4];
				dis.read(byteBox);
				for (int i=0; i<num; i++) {
					if (nameCount>255) {
						imageIndex[i] = dis.readShort();
					} else {
						imageIndex[i] = (short) (dis.readByte() & 0xFF);
					}
					if (byteBox[0]==1) {
						srcX[i] = dis.readShort();
					} else {
						srcX[i] = (short) (dis.readByte() & 0xFF);
					}
					if (byteBox[1]==1) {
						srcY[i] = dis.readShort();
					} else {
						srcY[i] = (short) (dis.readByte() & 0xFF);
					}
					if (byteBox[2]==1) {
						srcWidth[i] = dis.readShort();
					} else {
						srcWidth[i] = (short) (dis.readByte() & 0xFF);
					}
					if (byteBox[3]==1) {
						srcHeight[i] = dis.readShort();
					} else {
						srcHeight[i] = (short) (dis.readByte() & 0xFF);
					}
					// The transform is always a single byte.
					flips[i] = dis.readByte();
				}
			}
			// 读取图像截止.
			// 读取部件:
			if ((num = dis.readShort())>0) {
				// Flags for partX, partY and partImage. Offsets fall back to signed bytes (-128 to
				// 127) so they can be negative, while the image index falls back to an unsigned
				// byte.
				byte[] byteBox = new byte[3];
				dis.read(byteBox);
				partX     = new short[num][];
				partY     = new short[num][];
				partImage = new short[num][];
				for (int i=0; i<num; i++) {
					short count;
					// A count of 0 or less leaves this row null, and each reader of the row checks
					// for null.
					if ((count = dis.readShort())>0) {
						partX    [i] = new short[count];
						partY    [i] = new short[count];
						partImage[i] = new short[count];
						for (int j=0; j<count; j++) {
							if (byteBox[0]==1) {
								partX[i][j] = dis.readShort();
							} else {
								partX[i][j] = dis.readByte();
							}
							if (byteBox[1]==1) {
								partY[i][j] = dis.readShort();
							} else {
								partY[i][j] = dis.readByte();
							}
							if (byteBox[2]==1) {
								partImage[i][j] = dis.readShort();
							} else {
								partImage[i][j] = (short) (dis.readByte() & 0xFF);
							}
						}
					}
				}
			}
			// 读取部件截止.
			// 读取帧:
			if ((num = dis.readShort())>0) {
				// Rectangle sets: x and y fall back to signed bytes, width and height to unsigned
				// bytes, each chosen by the four flags read below.
				frameX      = new short[num][];
				frameY      = new short[num][];
				frameWidth  = new short[num][];
				frameHeight = new short[num][];
				frameTypes  = new byte[num][];
				byte[] byteBox = new byte[4];
				dis.read(byteBox);
				for (int i=0; i<frameX.length; i++) {
					short count;
					if ((count = dis.readShort())>0) {
						frameX[i]      = new short[count];
						frameY[i]      = new short[count];
						frameWidth[i]  = new short[count];
						frameHeight[i] = new short[count];
						frameTypes[i]  = new byte [count];
						for (int j=0; j<count; j++) {
							if (byteBox[0]==1) {
								frameX[i][j] = dis.readShort();
							} else {
								frameX[i][j] = dis.readByte();
							}
							if (byteBox[1]==1) {
								frameY[i][j] = dis.readShort();
							} else {
								frameY[i][j] = dis.readByte();
							}
							if (byteBox[2]==1) {
								frameWidth[i][j] = dis.readShort();
							} else {
								frameWidth[i][j] = (short) (dis.readByte() & 0xFF);
							}
							if (byteBox[3]==1) {
								frameHeight[i][j] = dis.readShort();
							} else {
								frameHeight[i][j] = (short) (dis.readByte() & 0xFF);
							}
							frameTypes[i][j] = dis.readByte();
						}
					}
				}
			}
			// 读取帧截止.
			// 读取帧索引及次序:
			if ((num = dis.readShort())>0) {
				framePartIndex = new short[num][];
				// A single flag covers the whole index table: 1 means shorts, otherwise unsigned
				// bytes.
				byte idxFlag = dis.readByte();
				for (int i=0; i<framePartIndex.length; i++) {
					short sum;
					if ((sum = dis.readShort())>0) {
						framePartIndex[i] = new short[sum];
						for (int j=0; j<framePartIndex[i].length; j++) {
							if (idxFlag==1) {
								framePartIndex[i][j] = dis.readShort();
							} else {
								framePartIndex[i][j] = (short) (dis.readByte() & 0xFF);
							}
						}
					}
				}
			}
			// 读取索引及截止.
			return true;
		} catch (IOException ex) {
			// A truncated stream ends here with an EOFException, and parse returns false; arrays
			// from sections already read stay assigned.
			ex.printStackTrace();
		}
		return false;
	}
    /**
     * 绘制帧.  
     * @param g Graphics
     * @param frame int
     * @param index int
     * @param x int
     * @param y int
     * @param flip boolean  */
	public final void draw(Graphics g, int frame, int index, int x, int y, boolean flip) {
		// Missing data or a frame or index at or above the table size draws nothing.
		if (framePartIndex == null) return;
		if (partX          == null) return;
		if (frame >= framePartIndex.length) return;
		if (framePartIndex[frame] == null) return;
		if (index >= framePartIndex[frame].length) return;
		short ii;
		// Index shared by the part tables and the rectangle tables.
		short i = framePartIndex[frame][index];
		short tx;
		short ty;
		int iii = 0;
		int jjj = 0;
		int ttt = 0;
		// Any exception inside the loop ends drawing of the remaining parts without a report.
		try {
		for (int j=0; partX[i] != null && j<partX[i].length; j++) {
			if (flip) {
				// Flipping mirrors the offset around x, and the RIGHT anchor makes the piece
				// extend leftward. Example: x 100, offset 10, width 20 covers 110 to 130 normally
				// and 70 to 90 when flipped.
				tx = (short) (-partX[i][j]+x);
			} else {
				tx = (short) (partX[i][j]+x);
			}
			ty = (short) (partY[i][j]+y);
			ii = partImage[i][j];
			// The image store read here must match the mode buildImages ran in: transformedImages
			// when cutting, images otherwise.
			if (GameConfig.cutSpLibImg) {
				if(transformedImages != null){
					if (flip) {
						g.drawImage(transformedImages[ii], tx, ty, Graphics.RIGHT|Graphics.TOP);
					} else {
						g.drawImage(transformedImages[ii], tx, ty, Graphics.LEFT|Graphics.TOP);
					}
				}
			} else {
				if(images != null){
					if (flip) {
						// Crops from the full image on each call; the XOR adds the mirror to the
						// entry's own transform.
						g.drawRegion(images[imageIndex[ii]], srcX[ii], srcY[ii], srcWidth[ii], srcHeight[ii], flips[ii]^Sprite.TRANS_MIRROR, tx, ty, Graphics.RIGHT|Graphics.TOP);
					} else {
						g.drawRegion(images[imageIndex[ii]], srcX[ii], srcY[ii], srcWidth[ii], srcHeight[ii], flips[ii], tx, ty, Graphics.LEFT|Graphics.TOP);
					}
				}
			}
		}
		} catch (Exception e) {
		}
	}
    /**
     * 获取帧位置和宽高.  
     * @param frame int
     * @param index int
     * @param x int
     * @param y int
     * @return short[]  */
	public final short[] getFrameRects(int frame, int index, int x, int y, int area) {
		// Same query without mirroring.
		return getFrameRectsMirrored(frame, index, x, y, area, false);
	}
	/**
	 * 获取帧位置和宽高.
	 * 
	 * @param frame
	 * @param index
	 * @param x
	 * @param y
	 * @param area
	 * @param flip
	 * @return
	 */
	public final short[] getFrameRectsMirrored(int frame, int index, int x, int y, int area, boolean flip) {
		// Grows by four shorts {x, y, w, h} per matching rectangle; stays null if the data is
		// missing or nothing matches.
		short[] mark = null;
		if (framePartIndex == null) return mark;
		if (frame >= framePartIndex.length) return mark;
		if (framePartIndex[frame] == null) return mark;
		if (index >= framePartIndex[frame].length) return mark;
		short i = framePartIndex[frame][index];
		if (frameX==null || i>=frameX.length || frameX[i]==null) return mark;
		for (int j = 0; j < frameX[i].length; j++) {
			boolean flag = false;
			// area 0 selects every rectangle; otherwise only rectangles whose type equals area are
			// selected.
			if (area == 0) {
				flag = true;
			} else {
				if (area == frameTypes[i][j]) {
					flag = true;
				}
			}
			if (flag) {
				if (mark == null) {
					mark = new short[4];
				} else {
					// The array is reallocated and copied on each match, so n matches cost n
					// copies.
					short[] temp = new short[mark.length + 4];
					System.arraycopy(mark, 0, temp, 0, mark.length);
					mark = temp;
				}
				if (flip) {
					// The mirrored left edge is x minus (frameX + width). Example: x 100, frameX
					// 10, width 20 gives 110 unflipped and 70 flipped, both 20 wide.
					mark[mark.length - 4] = (short) (-(frameX[i][j] + frameWidth[i][j]) + x);
				} else {
					mark[mark.length - 4] = (short) (frameX[i][j] + x);
				}
				mark[mark.length - 3] = (short) (frameY[i][j] + y);
				mark[mark.length - 2] = frameWidth[i][j];
				mark[mark.length - 1] = frameHeight[i][j];
			}
		}
		return mark;
	}
    /**
     * 获取指定帧的所有区域.  
     * @param i int
     * @param x int
     * @param y int
     * @param area int
     * @return short[]  */
	public final short[] getPartRects(int i, int x, int y, int area, boolean flip) {
		// Same as getFrameRectsMirrored, but i indexes the rectangle sets directly instead of
		// going through framePartIndex.
		short[] mark = null; 
		if (frameX==null || i>=frameX.length || frameX[i]==null) return mark;
		for (int j=0; j<frameX[i].length; j++) {
			boolean flag = false;
			if (area==0) {
				flag = true;
			} else {
				if (area==frameTypes[i][j]) {
					flag = true;
				}
			}
			if (flag) {
				if (mark == null) {
					mark = new short[4];
				} else {
					short[] temp = new short[mark.length+4];
					System.arraycopy(mark, 0, temp, 0, mark.length);
					mark = temp;
				}
				if (flip) {
					mark[mark.length-4] = (short) (-(frameX[i][j]+frameWidth[i][j])+x);
				} else {
					mark[mark.length-4] = (short) (frameX[i][j]+x);
				}
				mark[mark.length-3] = (short) (frameY[i][j]+y);
				mark[mark.length-2] = frameWidth [i][j];
				mark[mark.length-1] = frameHeight[i][j];
			}
		}
		return mark;
	}
    /**
     * 返回帧的部件数量.  
     * @param index int
     * @return int  */
	public final int getPartCount(int index) {
		// Number of indexes in the frame, or 0 when the table, the frame or its row is missing.
		if (framePartIndex != null && index<framePartIndex.length) {
			if (framePartIndex[index] != null) {
				return framePartIndex[index].length;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}
    /**
     * 返回总帧数.  
     * @return int  */
	public final int getFrameCount() {
		if (framePartIndex != null) {
			return framePartIndex.length;
		} else {
			return 0;
		}
	}
}
