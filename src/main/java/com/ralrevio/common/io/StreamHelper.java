/*
 * Static helpers that move stream data. fromStream reads a whole stream into one String, pipe
 * copies bytes between two streams, and writeFile copies a file into an output stream. fromStream
 * and writeFile log their failures and report them as null or false, while pipe lets IOException
 * reach the caller.
 */
package com.ralrevio.common.io;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamHelper {
	
    private static final Logger L = new Logger("StreamHelper");

    /**
     * Will close InputStream on exit if closeStream is true.
     */
    @Nullable
    public static String fromStream(@Nullable InputStream is, boolean closeStream) {
        // Returns before the try block, so the finally block never calls close on null.
        if (is == null) {
            L.e("fromStream argument was null");
            return null;
        }
        
        try {
        	StringBuilder sb = new StringBuilder(); 
            // No charset is given, so bytes are decoded with the platform default charset.
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            // readLine strips line terminators and the loop never adds them back, so "a\nb" is
            // returned as "ab".
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line);
            }
            return sb.toString();
        }
        catch (IOException e) {
            L.e("fromStream IOException", e.getMessage());
            e.printStackTrace();
            return null;
        }
        finally {
        	// Only the caller's stream is closed, and only on request; with closeStream false it
        	// is left open, partly consumed.
        	if (closeStream) {
	        	try {
					is.close();
				} catch (IOException e) {
					L.e("fromStream IOException (close is)", e.getMessage());
					e.printStackTrace();
				}
        	}
        }
    }

	public static void pipe(@NonNull InputStream is, @NonNull OutputStream os) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		// Copies in chunks of up to 1024 bytes until read returns -1; neither stream is flushed or
		// closed here.
		while((len = is.read(buf)) > 0){
			os.write(buf, 0, len);
		}
	}

    public static boolean writeFile(@NonNull File infile, @NonNull OutputStream os) {
		L.i("writeFile", infile);
		InputStream is = null;
		// If the file cannot be opened, is stays null, which the null check in the finally block
		// depends on.
		try {
			is = new FileInputStream(infile);
			byte[] buf = new byte[4096];
			int total = 0;
			int n = 0;
			while ((n = is.read(buf)) != -1) {
				os.write(buf, 0, n);
				// The running total feeds only the log line below.
				total += n;
			}
			L.i("writeFile", total, "bytes written");
			return true;
		} catch (FileNotFoundException e) {
			L.e("writeFile FileNotFoundException", e.getMessage());
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			L.e("writeFile IOException", e.getMessage());
			e.printStackTrace();
			return false;
		}
		finally{
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					L.e("writeFile IOException (close is)", e.getMessage());
					e.printStackTrace();
				}
			}
			// The output stream is flushed and closed in every outcome, including failure, so it
			// cannot be used after this call; each step has its own try so one failure does not
			// skip the next.
			try {
				os.flush();
			}
			catch (IOException e) {
				L.e("writeFile IOException (flush os)", e.getMessage());
				e.printStackTrace();
			}
			try {
				os.close();
			}
			catch (IOException e) {
				L.e("writeFile IOException (close os)", e.getMessage());
				e.printStackTrace();
			}
		}
	}
    
}
