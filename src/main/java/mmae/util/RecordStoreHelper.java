/*
 * Wraps one MIDP record store that holds strings, each written with writeUTF and read back with
 * readUTF. open() must run before the other instance methods, which all use the store it sets.
 * Every exception is swallowed, so failures show up as 0 or null results rather than errors.
 */
package mmae.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Wrapper class for MIDP RecordStore.
 */
public class RecordStoreHelper {
	
	private RecordStore rs;
	
	private String storeName;
		
	static public void deleteStore(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {}
	}
	
	public void open(String storeName) {
		this.storeName = storeName;
		try {			
			// Passing true creates the store if it is missing; if opening fails, rs stays unset
			// and later calls return their defaults.
			rs = RecordStore.openRecordStore(this.storeName, true);				
		} catch (Exception e) {}
	}
	
	public void close() {
		try {
			rs.closeRecordStore();
		} catch (Exception e) {}
	}
	
	public int getRecordCount() {
		int amount = 0;
		try {
			amount = rs.getNumRecords();
		} catch (Exception e) {}
		return amount;
	}
	
	public int addString(String data) {
		int recordId = 0;
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DataOutputStream dOut = new DataOutputStream(bOut);
		try {
			// writeUTF puts a two-byte length before the text, which readUTF in readString relies
			// on.
			dOut.writeUTF(data);
			byte[] b = bOut.toByteArray();
			recordId = rs.addRecord(b, 0, b.length);
		} catch (Exception e) {
		}
		// Stays 0 when writing or adding fails.
		return recordId;
	}
	
	public String readString(int recordId) {
		String record = null;
		try {
			byte[] b = rs.getRecord(recordId);
			ByteArrayInputStream bIn = new ByteArrayInputStream(b);
			DataInputStream dIn = new DataInputStream(bIn);
			record = dIn.readUTF();						
		} catch (Exception e) {}
		return record;
	}

}
