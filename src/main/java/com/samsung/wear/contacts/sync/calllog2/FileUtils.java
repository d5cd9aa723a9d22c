/*
 * Handles sync files in the app's private files directory. unzipFile extracts the first zip entry
 * there. classifyFile maps a file name's prefix to a SyncDataType. writeDecryptedFile replaces a
 * profile file's Base64 AES/CBC ciphertext with Base64 of the plaintext, and readEncodedFile
 * Base64-decodes a file's text into a String. I/O and cipher exceptions are caught and logged
 * through SettingsFacade, giving null, empty-string or no-op results instead of throwing.
 */
package com.samsung.wear.contacts.sync.calllog2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.samsung.wear.contacts.sync.enums.SyncDataType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileUtils {
    /**
     * Takes a file path, not the ciphertext itself: the file's text is Base64-decoded and then
     * decrypted. Returns null when the key is null or any listed cipher exception occurs.
     */
    private static byte[] decryptContent(String content, byte[] key) {
        byte[] decrypted = null;
        if (key == null) {
            return null;
        }
        // CBC with AES needs an IV of exactly one 16-byte block; another length would raise
        // InvalidAlgorithmParameterException at init.
        IvParameterSpec keyFromEndPoint = new IvParameterSpec(
                new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // AES accepts only 16-, 24- or 32-byte keys; any other length ends in a caught
            // InvalidKeyException and a null result.
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, 0, key.length, "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, keyFromEndPoint);
            byte[] decrypted64 = Base64.decode(readFileText(content), Base64.DEFAULT);
            // doFinal removes the PKCS5 padding; a wrong key or damaged data usually surfaces here
            // as BadPaddingException, which is logged and yields null.
            decrypted = cipher.doFinal(decrypted64);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
            SettingsFacade.info("FileUtil", "cipher error: " + e);
        }
        return decrypted;
    }

    /**
     * Works only for profile files and rewrites the same path in place, so afterwards the file
     * holds Base64 plaintext that readEncodedFile can read. If decryption fails, the file is left
     * untouched.
     */
    public static void writeDecryptedFile(String filePath, byte[] keyData, boolean isProfile) {
        if (!isProfile) {
            return;
        }
        byte[] decryptedData = decryptContent(filePath, keyData);
        if (decryptedData == null) {
            SettingsFacade.info("FileUtil", "decrypt data is null!");
            return;
        }
        File file = new File(filePath);
        SettingsFacade.debug("FileUtil", "decrypt file name: " + file.getName());
        // Opening a FileOutputStream truncates the file, which is why decryption must finish
        // before this point.
        try (FileOutputStream writer = new FileOutputStream(file)) {
            byte[] encryptedContent = Base64.encode(decryptedData, Base64.DEFAULT);
            writer.write(encryptedContent);
        } catch (IOException e) {
            SettingsFacade.info("FileUtil", "io exception! " + e);
        }
    }

    public static boolean deleteFile(String filePath) {
        return new File(filePath).delete();
    }

    /**
     * filePath must begin with the files directory path plus a slash, because that many characters
     * are cut off blindly. A shorter path throws StringIndexOutOfBoundsException. For example,
     * with files dir /data/x/files, the path /data/x/files/SALogsJSONFile1.json leaves
     * SALogsJSONFile1.json and returns LOGS.
     */
    public static SyncDataType classifyFile(Context context, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return SyncDataType.INVALID;
        }
        String dirPath = context.getFilesDir().getAbsolutePath() + "/";
        String fileName = filePath.substring(dirPath.length());
        if (fileName.startsWith("SAContactJSONFile")) {
            return SyncDataType.CONTACTS;
        }
        if (fileName.startsWith("SAProfileJSONFile")) {
            return SyncDataType.PROFILE;
        }
        if (fileName.startsWith("SALogsJSONFile")) {
            return SyncDataType.LOGS;
        }
        if (fileName.startsWith("SAEmergencyJSONFile")) {
            return SyncDataType.EMERGENCY;
        }
        SettingsFacade.info("FileUtil", "invalid file! : " + fileName);
        return SyncDataType.INVALID;
    }

    public static String readEncodedFile(String path) {
        // The decoded bytes become a String in the platform default charset.
        byte[] decoded = Base64.decode(readFileText(path), Base64.DEFAULT);
        return new String(decoded);
    }

    /**
     * Reads in 1024-byte chunks and turns each chunk into text on its own. On IOException it logs
     * and returns whatever was read before the failure.
     */
    private static String readFileText(String path) {
        StringBuilder rawContent = new StringBuilder();
        try (FileInputStream stream = new FileInputStream(path)) {
            BufferedInputStream bufferedReader = new BufferedInputStream(stream);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = bufferedReader.read(buffer);
                if (-1 == read) {
                    break;
                }
                rawContent.append(new String(buffer, 0, read));
            }
            stream.close();
            bufferedReader.close();
        } catch (IOException e) {
            SettingsFacade.info("FileUtil", "io exception! " + e);
        }
        return rawContent.toString();
    }

    // Extracts the first entry of the zip into the files directory and deletes the zip on success
    public static String unzipFile(Context context, String zipPath) {
        // Only the name is checked. A file that ends in .zip but is not a valid archive is caught
        // later, as an IOException or as having no entry.
        if (!zipPath.endsWith(".zip")) {
            SettingsFacade.warning("FileUtil", "it is not zip file!");
            return "";
        }
        String destPath = "";
        try (FileInputStream fis = new FileInputStream(zipPath)) {
            try (ZipInputStream zis = new ZipInputStream(fis)) {
                // Only the first entry is extracted; any later entries are ignored.
                ZipEntry zipEntry = zis.getNextEntry();
                if (zipEntry != null) {
                    String fileName = zipEntry.getName();
                    File dest = new File(context.getFilesDir().getAbsolutePath());
                    if (!dest.exists()) {
                        SettingsFacade.debug("FileUtil", "result: " + dest.mkdirs());
                    }
                    File destFile = new File(dest + "/" + fileName);
                    // Reject entries that would be written outside the files directory
                    if (!destFile.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) {
                        SettingsFacade.info("FileUtil", "invalid zip entry: " + fileName);
                        return "";
                    }
                    SettingsFacade.debug("FileUtil", "unzipped file name: " + destFile.getName());
                    try (FileOutputStream readBytes = new FileOutputStream(destFile)) {
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int len = zis.read(buffer);
                            // ZipInputStream.read returns -1 at the end of the entry; stopping on
                            // 0 as well ends the copy then too.
                            if (len <= 0) {
                                break;
                            }
                            readBytes.write(buffer, 0, len);
                        }
                        fis.close();
                        zis.close();
                        readBytes.close();
                    }
                    // destPath is set only after the copy completes, so any failure before it
                    // leaves an empty result.
                    destPath = destFile.getAbsolutePath();
                } else {
                    String zipFilePath;
                    try {
                        // With no slash in the path, lastIndexOf gives -1, so the whole path is
                        // logged.
                        zipFilePath = zipPath.substring(zipPath.lastIndexOf("/") + 1);
                    } catch (StringIndexOutOfBoundsException e) {
                        zipFilePath = "";
                    }
                    SettingsFacade.info("FileUtil", "there is no entry in zip file. zipFilePath: " + zipFilePath);
                }
            }
        } catch (IOException e2) {
            SettingsFacade.info("FileUtil", "io exception! " + e2);
        }
        // The zip is deleted only after a successful extraction, so a failed attempt keeps the
        // source file.
        if (!destPath.isEmpty()) {
            SettingsFacade.debug("FileUtil", "delete file: " + deleteFile(zipPath));
        }
        return destPath;
    }
}
