package com.engine.openglesengine.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.data.SpineConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Engine file access. A resource URL keeps only its path ("http://host/res/a.png" is "res/a.png")
 * and is read from its download under resPath, else from the common resources: the APK's assets
 * when commonFromAssets, otherwise commonResPath. Downloads are written under resPath, storage
 * keys live under savePath, and an absolute path ("/...") is used as it is.
 */
public class FileUtil {
    private static FileUtil instance = null;
    // URLs already found or saved, so they are not looked up again until release.
    private final Set<String> resList = Collections.synchronizedSet(new HashSet<String>());

    public static synchronized FileUtil getInstance() {
        if (instance == null) {
            instance = new FileUtil();
        }
        return instance;
    }

    private FileUtil() {
    }

    private String getLocalName(String url) {
        if (url == null)
            return "";
        int start = url.indexOf("://");
        if (start < 0)
            return url;
        int end = url.indexOf('/', start + 3);
        return end < 0 ? "" : url.substring(end + 1);
    }

    private File getDownloadFile(String url) {
        String name = getLocalName(url);
        return new File(name.startsWith("/") ? name : GlobalData.resPath + name);
    }

    // The local file of a resource: its download, else its common copy; null when neither exists.
    private File getResFile(String url) {
        File file = getDownloadFile(url);
        if (file.isFile())
            return file;
        String name = getLocalName(url);
        if (!GlobalData.commonFromAssets && !name.startsWith("/")) {
            file = new File(GlobalData.commonResPath + name);
            if (file.isFile())
                return file;
        }
        return null;
    }

    private boolean inAssets(String url) {
        String name = getLocalName(url);
        return GlobalData.commonFromAssets && name.length() > 0 && !name.startsWith("/") && AssetsUtils.getInstance().exists(name);
    }

    private byte[] readFile(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return null;
        }
    }

    public boolean checkResDownloaded(String url) {
        if (resList.contains(url))
            return true;
        boolean found = getResFile(url) != null || inAssets(url);
        if (found)
            resList.add(url);
        return found;
    }

    // Fonts are kept where the other resources are.
    public boolean checkFontDownloaded(String url) {
        return checkResDownloaded(url);
    }

    /**
     * An asset name when the font is in the assets and commonFromAssets is set (FontFreeType then
     * reads it from the assets), otherwise a file path, which is also where a download is written.
     */
    public String getFontPath(String url) {
        if (inAssets(url))
            return getLocalName(url);
        File file = getResFile(url);
        return (file != null ? file : getDownloadFile(url)).getPath();
    }

    // Null when the resource is missing.
    public byte[] getData(String url) {
        File file = getResFile(url);
        if (file != null)
            return readFile(file);
        return inAssets(url) ? AssetsUtils.getInstance().getData(getLocalName(url)) : null;
    }

    /**
     * A downloaded resource, written under resPath. Mode 0 (useTime) and mode 1 are stored alike.
     * Null data, from a failed download, writes nothing.
     */
    public void saveResData(String url, byte[] data, boolean needEncrypt, boolean useTime) {
        if (data == null)
            return;
        saveFile(getDownloadFile(url).getPath(), data, false, needEncrypt);
        resList.add(url);
    }

    public void saveFile(String path, String text, boolean append, boolean encrypt) {
        saveFile(path, text == null ? null : text.getBytes(StandardCharsets.UTF_8), append, encrypt);
    }

    // Parent folders are made first; encrypting goes through EngineEncryption.
    public synchronized void saveFile(String path, byte[] data, boolean append, boolean encrypt) {
        if (data == null)
            return;
        File file = new File(path);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        if (encrypt)
            data = EngineEncryption.getInstance().encodeData(data);
        try (FileOutputStream os = new FileOutputStream(file, append)) {
            os.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file of a storage key, under savePath. A key that already is that path is returned as it
     * is, so a key resolved twice, or once, names the same file.
     */
    public String getFilePath(String key) {
        return key.startsWith(GlobalData.savePath) ? key : GlobalData.savePath + key;
    }

    // The text saved under a storage key, or "" when there is none.
    public String loadFile(String key) {
        byte[] data = readFile(new File(getFilePath(key)));
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    // With isSave the path is a storage key, resolved as in getFilePath; otherwise a file path.
    public void deleteFile(String path, boolean isSave) {
        new File(isSave ? getFilePath(path) : path).delete();
    }

    // The storage keys: files under savePath, by their path below it, sorted.
    public String[] getAllFile() {
        List<String> list = new ArrayList<>();
        listFiles(new File(GlobalData.savePath), "", list);
        Collections.sort(list);
        return list.toArray(new String[0]);
    }

    private void listFiles(File dir, String prefix, List<String> list) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                listFiles(file, prefix + file.getName() + "/", list);
            else
                list.add(prefix + file.getName());
        }
    }

    public Bitmap getBitmap(String url, boolean mutable) {
        return getBitmap(url, mutable, false);
    }

    // Null when the resource is missing or is not an image.
    public Bitmap getBitmap(String url, boolean mutable, boolean scaled) {
        byte[] data = getData(url);
        if (data == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = mutable;
        options.inScaled = scaled;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    // PNG keeps transparency, so the quality is not used.
    public String convertBitmapToBase64(Bitmap bitmap, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    // Saved as a resource under its name, where getBitmap and the textures find it.
    public void saveBitmap(String name, Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null)
            return;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(format, 100, bos);
        saveResData(name, bos.toByteArray(), false, false);
    }

    // Fills the atlas and skeleton bytes; either stays null when its file is missing.
    public void loadSpineData(SpineConfig config) {
        config.atlasData = getData(config.atlasURL);
        config.skeletonData = getData(config.skeletonURL);
    }

    /**
     * A file path a player can open; an asset is first copied under resPath. Null when the
     * resource is missing.
     */
    public String getMediaPath(String url) {
        File file = getResFile(url);
        if (file == null && inAssets(url)) {
            saveResData(url, AssetsUtils.getInstance().getData(getLocalName(url)), false, false);
            file = getResFile(url);
        }
        return file == null ? null : file.getAbsolutePath();
    }

    public FileInputStream getMediaStream(String url) throws IOException {
        String path = getMediaPath(url);
        if (path == null)
            throw new FileNotFoundException(url);
        return new FileInputStream(path);
    }

    public void release() {
        resList.clear();
    }
}
