/*
 * Tests the game's calls into ChronoUtil and the download and unzip tasks, reading their answers
 * back as logged Unity messages. A loopback HTTP server serves the zip each test builds. The tasks
 * report progress, completion or numbered errors to PlatformPatcher, extract beside the zip and
 * delete it, and refuse a wrong CRC or an entry that leaves the target folder.
 */
package com.sylevan.chrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;
import com.sylevan.android.UnzipTask;
import com.unity3d.player.UnityPlayer;

import io.seltavex.android.sdk.SdkTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** The game's calls through UnityPlayer.currentActivity; answers come back as Unity messages. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {

	/**
	 * A fresh folder for each test holds every zip and extraction, so nothing carries over between
	 * tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	private HttpServer assets;
	private byte[] served;

	@Before
	public void startGame() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// Clearing the singleton makes Instance build a new one for this test's activity.
		ChronoUtil.instance_ = null;
		// Gives the folder file-system stats of 100000 blocks in total, free and available, for
		// any code that asks how much room is left.
		ShadowStatFs.registerStats(folder.getRoot(), 100000, 100000, 100000);
		// the asset server can't be had here: this one serves the zip a test makes, at /bundle.zip
		assets = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Serves whatever served holds when the request arrives, so a test sets it before starting
		// a download. Other paths, such as /missing.zip, match no context and get the server's 404
		// answer.
		assets.createContext("/bundle.zip", exchange -> {
			exchange.sendResponseHeaders(200, served.length);
			exchange.getResponseBody().write(served);
			exchange.close();
		});
		assets.start();
	}

	@After
	public void stopAssets() {
		assets.stop(0);
	}

	private String url(String path) {
		// Creating the server with port 0 let the system choose a port; the port actually in use
		// is read here.
		return "http://127.0.0.1:" + assets.getAddress().getPort() + path;
	}

	/**
	 * Arguments alternate entry name and text, so zip("a.txt", "alpha") makes one entry; an odd
	 * count fails on the missing text.
	 */
	private static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
			zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static int crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		// CRC32 gives an unsigned 32-bit value in a long. The cast keeps its low 32 bits, so
		// values above 2147483647 become negative ints.
		return (int) crc.getValue();
	}

	private static void waitForMessage(final String part) throws Exception {
		// Checks the whole message list as one string, so part may match anywhere in any message.
		SdkTestSupport.waitFor(() -> SdkTestSupport.unityMessages().toString().contains(part));
	}

	@Test
	public void clipboardTextGoesBackToTheGameAndAnEmptyClipboardSendsNothing() {
		ChronoUtil.Instance().GetCopyBufferString();
		assertTrue(SdkTestSupport.unityMessages().isEmpty());

		ChronoUtil.Instance().SetCopyBufferString("friend code 42");
		ChronoUtil.Instance().GetCopyBufferString();

		assertEquals("[MoblieClipBoard.SetText: friend code 42]", SdkTestSupport.unityMessages().toString());
	}

	@Test
	public void launchContextIsTheRawResourceAndFinishMovesTheTaskBack() throws Exception {
		assertTrue(ChronoUtil.Instance().getCdnJson().contains("\"cdn_url\""));

		ChronoUtil.Instance().finish();

		// finish is checked by the task having been moved to the back.
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void downloadedBundleIsUnzippedBesideTheZipWhichIsThenGone() throws Exception {
		served = zip("bundle/level1.txt", "castle", "readme.txt", "hi");
		File zipFile = new File(folder.getRoot(), "assets/bundle.zip");

		// The id 7 tags every message, and the extraction lands in the assets folder beside the
		// zip.
		ChronoUtil.Instance().downloadAssetBundle(url("/bundle.zip"), zipFile.getPath(), crc(served), 7);
		waitForMessage("PlatformPatcher.CallbackFinished: 7");

		assertEquals("castle", new String(Files.readAllBytes(new File(zipFile.getParentFile(), "bundle/level1.txt").toPath()), "UTF-8"));
		assertTrue(SdkTestSupport.unityMessages().contains("PlatformPatcher.CallbackProgress: 7:1.0"));
		assertFalse(zipFile.exists());
	}

	@Test
	public void aMissingFileGivesError13() throws Exception {
		File zipFile = new File(folder.getRoot(), "bundle.zip");

		// A CRC of -1 skips the check; the missing file is then reported as error 13 for id 3.
		new DownloadUnzipTask(url("/missing.zip"), zipFile.getPath(), -1, 3).execute();

		waitForMessage("PlatformPatcher.CallbackError: 3:13:");
	}

	@Test
	public void anEntryLeavingTheFolderGivesError12AndWritesNothingOutside() throws Exception {
		// The entry climbs out of target into the temporary folder's outside directory, which the
		// final check expects never to exist.
		served = zip("../outside/evil.txt", "x");
		File target = folder.newFolder("target");

		// Each of the three extractors must report error 12: this package's download task, the
		// android package's download task, and UnzipTask.
		new DownloadUnzipTask(url("/bundle.zip"), new File(target, "bundle.zip").getPath(), -1, 4).execute();
		waitForMessage("PlatformPatcher.CallbackError: 4:12:");
		new com.sylevan.android.DownloadUnzipTask(url("/bundle.zip"), new File(target, "bundle.zip").getPath(), -1, 5).execute();
		waitForMessage("PlatformPatcher.CallbackError: 5:12:");
		File zipFile = new File(target, "local.zip");
		FileOutputStream out = new FileOutputStream(zipFile);
		out.write(served);
		out.close();
		new UnzipTask(zipFile.getPath(), 6).execute();
		waitForMessage("PlatformPatcher.CallbackError: 6:12:");

		assertFalse(new File(folder.getRoot(), "outside").exists());
	}

	@Test
	public void androidDownloadSkipsTheCheckForCrcMinusOneAndRefusesAWrongCrc() throws Exception {
		served = zip("a.txt", "alpha");
		File zipFile = new File(folder.getRoot(), "bundle.zip");

		new com.sylevan.android.DownloadUnzipTask(url("/bundle.zip"), zipFile.getPath(), -1, 1).execute();
		waitForMessage("PlatformPatcher.CallbackFinished: 1");
		// A CRC one off from the served zip's gives error 11 and no finish message.
		new com.sylevan.android.DownloadUnzipTask(url("/bundle.zip"), zipFile.getPath(), crc(served) + 1, 2).execute();
		waitForMessage("PlatformPatcher.CallbackError: 2:11:");

		assertTrue(new File(folder.getRoot(), "a.txt").exists());
		assertFalse(SdkTestSupport.unityMessages().toString().contains("CallbackFinished: 2"));
	}

	@Test
	public void unzipTaskExtractsTheZipBesideItAndDeletesIt() throws Exception {
		File zipFile = folder.newFile("local.zip");
		FileOutputStream out = new FileOutputStream(zipFile);
		out.write(zip("maps/town.txt", "town"));
		out.close();

		// UnzipTask reports CallbackFinishedExtraction rather than CallbackFinished, sends
		// progress 1.0, and deletes the zip.
		new UnzipTask(zipFile.getPath(), 9).execute();
		waitForMessage("PlatformPatcher.CallbackFinishedExtraction: 9");

		assertTrue(new File(folder.getRoot(), "maps/town.txt").exists());
		assertTrue(SdkTestSupport.unityMessages().contains("PlatformPatcher.CallbackProgress: 9:1.0"));
		assertFalse(zipFile.exists());
	}
}
