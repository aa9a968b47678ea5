/*
 * Provides file helpers around the app data folder: folder sizes, parent path handling, text reads
 * and writes, recursive deletion and an offline data store. getAppDataDir picks the base folder,
 * and getOfflineDataDir appends a subfolder and creates it through createParentDirectories.
 * saveOfflineData and readOfflineData build their paths from that folder. IO errors in writeFile
 * and readFile surface as RuntimeException instead of a return value.
 */
package com.share.book.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.share.book.activity.ShareApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils {
    /**
     * 获取文件夹的大小
     */
    public static long getFolderSize(File file) {

        long size = 0;
        if (file == null || !file.exists()) {
            return size;
        }
        File[] fileList = file.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so a plain
        // file counts as 0 here.
        if (fileList == null) {
            return size;
        }

        for (int i = 0; i < fileList.length; i++) {
            // 如果下面还有文件
            if (fileList[i].isDirectory()) {
                size = size + getFolderSize(fileList[i]);
            } else {
                size = size + fileList[i].length();

            }
        }
        return size;
    }

    /**
     * Gets the state of the external storage media.
     */
    public static String getExternalStorageState() {
        return Environment.getExternalStorageState();
    }

    public static String getParentPath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return filePath;
        }
        // Cuts at the last separator: "a/b/c.txt" gives "a/b", "a/b/" gives "a/b", and a name
        // without any separator gives an empty string.
        int pos = filePath.lastIndexOf(File.separator);
        if (pos == -1) {
            return "";
        }
        return filePath.substring(0, pos);
    }

    public static boolean isSdCardMounted() {
        if (getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    public static boolean createParentDirectories(String filePath) {
        boolean bCreated = false;
        String parentPath = FileUtils.getParentPath(filePath);
        if (!TextUtils.isEmpty(parentPath)) {
            File parentFile = new File(parentPath);
            // Succeeds when the parent already is a directory or mkdirs creates it along with any
            // missing ancestors; a parent that exists as a plain file gives false.
            if ((parentFile.exists() && parentFile.isDirectory())
                    || parentFile.mkdirs()) {
                bCreated = true;
            }
        }
        return bCreated;
    }


    /**
     * 将内容写入文件.
     *
     * @param filePath
     *            文件
     * @param content
     *            内容
     * @return 返回是否写入成功
     */
    public static boolean writeFile(String filePath, String content,
                                    boolean append) {
        boolean flag = false;

        // Empty or null content writes nothing and returns false, leaving any existing file as it
        // was.
        if(!TextUtils.isEmpty(content)){
            FileWriter fileWriter = null;
            try {
                // If the folder still does not exist, the FileWriter constructor throws
                // IOException, which is rethrown unchecked below.
                createParentDirectories(filePath);
                fileWriter = new FileWriter(filePath, append);
                fileWriter.write(content);
                flag = true;
            } catch (IOException e) {
                throw new RuntimeException("IOException occurred. ", e); //$NON-NLS-1$
            } finally {
                IoUtils.closeQuietly(fileWriter);
            }
        }

        return flag;
    }

    /**
     * 将内容写入文件（覆盖原内容）.
     *
     * @param filePath
     *            文件
     * @param content
     *            内容
     * @return 返回是否写入成功
     */
    public static boolean overwriteFile(String filePath, String content) {
        return writeFile(filePath, content, false);
    }

    public static String getAppDataDir(){
        // Uses the external "data" files dir, and the internal files dir when there is none
        // (external storage unavailable) or its path string is empty.
        File dir = ShareApplication.getAppContext().getExternalFilesDir("data");
        String path = dir == null ? null : dir.getPath();
        if(TextUtils.isEmpty(path)){
            path = ShareApplication.getAppContext().getFilesDir().getPath();
        }
        return path;
    }

    public static void saveOfflineData(String fileName, String content) {
        try {
            overwriteFile(getOfflineDataDir("/offlineData/") + fileName, content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static String getOfflineDataDir(String dir) {
        String filesDir = FileUtils.getAppDataDir() + dir;
        // The trailing slash matters: with dir "/temp/", getParentPath strips only that slash, so
        // the subfolder itself gets created; null is returned if it cannot be.
        boolean created = FileUtils.createParentDirectories(filesDir);
        return created ? filesDir : null;
    }

    public static String readOfflineData(String filename) {
        String file = getOfflineDataDir("/offlineData/") + filename;
        StringBuilder sb = readFile(file, "UTF-8");
        return sb != null ? sb.toString() : null;
    }


    public static StringBuilder readFile(String filePath, String enc) {
        File file = new File(filePath);
        // A missing path or a directory returns null; an empty file returns an empty builder.
        if (file == null || !file.isFile()) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder("");
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            inputStreamReader = new InputStreamReader(
                    new FileInputStream(file), enc);
            reader = new BufferedReader(inputStreamReader);
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                // Separators go in only once the builder holds text, so lines are joined with
                // \r\n, leading empty lines are dropped and no trailing break is kept: lines "",
                // "a", "b" give "a\r\nb".
                if (!stringBuilder.toString().equals("")) {
                    stringBuilder.append("\r\n");
                }
                stringBuilder.append(tempString);
            }
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e); //$NON-NLS-1$
        } finally {
            IoUtils.closeQuietly(reader);

        }
        return stringBuilder;
    }

    public static boolean deleteFile(String filePath) {
        // Blank or missing paths count as already deleted and return true.
        if(filePath == null || filePath.trim().length() == 0){
            return true;
        }
        File targetFile = new File(filePath);
        if (!targetFile.exists()) {
            return true;
        }
        // Directories are emptied recursively first because File.delete fails on a non-empty
        // directory; child results are not checked, so the return value reports only the final
        // delete.
        if (targetFile.isFile()) {
            return targetFile.delete();
        } else if (targetFile.isDirectory()) {
            File[] files = targetFile.listFiles();
            for (File file : files) {
                if(file.isFile()){
                    file.delete();
                }else if(file.isDirectory()){
                    deleteFile(file.getAbsolutePath());
                }
            }
            return targetFile.delete();
        }else{
            return false;
        }
    }
}
