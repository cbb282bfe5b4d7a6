package mmae.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class PackLoader {	
			
    /**
     * Static, so a second PackLoader replaces the tables every instance reads.
     */
    static public int[] imageOffsets;

    static public short[] imageLengths;

	/** Offsets of each entry's name in the pack data. */
	static private short[] nameOffsets;
	
	/** Name lengths. Use with name offsets to extract a name and match to a filename. */
	static private byte[] nameLengths;
	
	/** Image sizes in bytes. */
    static private short[] imageSizes;	
	
	static public byte[] packData; 

	/**
	 * Start the image loader. Pack data becomes available through loadImage().
	 * @param filePath Path to the pack file.
	 * @param fileLength Length of the file.
	 */
	public PackLoader(String filePath, int fileLength) {
		try {
			InputStream in = this.getClass().getResourceAsStream(filePath);
			packData = new byte[fileLength];
			// Assumes one read() fills the whole buffer; fileLength has to match the resource
			// size.
			in.read(packData);
			in.close();
			in = null;
			System.gc();
			parseIndex();
		} catch (IOException e) {
		}
	}

	/**
	 * Load an image.
	 * @param imageName Name of the image, must match the name in the pack index.
	 * @return The image, or null on error.
	 */
	public Image loadImage(String imageName) { 		
		Image myImg;
		// Find the image by matching its name to the index
		int p = findIndex(imageName);
		try {
			// When findIndex returns -1 the array access throws, and the catch turns that into
			// null.
			myImg = Image.createImage(packData, imageOffsets[p], imageLengths[p]);
		} catch (Exception e) {
			System.out.println("Pack LoadImage error, " + e.getMessage() + " " + imageName);
			return null;
		}
		return myImg;
	}
	
	/**
	 * @return Index where the filename was found, -1 if not found.
	 */
	public int findIndex(String filename) {	
		int i = 0;
		// Query bytes get the same -127 shift as the stored names so they compare without decoding
		// the pack.
		byte[] nameb = filename.getBytes();
		shiftBytesDown(nameb);
		for (i = 0; i < nameOffsets.length; i++) {
			if (matchesName(i, nameb)) {
				return i;
			}
		}
		return -1;
	}
	
	private boolean matchesName(int index, byte[] name) {
		byte[] n2 = new byte[nameLengths[index]]; 
		if (n2.length != name.length) {
			return false; // short circuit
		}
		copyData(n2, nameOffsets[index], nameLengths[index]);
		for (int j = 0; j < n2.length; j++) {
			if (n2[j] != name[j]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Copy data wrapper.
	 */
	private void copyData(byte[] dest, int index, int count) {
		for (int i = index; i < index + count; i++) {
			dest[i - index] = packData[i];			
		}
	}
		
	/**
	 * Restore the data bytes.
	 */
	private void shiftBytesUp(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			// Subtracting 127 and adding 127 undo each other modulo 256, so the bytes come back
			// exactly.
			data[i] = (byte)(data[i] + 127);
		}
	}
	
	private void shiftBytesDown(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte)(data[i] - 127);
		}
	}   
	
	/**
	 * Read the pack index and fill the name and image tables.
	 */
	private void parseIndex() {		
		// how large the index is
		byte[] fInd = new byte[20];
		copyData(fInd, 0, fInd.length); //firstIndex		 
		shiftBytesUp(fInd); // un-shift the header bytes
		int i = 0, whereTheCRwas = 0;
		for (i = 0; i < fInd.length; i++) {
			if (fInd[i] == 13) {
				whereTheCRwas = i;
				break;
			}
		}
		String gArg = new String(fInd);
		// the index length follows the first 15 header characters
		int length = TextUtil.parseIntSafe(gArg.substring(15, whereTheCRwas));
		
		// Read all the index data (the whole ini-style table)
		byte[] index = new byte[length];
		copyData(index, 0, length);	
		String indexText;
		shiftBytesUp(index);
		indexText = new String(index);
		int s = 0, e = 0;
		String scratch = "";
		Vector stringIndex = new Vector();
		for (i = 0; i < indexText.length(); i++) {
			if (indexText.charAt(i) == '\r' || i == indexText.length()-1) { //the last one
			int lineEnd = (i == indexText.length()-1) ? 1 : 0;
				e = i;
				scratch = indexText.substring(s, e+lineEnd);
				scratch = scratch.trim(); // get rid of \n
				// The trailing comma makes splitPart find a separator after the size field.
				scratch += ","; // split line		
				s = e+1; //whatever is after the CR
				stringIndex.addElement(scratch);
			}
		}
		nameOffsets = new short[stringIndex.size()];
		nameLengths = new byte[stringIndex.size()];
		imageOffsets = new int[stringIndex.size()]; 
		imageLengths = new short[stringIndex.size()];
		imageSizes = new short[stringIndex.size()];
		// Loop through each image listing and set data
		String iter = "";
		// Names are taken to start at 1, each entry moving the position on by its line length plus
		// one for the line break.
		int byteOffset = 1;
		for (i = 0; i < stringIndex.size(); i++) {
			iter = new String((String)stringIndex.elementAt(i));
			nameOffsets[i] = (short) byteOffset;
			byteOffset += (iter.length() + 1); //skip newline
			nameLengths[i] = (byte)TextUtil.splitPart(iter, 1, ",").length();
			// second item of each entry is the image size
			String imageSize = TextUtil.splitPart(iter, 2, ","); 
			imageSizes[i] = (short) TextUtil.parseIntSafe(imageSize);	
			int seek = 0, imageOffset = 0;
			// figure out the image offset - add up the lengths
			for (seek = 0; seek < i; seek++) {
				imageOffset += imageSizes[seek];		
			}
			imageOffsets[i] = imageOffset;
			imageLengths[i] = imageSizes[i];
		}
	}
}
