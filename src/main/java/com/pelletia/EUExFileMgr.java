/*
 * Lets JavaScript in the hosting web view append text lines to one of two files in a folder on
 * external storage, and copy one of the app's database files into that same folder. Results go
 * back through onCall, which wraps an integer code in a call to a named JavaScript function.
 * writeData keeps each target File in a static field after its first successful lookup, so the
 * folder check runs at most once per file per process. copyDatabase checks that storage is
 * mounted, confines both paths to their folders by canonical path, creates the folder if needed,
 * and then copies through file channels.
 */
package com.pelletia;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

/**
 * @package: com.pelletia.EUExFileMgr
 */
public class EUExFileMgr extends EUExBase {

    private static final String tag = "qjp";
    private static final String func_write_file_callback = "javascript:uexSkyFileMgr.writeFileCb";
    private static final String func_copy_database_callback = "javascript:uexSkyFileMgr.copyDatabaseCb";
    
    private static final String dirName = "Diaper";
    private static final String orgFileName = "org.txt";
    private static final String bubuFileName = "bubu.txt";
    /**
     * Fixed once when the class loads, as the external storage root followed by the Diaper folder.
     */
    private static final String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + dirName;
    /**
     * Once set, these stay set for the life of the process, so writeData never calls createFile
     * for that file again.
     */
    private static File orgFile = null;
    private static File bubuFile = null;
    
    /**
     * Codes for the write callback. The copy codes below reuse 1 and 2 with other meanings, which
     * only works because they go to a different JavaScript function.
     */
    private static final int CREATE_FILE_ERROR = 1;
    private static final int WRITE_FILE_ERROR = 2;
    private static final int WRITE_FILE_SUCCESS = 3;
    private static final int ARGS_ERROR = 0;
    /**
     * writeData compares only against FILE_TYPE_ORG, so any other number, not just FILE_TYPE_BUBU,
     * selects the bubu file.
     */
    private static final int FILE_TYPE_ORG = 0;
    private static final int FILE_TYPE_BUBU = 1;
    private static final int COPY_DATABASE_SUCCESS = 1;
    private static final int COPY_DATABASE_FAILED = 2;

    public EUExFileMgr(Context context, EBrowserView inParent) {
        super(context, inParent);

    }

    /**
     * There is nothing to release, so cleanup always reports success.
     */
    @Override
    protected boolean clean() {
        return true;
    }

    /**
     * @param folderPath
     * @param fileName
     * @return null, create file error
     */
    private File createFile(String folderPath, String fileName) {

        File folder = new File(folderPath);

        // && binds tighter than ||, so this reads as exists() || mkdir(). mkdir makes only the
        // last folder level, so a missing parent gives null. The returned File is only a path; the
        // file first appears on disk when FileWriter opens it.
        if (folder != null && folder.exists() || folder.mkdir()) {
            return new File(folderPath + File.separator + fileName);
        }

        return null;
    }

    public void copyDatabase(String[] args){
        if (args == null || args.length != 1) {
            onCall(func_copy_database_callback, COPY_DATABASE_FAILED);
            return;
        }
        // sdcard正常可用
        String state = android.os.Environment.getExternalStorageState();  
        if (!android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            onCall(func_copy_database_callback, COPY_DATABASE_FAILED);
            return;
        }
        
        String dbName = args[0];
    
        File src = new File(mContext.getApplicationInfo().dataDir + "/databases/" + dbName);
      
        File dst = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + dirName, dbName);
      
        try {
            File file = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + dirName);
            File srcFolder = new File(mContext.getApplicationInfo().dataDir + "/databases");
            // Canonical paths resolve ".." and links, so a name such as "../x" lands outside its
            // folder and is refused before anything is created.
            if (!isInsideFolder(srcFolder, src) || !isInsideFolder(file, dst)) {
                onCall(func_copy_database_callback, COPY_DATABASE_FAILED);
                return;
            }
            if (!file.exists()) {
                if (!file.mkdir()) {
                    onCall(func_copy_database_callback, COPY_DATABASE_FAILED);
                    return;
                }
            }
            // The result is ignored. If dst already exists, the FileOutputStream in copyFile
            // truncates it anyway.
            dst.createNewFile();
            copyFile(src, dst);
            
            onCall(func_copy_database_callback, COPY_DATABASE_SUCCESS);
        } catch (IOException e) {
           Log.e(tag, "copy db IOException:" + e.toString());
           onCall(func_copy_database_callback, COPY_DATABASE_FAILED);
        }
      
        
    }
    
    
    /**
     * The trailing separator stops a sibling such as Diaper2 from matching the Diaper prefix. It
     * also rejects the folder itself.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
    
    /**
     * Copies src's whole size from position 0 in one transferTo call, and closes both channels
     * even if the transfer throws.
     */
    public static void copyFile(File src, File dst) throws IOException {  
        FileChannel inChannel = new FileInputStream(src).getChannel();  
        FileChannel outChannel = new FileOutputStream(dst).getChannel();  
        try {  
            inChannel.transferTo(0, inChannel.size(), outChannel);  
        } finally {  
            if (inChannel != null)  
                inChannel.close();  
            if (outChannel != null)  
                outChannel.close();  
        }  
    }  
    
    /**
     * args[0] is the file type as a decimal string and args[1] is the text. A non-numeric type
     * throws NumberFormatException here, and no callback is sent.
     */
    public void writeData(String[] args){
        if (args == null || args.length != 2) {
            onCall(func_write_file_callback, ARGS_ERROR);
            return;
        }
        
        int fileType = Integer.parseInt(args[0]);
        
        if (fileType == FILE_TYPE_ORG) {
            if (orgFile == null) {
                orgFile = createFile(folderPath, orgFileName);
                if (orgFile != null) {
                    writeDataToFile(orgFile, args[1]);
                }else{
                    onCall(func_write_file_callback, CREATE_FILE_ERROR);
                }
            }else{
                writeDataToFile(orgFile, args[1]);
            }
        }else{
            if (bubuFile == null) {
                bubuFile = createFile(folderPath, bubuFileName);
                if (bubuFile != null) {
                    writeDataToFile(bubuFile, args[1]);
                }else{
                    onCall(func_write_file_callback, CREATE_FILE_ERROR);
                }
            }else{
                writeDataToFile(bubuFile, args[1]);
            }
        }
    }
    
    
    /**
     * For example, the write callback with WRITE_FILE_SUCCESS becomes
     * javascript:uexSkyFileMgr.writeFileCb(3);.
     */
    private void onCall(String func, int operate){  
        String jsCallBack = func + "(" + operate + ");";    
        onCallback(jsCallBack);  
    } 
    
    
    /**
     * Reopens the file in append mode on each call and writes a newline before the data. Writing
     * a, then b, to a new file gives "\na\nb": an empty first line and no trailing newline.
     */
    private void writeDataToFile(File file, String data){
        try {
            FileWriter out = new FileWriter(file.getAbsolutePath(), true);
            String line = "\n" + data;
            out.write(line);
            out.close();
            onCall(func_write_file_callback, WRITE_FILE_SUCCESS);
        } catch (IOException e) {
            e.printStackTrace();
            onCall(func_write_file_callback, WRITE_FILE_ERROR);
        }
    }
    
    @Override
    public void destroy() {
        super.destroy();
    }

}
