/*
 * Loads ./config/config.txt through loadPropertiesEpt, encrypted unless a config.txt.ept beside it
 * says otherwise, and prints every stored line.
 */
package com.jalrolix.utility;

import java.io.IOException;

public class Test {

    public static void main(String[] args) throws IOException, Exception {
        PropertiesUtils pro = new PropertiesUtils();
        pro.loadPropertiesEpt("./config/config.txt");
        for (String line : pro.getProperties()) {
            System.out.println(line);
        }
    }
}
