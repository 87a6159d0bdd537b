/*
 * Extracts a zip archive that is already on disk into the archive's parent directory on a
 * background thread, then deletes the archive. unzipFile reports progress from 0 to 1 per entry to
 * the Unity object "PlatformPatcher". It stops at the first entry that fails its path check, space
 * check or copy, and reports that through sendError, which also removes the archive. On success
 * doInBackground sends CallbackFinishedExtraction with the sequence number.
 */
package com.sylevan.android;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipTask extends AsyncTask<Void, Void, Void> { 
	private static final int BUFFER_SIZE = 4096;

	private static final String FAILED_TO_SAVE_ASSET_FILE = "12";
	private static final String INSUFFICIENT_DISK_SPACE = "14";

	private final String mToPath;
	private final int mSequenceNumber;

	public UnzipTask(String toPath, int sequenceNumber) {
		mToPath = toPath;
		mSequenceNumber = sequenceNumber;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		// The archive is deleted afterwards whether extraction succeeded or not.
		if (unzipFile())
		{
			UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackFinishedExtraction", String.valueOf(mSequenceNumber));
		}
		// delete temporary file if it exists
		deleteTemporaryFile();
		return null;
	}

	private boolean checkAvailableSpace(String dirPath, long requiredSize) {
		long availableSpace = getAvailableBytes(dirPath);
		// The test is strict: exactly enough free space is reported as insufficient.
		if (availableSpace > requiredSize)
			return true;
		sendError(INSUFFICIENT_DISK_SPACE, String.format("Required %d but have %d", requiredSize, availableSpace));
		return false;
	}

	private boolean unzipFile() {
		boolean result = true;
		ZipFile zipFile = null;
		File rootPath = new File(mToPath).getParentFile();
		Log.d("UnzipTask", "Unzipping file at: " + mToPath);
		try
		{
			zipFile = new ZipFile(mToPath);
			int totalFiles = zipFile.size();
			// A float counter makes the division below floating-point, so the third of four
			// entries gives 0.75; here extraction spans the whole 0 to 1 range.
			float file = 0;

			Enumeration zipEntries = zipFile.entries();
			while(zipEntries.hasMoreElements()) {
				ZipEntry entry = ((ZipEntry)zipEntries.nextElement());
				File destination = new File(rootPath, entry.getName());
				file++;
				// Reset for every entry; only the failure paths below set it false, and each of
				// them ends the loop.
				result = true;

				float progress = file / totalFiles;
				sendProgress(progress);

				// Directory entries count toward progress but are otherwise skipped; parent
				// folders come from mkdirs.
				if(entry.isDirectory()) {
					continue;
				}

				InputStream inputStream = null;
				OutputStream outputStream = null;
				// reject entries that would be extracted outside the target directory
				if (!destination.getCanonicalPath().startsWith(rootPath.getCanonicalPath() + File.separator)) throw new SecurityException("zip entry path is unsecured: " + entry.getName());
				destination.getParentFile().mkdirs();
				// Checks the entry's recorded size against free space in its own target folder.
				if (!checkAvailableSpace(destination.getParent(), entry.getSize())) {
					result = false;
					break;
				}

				// The SecurityException from the path check is thrown before this try, so the
				// outer catch handles it.
				try {
					inputStream = zipFile.getInputStream(entry);
					outputStream = new FileOutputStream(destination);
					byte[] buffer = new byte[BUFFER_SIZE];
					int bytesRead;

					while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1)
						outputStream.write(buffer, 0, bytesRead);
				} catch (IOException e) {
					result = false;
					sendError(FAILED_TO_SAVE_ASSET_FILE, e.toString());
					Log.e("UnzipTask", "Exception extracting entry: " + entry.getName(), e);
				} catch (SecurityException e) {
					result = false;
					sendError(FAILED_TO_SAVE_ASSET_FILE, e.toString());
					Log.e("UnzipTask", "Exception extracting entry: " + entry.getName(), e);
				} finally {
					safeClose(inputStream);
					safeClose(outputStream);
				}

				// Ends extraction at the first failed entry; entries already written stay on disk.
				if (!result)
					break;
			}
		}
		catch (Exception e)
		{
			result = false;
			sendError(FAILED_TO_SAVE_ASSET_FILE, e.toString());
			Log.e("UnzipTask", "Exception unzipping file " + mToPath, e);
		} finally {
			try {
				// If the ZipFile constructor threw, zipFile is null and the resulting exception is
				// only logged.
				zipFile.close();
			} catch (Exception e) {
				Log.e("UnzipTask", "Exception closing zipfile", e);
			}
		}
		// This is logged on failure as well as success.
		Log.d("UnzipTask", "Unzipped file at: " + mToPath);
		return result;
	}

	private void sendProgress(float progress) {
		UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackProgress", String.format("%s:%s", mSequenceNumber, progress));
	}

	private void sendError(String code, String msg) {
		// The payload is "sequence:code:path:message"; the archive is deleted as each error is
		// reported.
		UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackError", String.format("%s:%s:%s:%s", mSequenceNumber, code, mToPath, msg));
		deleteTemporaryFile();
	}

	private static boolean safeClose(Closeable stream) {
		if (stream == null)
			return true;

		try {
			stream.close();
			return true;
		} catch (Exception e) {
			Log.e("UnzipTask", "Exception while closing " + stream.getClass().getSimpleName(), e);
			return false;
		}
	}

	private void deleteTemporaryFile() {
		File file = new File(mToPath);
		if (file.exists())
			file.delete();
	}

	@SuppressLint("NewApi")
	private static long getAvailableBytes(String path) {
		StatFs statFs = new StatFs(path);
		return statFs.getAvailableBytes();
	}

}
