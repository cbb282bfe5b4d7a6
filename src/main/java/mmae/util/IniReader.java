package mmae.util;

import java.util.Vector;

/**
 * Reads a simple INI file.
 */
public class IniReader {

	private String text;
	
	/** Section names */
	private Vector names;
	
	/** offset of each section header */
	private Vector offsets;
	
	/**
	 * Construct with INI data.
	 */
	public IniReader(byte[] data, int pos, int length) {
		text = TextUtil.decodeUtf8(data, pos, length);
		parse();
	}
		
	/**
	 * Records each "[...]" as a section name at the offset of its '['; names and offsets stay
	 * index-aligned.
	 */
	private void parse() {
		names = new Vector();
		offsets = new Vector();
		int start = 0;
		String scratch;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '[') {
				start = i;
			}
			if (text.charAt(i) == ']') {
				scratch = text.substring(start+1, i);
				names.addElement(scratch);
				Integer offsetInt = new Integer(start);
				offsets.addElement(offsetInt);
			}	
		}
		// Add an extra offset marking the end of the text.
		Integer offsetInt = new Integer(text.length());		
		offsets.addElement(offsetInt);
	}
	
	/**
	 * @param section The section name
	 * @param setting The setting to search for within the section
	 * @return The setting's raw value, or null if not found.
	 */
	private String findValue(String section, String setting) {
		int found = -1;
		String text = "";
		for (int i = 0; i < names.size(); i++) {
			// Compare strings
			if (((String)names.elementAt(i)).compareTo(section) == 0) {
				found = i;
			}			
		}
		// Return null if wasn't found
		if (found == -1) 
			return null;
	
		int sectionStart = ((Integer)offsets.elementAt(found)).intValue();
		// Takes the body as starting after '[', the name, ']' and a two-character line break, so
		// "[ab]\r\n" gives start + 2 + 3.
		int offset = sectionStart + ((String)names.elementAt(found)).length() + 3; // skip new line n stuff
		int sectionEnd   = ((Integer)offsets.elementAt(found+1)).intValue();
		
		String data = this.text.substring(offset, sectionEnd);		
		// The setting's name starts a line and is followed by '='.
		int opt = ("\n" + data).indexOf("\n" + setting + "=");
		if (opt >= 0) {
			//find the '=' after the option
			int optionSearch = 0; //position in 'data' where the value begins
			for (int i = opt; i < data.length(); i++) {
				if (data.charAt(i) == '=') {
					optionSearch = i+1;
					break;
				}
			}	
			if (optionSearch == 0)
				return null;
			int end = data.length();
			for (int i = optionSearch; i < data.length(); i++) {
				// The value stops at '\r' or at the end of the text.
				if (data.charAt(i) == '\r') {
					end = i;
					break;
				}
			}
			return data.substring(optionSearch, end);
		} else {
			return null;
		}	
	}
	
	/**
	 * @return Integer setting, or default value if not found.
	 */
	public int getInt(String section, String setting, int defaultValue) {
		int value = 0;
		String result = findValue(section, setting);
		// A blank or missing value gives the default; other text goes through parseIntSafe and is
		// not caught here.
		if (result == null || result.trim().compareTo("") == 0) {
			value = defaultValue;
		} else {
			value = TextUtil.parseIntSafe(result);
		}
		return value;
	}	
	
	/**
	 * @return String setting, or default value if not found.
	 */
	public String getString(String section, String setting, String defaultValue) {
		String result = null;
		result = findValue(section, setting);
		if (result == null)
			result = defaultValue;
		// Trims the default as well, so a null default with a missing setting fails at this point.
		return result.trim();
	}	
	
	/**
	 * @return boolean setting, or default value if not found.
	 * All values except "false" are treated as "true". String is not case sensitive.
	 */
	public boolean getBoolean(String section, String setting, boolean defaultValue) {
		boolean value = true;
		String result = null;
		result = findValue(section, setting);			
		if (result == null) {
			value = defaultValue;
		} else {
			if (result.trim().toUpperCase().compareTo("FALSE") == 0)
				value = false;
		} 
		return value;
	}	
	
}
