/*
 * Saves one string under a record store name: it is encoded with DataOutputStream.writeUTF into a
 * byte array, then stored as record 1, which is created when the store is empty and overwritten
 * otherwise. Any failure is printed and swallowed, so callers never see an error.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Script command 090: keeps a text as record 1 of the record store with the given name.
 */
public final class Storage {

	public static void save(String text, String name) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// writeUTF adds a two-byte length, so a text over 65535 encoded bytes throws; the
			// catch below takes it.
			out.writeUTF(text);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				// The first record added to a store gets id 1.
				store.addRecord(data, 0, data.length);
			} else {
				// Overwrites id 1; if that record no longer exists, setRecord throws and the save
				// is dropped.
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
