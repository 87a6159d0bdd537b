/*
 * Downloads a URL to the file at mToPath, optionally checks its CRC32, then extracts its zip
 * entries into that file's parent directory on a background thread. doInBackground runs the three
 * steps in order and stops at the first failure. Progress, errors and completion go to the Unity
 * object "PlatformPatcher" through UnitySendMessage, each message tagged with the sequence number.
 * The download fills progress from 0 to 0.90 and extraction fills the rest. The downloaded archive
 * is deleted before the download, on any reported error, and when the task ends, so it never
 * remains afterwards.
 */
package com.sylevan.android;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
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
	private static final int TIMEOUT_MS = 5000;
	private static final int BUFFER_SIZE = 4096;

	/**
	 * These codes travel as the second colon-separated field of each CallbackError message.
	 */
	private static final String FAILED_TO_CHECK_CRC_OF_ASSET = "11";
	private static final String FAILED_TO_SAVE_ASSET_FILE = "12";
	private static final String FAILED_TO_DOWNLOAD_ASSET_FILE = "13";
	private static final String INSUFFICIENT_DISK_SPACE = "14";

	private final String mFromUrl;
	private final String mToPath;
	/**
	 * Compared against the CRC32 cast to int; the value -1 turns the check off.
	 */
	private final int mCrc;
	/**
	 * Prefixes every message sent to Unity so the receiver can match it to this task.
	 */
	private final int mSequenceNumber;

	public DownloadUnzipTask(String fromUrl, String toPath, int crc, int sequenceNumber) {
		mFromUrl = fromUrl;
		mToPath = toPath;
		mCrc = crc;
		mSequenceNumber = sequenceNumber;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		// Each step reports its own error before returning false, so only the success path needs a
		// message here.
		if (downloadFile()) {
			if (checkCrc()) {
				if (unzipFile())
				{
					UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackFinished", String.valueOf(mSequenceNumber));
				}
			}
		}

		// delete temporary file if it exists
		deleteTemporaryFile();
		return null;
	}

	private boolean downloadFile() {
		boolean result = false;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		// delete temporary file
		deleteTemporaryFile();

		try {
			File toFile = new File(mToPath);
			// make sure parent directories exist
			File toDir = toFile.getParentFile();
			// The mkdirs result is ignored; if the directory is missing, opening the output stream
			// throws and the catch reports the failure.
			toDir.mkdirs();

			URL fromUrl = new URL(mFromUrl);
			URLConnection connection = fromUrl.openConnection();
			// A connect or read that stalls for 5 seconds throws and ends as
			// FAILED_TO_DOWNLOAD_ASSET_FILE.
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);

			// Is -1 when the server sends no length; the space check then passes on any nonzero
			// free space, and no download progress is sent.
			final int totalSize = connection.getContentLength();

			// ensure we have enough space
			if (!checkAvailableSpace(toFile.getParent(), totalSize))
				return false;

			inputStream = new BufferedInputStream(connection.getInputStream());
			outputStream = new FileOutputStream(toFile);

			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead;
			int progressSize = 0;

			while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
				progressSize += bytesRead;
				// For example, 2,000 of 10,000 bytes gives 0.90 × 0.2 = 0.18.
				float progress = 0.90f * progressSize / totalSize;
				if (totalSize > 0)
					sendProgress(progress);
			}

			result = true;
		} catch (Exception e) {
			// sendError also deletes the partly written file.
			sendError(FAILED_TO_DOWNLOAD_ASSET_FILE, e.toString());
		} finally {
			// The non-short-circuit | makes both closes run even when the first fails; a close
			// failure turns a finished download into a failure.
			if (!safeClose(outputStream) | !safeClose(inputStream)) {
				sendError(FAILED_TO_DOWNLOAD_ASSET_FILE, "Exception while closing connection");
				result = false;
			}
		}

		return result;
	}

	private boolean checkCrc() {
		// if the expected Crc32 value is -1, skip CRC check
		if (mCrc == -1)
			return true;

		boolean result = false;
		FileInputStream inputStream = null;
		CRC32 checkSum = new CRC32();

		try {
			inputStream = new FileInputStream(mToPath);
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead;

			while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
				checkSum.update(buffer, 0, bytesRead);
			}

			result = true;
		} catch (IOException e) {
			Log.e("DownloadUnzipTask", "Exception during checkCrc()", e);
			sendError(FAILED_TO_CHECK_CRC_OF_ASSET, e.toString());
		} finally {
			safeClose(inputStream);
		}

		// getValue is an unsigned 32-bit value in a long, and the cast keeps its low 32 bits, so
		// 3,000,000,000 becomes -1,294,967,296, matching the signed form of mCrc.
		int crc = (int) checkSum.getValue();

		// This branch also runs after a read error, so that case reports two errors.
		if (!result || mCrc != crc) {
			sendError(FAILED_TO_CHECK_CRC_OF_ASSET, String.format(Locale.US, "Mismatch! %d vs %d", mCrc, crc));
			return false;
		}

		return true;
	}

	private boolean checkAvailableSpace(String dirPath, long requiredSize) {
		long availableSpace = getAvailableBytes(dirPath);
		// The test is strict: free space exactly equal to the required size fails.
		if (availableSpace > requiredSize)
			return true;

		sendError(INSUFFICIENT_DISK_SPACE, String.format("Required %d but have %d", requiredSize, availableSpace));
		return false;
	}

	private boolean unzipFile() {
		boolean result = true;
		ZipFile zipFile = null;
		// Entries are extracted relative to the archive's own directory.
		File rootPath = new File(mToPath).getParentFile();
		Log.d("DownloadUnzipTask", "Unzipping file at: " + mToPath);
		try
		{
			zipFile = new ZipFile(mToPath);
			int totalFiles = zipFile.size();
			int file = 0;

			Enumeration zipEntries = zipFile.entries();
			while(zipEntries.hasMoreElements()) {
				ZipEntry entry = ((ZipEntry)zipEntries.nextElement());
				File destination = new File(rootPath, entry.getName());
				file++;
				// Since 0.10f × file is float math, the third of four entries gives 0.90 + 0.075 =
				// 0.975.
				float progress = 0.90f + (0.10f * file / totalFiles);
				sendProgress(progress);

				// Directory entries still advance progress but create nothing; folders come from
				// mkdirs on file entries.
				if(entry.isDirectory()) {
					continue;
				}

				InputStream inputStream = null;
				OutputStream outputStream = null;
				String parentPath = destination.getParent();
				// reject entries that would be extracted outside the target directory
				if (!destination.getCanonicalPath().startsWith(rootPath.getCanonicalPath() + File.separator)) throw new SecurityException("zip entry path is outside target directory: " + entry.getName());
				destination.getParentFile().mkdirs();

				// Space is checked per entry against the size recorded in the archive; the helper
				// has already reported a shortfall.
				if (!checkAvailableSpace(parentPath, entry.getSize())) {
					result = false;
					break;
				}
				try {
					inputStream = zipFile.getInputStream(entry);
					outputStream = new FileOutputStream(destination);
					byte[] buffer = new byte[BUFFER_SIZE];
					int bytesRead;

					while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1)
						outputStream.write(buffer, 0, bytesRead);
				} catch (IOException e) {
					// The error is reported here and the result flag stops the loop after the
					// streams close.
					sendError(FAILED_TO_SAVE_ASSET_FILE, e.toString());
					result = false;
					Log.e("DownloadUnzipTask", "Exception extracting entry: " + entry.getName(), e);
				} finally {
					safeClose(inputStream);
					safeClose(outputStream);
				}

				if (!result)
					break;
			}
		}
		catch (Exception e)
		{
			// This also catches the SecurityException from the path check and failures opening the
			// archive.
			result = false;
			sendError(FAILED_TO_SAVE_ASSET_FILE, e.toString());
			Log.e("DownloadUnzipTask", "Exception unzipping file " + mToPath, e);
		} finally {
			try {
				// If the ZipFile constructor threw, zipFile is null and the resulting exception is
				// only logged here.
				zipFile.close();
			} catch (Exception e) {
				Log.e("DownloadUnzipTask", "Exception closing zipfile", e);
			}
		}

		return result;
	}
	
	private void sendProgress(float progress) {
		// The payload is "sequence:progress", for example "3:0.975".
		UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackProgress", String.format("%s:%s", mSequenceNumber, progress));
	}

	private void sendError(String code, String msg) {
		// The payload is "sequence:code:path:message". It deletes the archive, so any error
		// discards the download.
		UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackError", String.format("%s:%s:%s:%s", mSequenceNumber, code, mToPath, msg));
		deleteTemporaryFile();
	}

	/**
	 * Returns false only when close throws; a null stream counts as closed.
	 */
	private static boolean safeClose(Closeable stream) {
		if (stream == null)
			return true;

		try {
			stream.close();
			return true;
		} catch (Exception e) {
			Log.e("DownloadUnzipTask", "Exception while closing " + stream.getClass().getSimpleName(), e);
			return false;
		}
	}

	private void deleteTemporaryFile() {
		File file = new File(mToPath);
		if (file.exists())
			file.delete();
	}

	/**
	 * StatFs.getAvailableBytes needs API level 18, so the lint check is suppressed here.
	 */
	@SuppressLint("NewApi")
	private static long getAvailableBytes(String path) {
		StatFs statFs = new StatFs(path);
		return statFs.getAvailableBytes();
	}

}
