/*
 * Indexes a resource pack and rebuilds its files from numbered part files. open reads a header,
 * then one record per file giving its name, size, first part number and byte offset into that
 * part. readFile and exists search these static arrays, so they find nothing until an open has
 * succeeded. readFile fetches parts through ResourceCache at level 1 and copies the file's bytes
 * across consecutive parts.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {
    private static String packName;
    private static String basePath;
    private static int fileCount;
    private static String[] fileNames;
    private static int[] fileSizes;
    private static short[] fileParts;
    private static int[] fileOffsets;

    /**
     * Returns true once the resource stream opens, whether or not the header and version match. A
     * mismatch leaves the previous index in place; an index that fails to read is dropped and
     * false is returned.
     */
    public static boolean open(String resourcePath) {
	DataInputStream dis;
	InputStream is;

	if (((is = Main.self.getClass().getResourceAsStream(resourcePath)) == null)) {
	    return false;
	}
	dis = new DataInputStream(is);
	byte[] header = new byte[3];
	try {
	    dis.read(header);
	    if ("jzy".equals(new String(header)) && (1 == dis.readByte())) {
		packName = dis.readUTF();
		fileCount = dis.readInt();
		fileNames = new String[fileCount];
		fileSizes = new int[fileCount];
		fileParts = new short[fileCount];
		fileOffsets = new int[fileCount];
		for (int i = 0; i < fileCount; i++) {
		    fileNames[i] = dis.readUTF();
		    fileSizes[i] = dis.readInt();
		    // The part number is read as an unsigned byte, from 0 to 255.
		    fileParts[i] = (short) (dis.readByte() & 0xff);
		    fileOffsets[i] = dis.readInt();
		}
		// Parts live beside the index: an index at /data/idx gives /data/ plus packName plus 0,
		// then 1, and so on.
		basePath = resourcePath.substring(0, resourcePath.lastIndexOf('/'));
	    }
	    dis.close();
	} catch (IOException e) {
	    e.printStackTrace();
	    fileNames = null;
	    try {
		dis.close();
	    } catch (IOException ex) {
	    }
	    return false;
	}
	return true;
    }

    public static synchronized byte[] readFile(String fileName) {
	ByteArrayOutputStream baos;

	byte[] buffer;
	String partPath;
	int remaining, fileIdx, partCount;

	// The leading slash is dropped, so /a.png and a.png match the same entry.
	if (fileName.startsWith("/")) {
	    fileName = fileName.substring(1);
	}
	if (fileNames != null) {
	    for (int i = 0; i < fileNames.length; i++) {
		if (fileName.equals(fileNames[i])) {
		    fileIdx = fileParts[i];
		    remaining = fileSizes[i];
		    partCount = 0;
		    baos = new ByteArrayOutputStream();
		    // the file may span several consecutive pack parts
		    while (remaining > 0) {
			partPath = new StringBuffer().append(basePath).append("/").append(packName).append((fileIdx + partCount)).toString();
			buffer = ResourceCache.getData(partPath, 1);
			// Only the first part starts at the file's offset; later parts are read from byte 0. A
			// 300-byte file at offset 900 of 1000-byte parts takes 100 bytes from its first part
			// and 200 from the next.
			if (partCount == 0) {
			    int blockSize = ((remaining <= buffer.length - fileOffsets[i])
				    ? remaining
				    : (buffer.length - fileOffsets[i]));
			    baos.write(buffer, fileOffsets[i], blockSize);
			    remaining -= blockSize;
			} else {
			    int blockSize = ((remaining <= buffer.length)
				    ? remaining
				    : buffer.length);
			    baos.write(buffer, 0, blockSize);
			    remaining -= blockSize;
			}
			partCount++;
		    }
		    return baos.toByteArray();
		}
	    }
	}
	// Null means the name is not in the index.
	return null;
    }

    public static boolean exists(String fileName) {
	if (fileName.startsWith("/")) {
	    fileName = fileName.substring(1);
	}
	if (fileNames != null) {
	    for (int i = 0; i < fileNames.length; i++) {
		if (fileName.equals(fileNames[i])) {
		    return true;
		}
	    }
	}
	return false;
    }
}
