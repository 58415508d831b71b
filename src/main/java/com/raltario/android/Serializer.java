/*
 * Converts an object to Java serialization bytes and back, logging any failure and returning null
 * instead of throwing.
 */
package com.raltario.android;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class Serializer {
	
	public static byte[] serializeObject(Object object) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = null;
		byte[] bytes;

		try {
			out = new ObjectOutputStream(bos);   
			out.writeObject(object);
			// Closing flushes the object stream's buffer into bos; reading bos before this could
			// miss the tail of the data.
			out.close();
			bytes = bos.toByteArray();
		} catch (IOException ioe) {
			Log.e("serializeObject", "error", ioe);
			bytes = null;
		}

		return bytes;
	}

	public static Object deserializeObject(byte[] bytes) {	
		Object object;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			// Returns null on ClassNotFoundException, when the bytes name a class this process
			// can't load, or on IOException, such as for truncated or non-serialized input.
			object = in.readObject();
			in.close();
		} catch (ClassNotFoundException cnfe) {
			Log.e("deserializeObject", "class not found error", cnfe);
			object = null;
		} catch(IOException ioe) {
			Log.e("deserializeObject", "io error", ioe);
			object = null;
		}
		
		return object;
	}
}
