/*
 * Prints the result of decrypting ../etc/abc.conf with DecryptInputUtils.
 */
package com.jalrolix.utility;

import java.io.IOException;

public class NewClass1 {
	
	public static void main(String[] args) throws IOException {
		System.out.println(DecryptInputUtils.decrypt("../etc/abc.conf"));
	}
}
