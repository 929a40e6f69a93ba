package tw.com.velrenia.ipoi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a POI object into the IPOI_DATA blob and back (Java serialization).
 */
public class ipoiDatabaseHelper {

	// null when the object can't be written.
	public static byte[] serializeObject(Object o) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(o);
			// Closed before toByteArray, so the data ObjectOutputStream still buffers is flushed
			// into bos.
			out.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// null for a missing blob or one that can't be read back.
	public static Object deserializeObject(byte[] b) {
		if (b == null) return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
			// Builds whatever class the blob names, so the caller must check the type before
			// casting.
			Object o = in.readObject();
			in.close();
			return o;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
