/*
 * Fetches a zip archive from a URL to a local path, optionally verifies its CRC32, extracts it
 * into the archive's own directory, and then deletes the archive, all on an AsyncTask background
 * thread. doInBackground chains downloadFile, checkCrc and unzipFile so each step runs only after
 * the previous one succeeds, and it removes the archive whatever the outcome. Progress from 0 to
 * 0.9 covers the download and 0.9 to 1.0 the extraction. Progress, errors and completion go to the
 * Unity object "PlatformPatcher" as colon-separated strings that begin with the sequence number,
 * and every error report also deletes the archive.
 */
package com.sylevan.chrono;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadUnzipTask extends AsyncTask<Void, Void, Void> {

    /**
     * Error codes sent as the second field of CallbackError messages, so the receiver can tell
     * which stage failed.
     */
    private static final String FAILED_TO_CHECK_CRC_OF_ASSET = "11";
    private static final String FAILED_TO_SAVE_ASSET_FILE    = "12";
    private static final String FAILED_TO_DOWNLOAD_ASSET_FILE = "13";
    private static final String INSUFFICIENT_DISK_SPACE       = "14";
    /**
     * Chunk size in bytes for the download, CRC and extraction loops.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Used as both the connect and the read timeout; a longer stall throws inside downloadFile and
     * is reported as FAILED_TO_DOWNLOAD_ASSET_FILE.
     */
    private static final int TIMEOUT_MS  = 5000;

    /**
     * mToPath is both where the archive is saved and, through its parent directory, where its
     * entries go; a crc of -1 disables verification.
     */
    public DownloadUnzipTask(String fromUrl, String toPath, int crc, int sequenceNumber) {
        mFromUrl        = fromUrl;
        mToPath         = toPath;
        mCrc            = crc;
        mSequenceNumber = sequenceNumber;
    }

    /**
     * Downloads, checks and unpacks the downloaded file. Notifies of any failures in the process.
     */
    protected Void doInBackground(Void... voids) {
        // The short-circuit order means the CRC is checked only on a completed download and
        // extraction runs only on a verified file; CallbackFinished carries just the sequence
        // number, e.g. "7".
        if (downloadFile() && checkCrc() && unzipFile()) {
            String progress = String.valueOf(mSequenceNumber);
            UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackFinished", progress);
        }
        // Also runs on success, so the archive does not stay on disk after its contents are
        // extracted.
        deleteTemporaryFile();
        return null;
    }

    /**
    * Close the given resource stream.
    * @param stream Any subclass of Closeable
    * @return false if there were errors, else true
    */
    private static boolean safeClose(Closeable stream) {
        boolean success = true;
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            // stream is non-null here, since close() is called only on a non-null stream.
            String name = stream.getClass().getSimpleName();
            Log.e("DownloadUnzipTask", "Exception while closing " + name, e);
            success = false;
        }
        return success;
    }

    @SuppressLint("NewApi")
    private static long getAvailableBytes(String path) {
        StatFs stats = new StatFs(path);

        // getAvailableBlocks and getBlockSize were deprecated in API 18, switch to getAvailableBytes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stats.getAvailableBytes();
        } else {
            // Before API 18, free space is the free block count times the block size, both widened
            // to long first; e.g. 1,000,000 blocks of 4096 bytes gives 4,096,000,000, which would
            // overflow int.
            return (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();
        }
    }

    private boolean checkAvailableSpace(String path, long requiredBytes) {
        long available = getAvailableBytes(path);
        // Equality counts as not enough space, so 1000 bytes required with exactly 1000 free
        // fails.
        if (available <= requiredBytes) {
            String message = String.format("Required %d but have %d", requiredBytes, available);
            sendError(INSUFFICIENT_DISK_SPACE, message);
            return false;
        }
        return true;
    }

    /**
     * Download the file located at mFromUrl and save it to mToPath.
     * @return success
     */
    private boolean downloadFile() {
        InputStream input = null;
        OutputStream output = null;
        boolean success = true;
        // Clears any leftover file from an earlier attempt before writing.
        deleteTemporaryFile();
        try {
            File destination = new File(mToPath);
            // The mkdirs result is ignored; if the directory cannot be made, opening the output
            // stream fails and is reported as a download error.
            destination.getParentFile().mkdirs();
            URL url = new URL(mFromUrl);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            // Get file size in bytes
            int length = connection.getContentLength();

            // getContentLength gives -1 when the size is unknown, and any non-negative free space
            // exceeds -1, so the check then passes.
            if (!checkAvailableSpace(destination.getParent(), length)) {
                // The finally block still runs on this return; closing the still-null streams
                // succeeds, so no second error is sent.
                return false;
            }

            // Download file
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(destination);

            byte data[] = new byte[BUFFER_SIZE];
            int total = 0;
            int count;
            while ((count = input.read(data, 0, BUFFER_SIZE)) != -1) {
                output.write(data, 0, count);
                total += count;
                // Scales to 0–0.9; e.g. 2048 of 4096 bytes gives 0.45. Without a length (-1) no
                // progress is sent.
                float progress = (total * 0.9f) / length;
                if (length > 0) {
                    sendProgress(progress);
                }
            }
        } catch (Exception e) {
            sendError(FAILED_TO_DOWNLOAD_ASSET_FILE, e.toString());
            success = false;
        } finally {
            // Non-short-circuit & makes sure the input is closed even when closing the output
            // fails.
            if (!(safeClose(output) & safeClose(input))) {
                sendError(FAILED_TO_DOWNLOAD_ASSET_FILE, "Exception while closing connection");
                success = false;
            }
        }
        return success;
    }
    
    /**
     * Checks the downloaded CRC against the given CRC code.
     * @return true if the CRC codes match, false otherwise
     */
    private boolean checkCrc() {
        // -1 is the caller's marker for no CRC, so the file is accepted without verification.
        if (mCrc == -1) {
            // No CRC given; skip this step
            return true;
        }
        CRC32 crc32 = new CRC32();
        int codeToCompare;
        
        boolean ioExceptionOccurred = false;
        FileInputStream input = null;
        try {
            input = new FileInputStream(mToPath);
            byte data[] = new byte[BUFFER_SIZE];
            while (true) {
                int count = input.read(data, 0, BUFFER_SIZE);
                if (count == -1)
                    break;
                crc32.update(data, 0, count);
            }
        } catch (IOException e) {
            ioExceptionOccurred = true;
            Log.e("DownloadUnzipTask", "Exception during checkCrc()", e);
            String message = e.toString();
            sendError(FAILED_TO_CHECK_CRC_OF_ASSET, message);
        } finally {
            safeClose(input);
        }
        // CRC32 yields an unsigned 32-bit value in a long; the cast keeps the low 32 bits as a
        // signed int to match mCrc, e.g. 0xFFFFFFFE becomes -2.
        codeToCompare = (int) crc32.getValue();

        // After a read failure, the message compares against the CRC of only the bytes read so
        // far.
        if (ioExceptionOccurred || mCrc != codeToCompare) {
            String message = String.format(Locale.US, "Mismatch! %d vs %d", mCrc, codeToCompare);
            sendError(FAILED_TO_CHECK_CRC_OF_ASSET, message);
            return false;
        } else {
            return true;
        }
    }

    private boolean unzipFile() {
        File destinationDirectory = new File(mToPath).getParentFile();
        boolean success = true;
        ZipFile zip = null;
        Log.d("DownloadUnzipTask", "Unzipping file at: " + mToPath);
        try {
            zip = new ZipFile(mToPath);
            int numFiles = zip.size();
            int numProcessed = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            // The success test ends the loop at the first failed entry; the continue statements
            // below rely on it to stop extraction.
            while (entries.hasMoreElements() && success) {
                ZipEntry file = entries.nextElement();
                File entry = new File(destinationDirectory, file.getName());

                numProcessed++;
                // Directory entries are counted too; e.g. the 2nd of 4 entries sends 0.95 and the
                // last sends 1.0.
                float progress = 0.9f + (numProcessed * 0.1f / numFiles);
                sendProgress(progress);

                if (file.isDirectory()) {
                    continue;
                }

                // Reject entries that would be written outside the destination directory
                String directoryPath = destinationDirectory.getCanonicalPath() + File.separator;
                // Canonical paths resolve ".." and links, so an entry named "../x" lands outside
                // and is refused; the trailing separator keeps a sibling directory whose name
                // merely starts with the same text from matching.
                if (!entry.getCanonicalPath().startsWith(directoryPath)) {
                    sendError(FAILED_TO_SAVE_ASSET_FILE, "Invalid entry: " + file.getName());
                    success = false;
                    continue;
                }
                
                entry.getParentFile().mkdirs();
                // getSize returns -1 when the archive does not record the entry's size, and that
                // passes the space check.
                if (!checkAvailableSpace(entry.getParent(), file.getSize())) {
                    success = false;
                    continue;
                }
                InputStream input = null;
                FileOutputStream output = null;
                try {
                    input = zip.getInputStream(file);
                    output = new FileOutputStream(entry);
                    byte data[] = new byte[BUFFER_SIZE];
                    while (true) {
                        int count = input.read(data, 0, BUFFER_SIZE);
                        if (count == -1)
                            break;
                        output.write(data, 0, count);
                    }
                } catch (IOException e) {
                    sendError(FAILED_TO_SAVE_ASSET_FILE, e.toString());
                    Log.e("DownloadUnzipTask", "Exception extracting entry: " + file.getName(), e);
                    success = false;
                } finally {
                    // Both streams are closed per entry, so each file handle is released before
                    // the next entry opens.
                    safeClose(input);
                    safeClose(output);
                }
            }
        } catch (Exception e) {
            sendError(FAILED_TO_SAVE_ASSET_FILE, e.toString());
            Log.e("DownloadUnzipTask", "Exception unzipping file " + mToPath, e);
            success = false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                    Log.e("DownloadUnzipTask", "Exception closing zipfile", e);
                }
            }
        }
        
        return success;
    }

    private void deleteTemporaryFile() {
        File temp = new File(mToPath);
        // The delete result is ignored; this runs before the download, on every error and at the
        // end of the task.
        if (temp.exists()) {
            temp.delete();
        }        
    }

    private void sendProgress(float progress) {
        // Sent as "sequence:progress", e.g. "7:0.45".
        String message = String.format("%s:%s", String.valueOf(mSequenceNumber), String.valueOf(progress));
        UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackProgress", message);
    }

    private void sendError(String errorType, String detail) {
        // Sent as "sequence:code:path:detail"; the detail may itself contain colons, so only the
        // first three separators mark fields.
        String message = String.format("%s:%s:%s:%s", String.valueOf(mSequenceNumber), errorType, mToPath, detail);
        UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackError", message);
        // Removes the archive, but entries already extracted before the error stay on disk.
        deleteTemporaryFile();
    }

    private final String mFromUrl;
    private final String mToPath;
    private final int mCrc;
    private final int mSequenceNumber;
}
