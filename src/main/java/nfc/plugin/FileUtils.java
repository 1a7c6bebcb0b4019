/*
 * Holds a single static helper that saves bytes under the app's external files folder and reports
 * the path.
 */
package nfc.plugin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    /**
     * Writes data to the file named filename in the app's external files folder named appSubDir,
     * replacing an older file. This returns the file's absolute path, or null after an I/O failure,
     * which is logged.
     */
    public static String saveFile(Context context, String filename, byte[] data, String appSubDir) {
        // getExternalFilesDir creates the folder when needed and gives null when external storage
        // isn't available; File then treats filename as relative to the working folder. For
        // appSubDir cfg and filename c.json the path ends in /cfg/c.json.
        File file = new File(context.getExternalFilesDir(appSubDir), filename);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e("FileUtils", "saveFile: " + file, e);
            return null;
        }
    }
}
