/*
 * Loads data stored as text, one line of hexadecimal digits per entry, and turns each line into a
 * byte array. fromResource and fromFile only open an InputStream and pass it to fromStream, which
 * reads it as UTF-8 and closes it when done.
 */
package com.ralrevio.support.rflkt.render.rflkt_echo;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class EchoFont {

        /**
         * Reads two characters per byte, high digit first. For example, "0f80" gives (0 << 4) + 15
         * = 15 and (8 << 4) + 0 = 128, which is cast to byte -128. A string of odd length makes
         * charAt(i+1) throw StringIndexOutOfBoundsException.
         */
        public static byte[] hexStringToByteArray(String s) {
            int len = s.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                     + Character.digit(s.charAt(i+1), 16));
            }
            return data;
        }

        public static List<byte[]> fromResource(Resources res, int resourceId) {

            InputStream inputStream = res.openRawResource(resourceId);

            return fromStream(inputStream);
        }

        public static List<byte[]> fromFile(File file) {

            try {
                InputStream inputStream = new FileInputStream(file);

                return fromStream(inputStream);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // This is reached only when the file cannot be opened, so callers must check for null.
            return null;
        }

        public static List<byte[]> fromStream(InputStream inputStream) {

            List<byte[]> result = new ArrayList<>();

            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                String line;

                while ((line = reader.readLine()) != null) {

                    // A blank line adds an empty array. A read error ends the loop, and the lines
                    // already read are still returned.
                    result.add( hexStringToByteArray(line) );
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }

            return result;
        }
    }
