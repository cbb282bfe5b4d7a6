package mmae.util;

import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text, font and image helpers.
 */
public class TextUtil {
	/**
	  * Measure the width (as rendered by the bold 'Small' font)
	  * of the text (in pixels).
	  * @return Integer width.
	  */
     public static int widthSmall(String text) {
     	// Adds up per-character widths in the bold small system font; wrapText uses the same font.
     	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
     	int size = 0;
     	for (int i = 0; i < text.length(); i++) {
     		size += font.charWidth(text.charAt(i));
     	}
     	return size;
     }	  
     
	  /**
	  * Get the width (as rendered by the bold 'Large' font)
	  * of the text (in pixels).
	  * @return Integer width.
	  */
     public static int widthLarge(String text) {
     	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
     	int size = 0;
     	for (int i = 0; i < text.length(); i++) {
     		size += font.charWidth(text.charAt(i));
     	}
     	return size;
     }	      
           
	/**
	 * Split a string into parts. Returns the whole input string if split index not found.
	 * @param input The whole string.
	 * @param part Which part (index starting from 1) of the input string we want.
	 * @param separator The character to split the items.
	 */
     public static String splitPart(String input, int part, String separator) {
     	// Part indexes start at 1; a part index below 1, or one past the last separator, returns
     	// the whole input.
     	int start = TextUtil.findDelimiterEnd(input, part, separator);
     	if (start == -1) {
     		return input; // Whole string if part not found
     	}
     	return input.substring(start, TextUtil.findDelimiterStart(input, part, separator));
     }  
     
	/**
	 * Find the start of the given part (index starting from 1) of a
	 * delimited string, i.e. the position just past the preceding delimiter.
	 * Returns -1 if not found.
	 */
	 public static int findDelimiterEnd(String word, int delCnt, String del ) {
		int delDex = 0;
		if( delCnt < 1 ) {
			return -1;
		}
		else if( delCnt == 1 ) {
			return 0;        // beginning delimiter
		}
		else {               // internal delimiter
			int delLen = del.length();
			int found = 1;
			// Each pass skips one separator, so part 3 of "a,b,c" starts after the second comma,
			// at 4.
			while( found != delCnt ) {
				delDex = word.indexOf(del, delDex);
				++found;
				if(delDex == -1) {
					return -1;
				}
				delDex += delLen;  // Move past the delimiter
			}
			return delDex;
		}
	}
	 
	/**
	 * Find the end of the given part (index starting from 1), i.e. the
	 * position of the delimiter following it, or the string length if none.
	 * Returns -1 if the part index is invalid.
	 */
	public static int findDelimiterStart(String input, int part, String separator) {
	 	if (part < 1) return -1;
	 	int delIndex = 0;
	 	int foundSep = 0;
	 	// Returns the index of the part-th separator, or the length once no separator remains;
	 	// "a,b,c" with part 2 gives 3.
	 	while (true) {
	 		delIndex = input.indexOf(separator, delIndex);
	 		foundSep++;
	 		if (delIndex == -1) {
	 			return input.length(); // End of string
	 		} 
	 		if (foundSep == part) {
	 			return delIndex;
	 		}
	 		delIndex += separator.length();	
	 	}
	 }
	 
	 /**
	  * Converts a string to an int. Returns 0
	  * if the string is empty. Whitespace is
	  * first trimmed.
	  */
	 public static int parseIntSafe(String value) {
	 	if (value.trim().length() == 0) {
	 		return 0;
	 	}
	 	// Text that is not a number makes Integer.valueOf throw NumberFormatException.
	 	return Integer.valueOf(value.trim()).intValue();	 
	 }
     
    /**
	  * UTF-8 decode bytes into a string
	  */
	  public static String decodeUtf8(byte[] buffer, int offset, int length) {
			// Every sequence of one to three bytes makes one char, so length chars always suffice;
			// the doubled size leaves extra room.
			char[] chars = new char[length * 2];
			char c, d, e;
			int i=0, count=0;
			while (i < length) {
				try {
					if  ((buffer[i+offset] & 0x80) != 0) {
						// Bit 0x20 in a lead byte selects the three-byte form; anything beyond the
						// BMP is not handled.
						if  ((buffer[i+offset] & 0x20) != 0) {
							c=(char)(  (buffer[i+offset] & 0x0F)<<12);
							d=(char)( ((buffer[i+1+offset] & 0x3F)<<6));
							e=(char)(  (buffer[i+2+offset] & 0x3F));
							c=(char)(c+d+e);
							i+=3;
						}  else {			
							c=(char)(  (buffer[i+offset] & 0x1F)<<6);
							d=(char)( (buffer[i+1+offset] & 0x3F));
							c=(char)(c+d);
							i+=2;
						}
					} else {
						c=(char)(buffer[i+offset]);
						i++;
					}
					chars[count++] = c;
				} catch (Exception e1) {
					// A sequence cut off by the end of the buffer ends the text.
					break;
				}
			}
			// The text files start with a byte-order mark, which is left out.
			int skip = count > 0 && chars[0] == '\uFEFF' ? 1 : 0;
			return new String(chars, skip, count - skip);
	}
	 
	  private TextUtil() {}
	  
	  /**
	   * Draw the image anchored to top-left of the field.
	   */
	  public static void drawImageTopLeft(Graphics g, Image img, int x, int y) {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	  }
	  
	  /**
	   * Wrap a text string to the given pixel width, also breaking at newlines.
	   * @return An array of strings.
	   */
	  public static String[] wrapText(String text, int width) {		  
		    int line = 0;
		    int lastStop = 0;
		    int sizeSofar = 0;
		    int charSize = 0;
		    int lines = 0;
		    Vector lineText = new Vector();
		    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		    for (int i = 0; i < text.length(); i++) {
		    	charSize = font.charWidth(text.charAt(i));
		    	sizeSofar += charSize;
		    	// Breaks as soon as the width is reached, so the char that overflows begins the
		    	// next line and counts toward it; after '\n' the next line starts past it.
		    	if (sizeSofar >= width || text.charAt(i) == '\n') {
		    		lastStop = i;
		    		lineText.addElement(text.substring(line, lastStop));
		    		line = i;
		    		if (text.charAt(i) == '\n') line++;
		    		lines++;
		    		sizeSofar = text.charAt(i) == '\n' ? 0 : charSize;
		    	}
		    }
		    // Whatever follows the last break becomes the final line; an empty text gives one
		    // empty string.
		    if (lastStop < text.length()) {
		    	if (text.charAt(lastStop) == '\n') lastStop++;
		    	lineText.addElement( text.substring(lastStop, text.length()));
		    }
		    String[] returnText = new String[lineText.size()];
		    for (int i = 0; i < lineText.size(); i++) {
		    	returnText[i] = (String)lineText.elementAt(i);
		    }
		    return returnText;
	  }	
	  
	  /**
	   * Draw text with a one-pixel outline
	   */
	  public static void drawOutlinedText(Graphics g, String text, int x, int y, int r2, int g2, int b2, int r, int gr, int b) {
			g.setColor(r2, g2, b2);		
			//move 1 pixel left, right, up and down
			g.drawString(text, x-1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x+1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x, y-1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x, y+1, Graphics.TOP | Graphics.LEFT);			
			g.setColor(r, gr, b);
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);	  
	  }

	  
	  
	  /**
	   * Create a number of frame images of the given dimensions from the given image.
	   * @param startAt The position at which to start from.
	   * @param from An image with data for the frames.
	   * @return [0] = frame 0, [1] = frame 1, etc.
	   */
	  public static Image[] splitFrames(Image from, int startAt, int amount, int width, int height) {
		  Image[] result = new Image[amount]; // an array of images
		  for (int i = 0; i < result.length; i++) {
			  result[i] = DirectUtils.createImage(width, height, 0);
			  // startAt works as a pixel position in the strip, moving back one frame width each
			  // time.
			  int x = startAt % from.getWidth();
			  int y = (startAt / from.getWidth()) * height;
			  result[i].getGraphics().drawImage(from, x, y, Graphics.LEFT | Graphics.TOP);
			  startAt -= width;
		  }
		  from = null;
		  System.gc();
		  return result;
	  }
	
}
