/*
 * Writes a string's bytes into a buffer, reads them back through a second buffer, and prints the
 * result two ways.
 */
package test;

import java.nio.ByteBuffer;

public class GettingDatasTest {

	public static void main(String[] args) {
		ByteBuffer bb2;
		ByteBuffer bb = null;

		String deneme = "deneme";

		bb = ByteBuffer.allocate(deneme.getBytes().length);
		bb.put(deneme.getBytes());
		
		 // wrap shares bb's array but starts at position 0, so get reads from the start.
		 bb2 = ByteBuffer.wrap(bb.array());
		
		byte[] str = new byte[deneme.getBytes().length];
		
		bb2.get(str);
		
		System.out.println(String.valueOf(str));
		
		System.out.println(new String(str));

	}

}
