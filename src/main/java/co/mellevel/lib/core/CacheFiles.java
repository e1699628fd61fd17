/*
 * Reads and writes strings and serialized lists as whole files, optionally passing the bytes
 * through VpnHelper's AES helpers. Plain string reads throw IOException. Encrypted reads return
 * null on failure, and the list methods swallow failures and return an empty list or write
 * nothing. Each write replaces the file's full contents and creates missing parent directories,
 * but a write of zero bytes is skipped. A file written by an encrypted method must be read by the
 * matching encrypted method, since the plain readers return the stored bytes as they are.
 */
package co.mellevel.lib.core;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class CacheFiles {

    public static void writeString(final String path, final String str, final String charset)
            throws IOException {
        // A null or empty charset falls back to the platform default, and reads must make the same
        // choice to get the text back.
        if (charset != null && charset.length() > 0) {
            // An empty string gives zero bytes, which writeBytes skips, so the file keeps its old
            // content.
            writeBytes(path, str.getBytes(charset));
        } else {
            writeBytes(path,
                    str.getBytes(Charset.defaultCharset().toString()));
        }
    }

    public static void writeEncryptedString(final String path, final String str, final String charset, final String encryptKey)
            throws IOException {
        if (!TextUtils.isEmpty(charset)) {
            writeEncryptedBytes(path, str.getBytes(charset), encryptKey);
        } else {
            writeEncryptedBytes(path, str.getBytes(Charset.defaultCharset().toString()), encryptKey);
        }
    }

    public static String readString(final String path, final String charset)
            throws IOException {
        if (charset != null && charset.length() > 0) {
            return new String(readBytes(path), charset);
        } else {
            return new String(readBytes(path),
                    Charset.defaultCharset().toString());
        }
    }

    public static String readEncryptedString(Context context, final String path, final String charset, String encryptKey, String prefKey)
            throws IOException {
        // context and prefKey are only passed through to VpnHelper.decryptAes; null here means the
        // file was missing or decryption failed.
        final byte[] bytes = readEncryptedBytes(context, path, encryptKey, prefKey);
        if (bytes == null) {
            return null;
        }

        if (!TextUtils.isEmpty(charset)) {
            return new String(bytes, charset);
        } else {
            return new String(bytes, Charset.defaultCharset().toString());
        }
    }

    private static byte[] readBytes(final String path) throws IOException {
        FileInputStream inputStream = null;
        try {
            File file = new File(path);
            inputStream = new FileInputStream(file);
            FileChannel channel = inputStream.getChannel();
            // Maps the whole file read-only and copies it into an array sized from the channel,
            // and a missing file throws FileNotFoundException.
            MappedByteBuffer byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            // The int cast limits this to files no larger than Integer.MAX_VALUE bytes.
            byte[] bytes = new byte[(int) channel.size()];
            byteBuffer.get(bytes);
            return bytes;
        } finally {
            if (inputStream != null) inputStream.close();
        }
    }

    private static void writeBytes(final String path, final byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) return;

        FileOutputStream outputStream = null;
        try {
            File file = new File(path);
            // Parent directories are created first so a cache path inside a new folder can be
            // opened.
            file.getParentFile().mkdirs();
            // FileOutputStream truncates the file, so it holds only the new bytes afterwards.
            outputStream = new FileOutputStream(path);
            outputStream.write(bytes);
        } finally {
            if (outputStream != null) outputStream.close();
        }
    }

    private static byte[] readEncryptedBytes(Context context, final String path, String encryptKey, String prefKey) {
        File file = new File(path);
        // A missing file is reported as null rather than as an exception, unlike readBytes.
        if (!file.exists()) {
            return null;
        }

        FileChannel channel;
        MappedByteBuffer byteBuffer;
        try {
            file = new File(path);

            try (FileInputStream fis = new FileInputStream(file)) {
                channel = fis.getChannel();
                byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                byte[] bytes = new byte[(int) channel.size()];
                byteBuffer.get(bytes);
                return VpnHelper.decryptAes(context, bytes, encryptKey, prefKey);
            }
        } catch (Exception ignore) {
        }
        // Any failure, decryption errors included, ends here with null.
        return null;
    }

    private static void writeEncryptedBytes(final String path, final byte[] bytes, String encryptKey) {
        if (bytes == null || bytes.length == 0) return;

        File file = new File(path);
        file.getParentFile().mkdirs();
        // The file is truncated when the stream opens, before encryption runs, so a null result
        // from encryptAes leaves an empty file.
        try (FileOutputStream fos = new FileOutputStream(path)) {
            byte[] encryptedBytes = VpnHelper.encryptAes(bytes, encryptKey);
            if (encryptedBytes != null) {
                fos.write(encryptedBytes);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The list goes through Java serialization, so every element must be Serializable; otherwise
     * the exception is swallowed and nothing is written.
     */
    public static <T> void writeEncryptedList(String path, List<T> list, String encryptKey) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutput oos = new ObjectOutputStream(bo);
            oos.writeObject(list);
            oos.flush();
            // The bytes are taken after flush so that the object stream's buffered data is
            // included.
            byte[] bytes = bo.toByteArray();
            oos.close();
            bo.close();
            writeEncryptedBytes(path, bytes, encryptKey);
        } catch (Exception ignore) {
        }
    }

    public static <T> void writeList(String path, List<T> list) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutput oos = new ObjectOutputStream(bo);
            oos.writeObject(list);
            oos.flush();
            byte[] bytes = bo.toByteArray();
            oos.close();
            bo.close();
            writeBytes(path, bytes);
        } catch (Exception ignore) {
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> readEncryptedList(Context context, String path, String encryptKey, String prefKey) {
        ArrayList<T> list = new ArrayList<>();

        File file = new File(path);
        if (!file.exists()) {
            return list;
        }

        try {
            byte[] bytes = readEncryptedBytes(context, path, encryptKey, prefKey);
            if (bytes == null) return list;

            ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bi);
            // readObject must yield an ArrayList; any other type fails the cast, and the exception
            // leaves the list empty.
            list.addAll((ArrayList<T>) ois.readObject());
            ois.close();
            bi.close();
        } catch (Exception ignore) {
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> readList(String path) {
        ArrayList<T> list = new ArrayList<>();

        File file = new File(path);
        if (!file.exists()) {
            return list;
        }

        try {
            byte[] bytes = readBytes(path);
            if (bytes == null) return list;

            ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bi);
            list.addAll((ArrayList<T>) ois.readObject());
            ois.close();
            bi.close();
        } catch (Exception ignore) {
        }
        return list;
    }
}
