/*
 * Encrypts the file ../etc/abc.conf with EncryptOutputUtils, passing a fixed literal as the second
 * argument.
 */
package com.jalrolix.utility;

import java.io.FileNotFoundException;
import java.io.IOException;

public class NewClass {

	public static void main(String[] args) throws FileNotFoundException, IOException {
		EncryptOutputUtils.encrypt("../etc/abc.conf", "sadsadasd4543543534..,,,,,,,!#$$^^^&&**(*(())+++sadewqr32qwr3fwsdfc21e312er..");
	}

}
