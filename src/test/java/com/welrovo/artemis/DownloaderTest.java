/*
 * Exercises Downloader against a local HTTP server that serves byte arrays from a map and can
 * honour "bytes=N-" Range requests. Each test stores bodies in served, starts an asynchronous info
 * or file download through the static bridge, then polls until the status leaves "0" and checks
 * status, error and error code. startServer runs download_init and base_url_set before every test
 * and stopServer undoes both. Cases cover the info JSON, CRC checks, resuming from a .temp file
 * and offsets beyond the int range.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.NativeActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	private final NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();
	private final byte[] data = new byte[300000];
	private final Map<String, byte[]> served = new HashMap<>();
	/**
	 * Volatile because the server handler runs on its own thread while the test thread sets and
	 * reads these.
	 */
	private volatile boolean honourRange = true;
	private volatile String lastRange;
	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		// A fixed seed makes the contents and their CRC the same on every run.
		new Random(7).nextBytes(data);
		// Port 0 lets the OS pick a free port; url is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			lastRange = exchange.getRequestHeaders().getFirst("Range");
			int status = 200;
			if (body == null) {
				status = 404;
				body = new byte[0];
			} else if (honourRange && lastRange != null) { // "bytes=N-"
				// Strips every non-digit, so "bytes=100000-" yields 100000; only open-ended ranges
				// are handled.
				int from = Integer.parseInt(lastRange.replaceAll("\\D", ""));
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
				body = Arrays.copyOfRange(body, from, body.length);
				status = 206;
			}
			// A length of -1 tells HttpServer there is no body, so empty replies such as the 404
			// are sent without one.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Downloader.download_init(activity, "");
		Downloader.base_url_set(activity, url);
	}

	@After
	public void stopServer() {
		server.stop(0);
		Downloader.download_exit(activity, "");
	}

	private void awaitResult(String status, String error, String code) throws InterruptedException {
		// Waits up to 1000 polls of 10 ms while the status is still "0" (running); a timeout shows
		// up as a failed status assertion.
		for (int i = 0; i < 1000 && Downloader.download_status_get(activity, "").equals("0"); i++) Thread.sleep(10);
		assertEquals(status, Downloader.download_status_get(activity, ""));
		assertEquals(error, Downloader.download_error_get(activity, ""));
		assertEquals(code, Downloader.download_error_code_get(activity, ""));
	}

	private void execFileInfo(String name) {
		Downloader.info_url_set(activity, url + name);
		Downloader.download_exec_file_info(activity, "");
	}

	private void fileInfo(String body) throws InterruptedException {
		served.put("/info.json", body.getBytes());
		execFileInfo("info.json");
		awaitResult("1", "0", "0");
	}

	private void fileInfoOfA(String crc) throws InterruptedException {
		// Declares a.bin with version 3, the real length of data and the given CRC, so a wrong CRC
		// makes the downloaded bytes fail verification.
		fileInfo("{\"a.bin\": {\"version\": 3, \"size\": " + data.length + ", \"crc\": \"" + crc + "\"}}");
	}

	private String crcOfData() {
		CRC32 crc = new CRC32();
		crc.update(data);
		// Upper-case hex without leading zeros, with a fixed locale so case mapping does not vary,
		// matching the crc format the info JSON uses.
		return Long.toHexString(crc.getValue()).toUpperCase(Locale.ENGLISH);
	}

	private File file(String name) {
		return new File(Downloader.file_save_path_get(activity, ""), name);
	}

	private void download(String name) {
		Downloader.file_name_set(activity, name);
		Downloader.download_exec(activity, "");
	}

	@Test
	public void fileInfoAndItsErrors() throws Exception {
		fileInfo("{\"a.bin\": {\"version\": 3, \"size\": 300000, \"crc\": \"1A\"}, \"b.bin\": {\"version\": 5, \"size\": 42, \"crc\": \"2B\"}}");
		assertEquals("3", Downloader.file_info_version_get(activity, "a.bin"));
		assertEquals("300000", Downloader.file_info_size_get(activity, "a.bin"));
		assertEquals("5", Downloader.file_info_version_get(activity, "b.bin"));
		assertEquals("42", Downloader.file_info_size_get(activity, "b.bin"));

		execFileInfo("missing.json");
		// A 404 on the info URL is expected to give error 5 with code -101; unparsable JSON below
		// gives 6 with -104.
		awaitResult("-1", "5", "-101");

		served.put("/info.json", "not json".getBytes());
		execFileInfo("info.json");
		awaitResult("-1", "6", "-104");
	}

	@Test
	public void fileDownload() throws Exception {
		served.put("/a.bin", data);
		fileInfoOfA(crcOfData());
		download("a.bin");
		awaitResult("1", "0", "0");
		assertArrayEquals(data, Files.readAllBytes(file("a.bin").toPath()));
		assertEquals(activity.getFilesDir().getPath(), Downloader.file_save_path_get(activity, ""));
		assertEquals("300000", Downloader.file_size_get(activity, "a.bin"));
		assertEquals("1.0", Downloader.download_file_percent_get(activity, ""));
		assertEquals("300000", Downloader.download_received_bytes_get(activity, ""));
	}

	@Test
	public void fileDownloadErrors() throws Exception {
		served.put("/a.bin", data);
		fileInfoOfA("1234ABCD");
		download("a.bin");
		// A CRC mismatch must end in error 3, code -204, and leave neither the temp file nor the
		// final file behind.
		awaitResult("-1", "3", "-204");
		assertFalse(file("a.bin.temp").exists());
		assertFalse(file("a.bin").exists());

		served.remove("/a.bin");
		download("a.bin");
		// With the body removed the server answers 404, which a file download reports as error 5,
		// code -205.
		awaitResult("-1", "5", "-205");
	}

	@Test
	public void resumeWithRange() throws Exception {
		served.put("/a.bin", data);
		// The first 100000 bytes are already in the .temp file, so the downloader is expected to
		// ask only for the rest and count 300000 - 100000 = 200000 received bytes.
		Files.write(file("a.bin.temp").toPath(), Arrays.copyOf(data, 100000));
		fileInfoOfA(crcOfData());
		download("a.bin");
		awaitResult("1", "0", "0");
		assertEquals("bytes=100000-", lastRange);
		assertEquals("200000", Downloader.download_received_bytes_get(activity, ""));
		assertArrayEquals(data, Files.readAllBytes(file("a.bin").toPath()));
	}

	@Test
	public void resumeWhenServerIgnoresRange() throws Exception {
		// The server will answer 200 with the full body despite the Range header, so the final
		// file can match data only if the partial file is replaced rather than appended to.
		honourRange = false;
		served.put("/a.bin", data);
		Files.write(file("a.bin.temp").toPath(), data);
		fileInfoOfA(crcOfData());
		download("a.bin");
		awaitResult("1", "0", "0");
		assertEquals("bytes=300000-", lastRange);
		assertArrayEquals(data, Files.readAllBytes(file("a.bin").toPath()));
	}

	@Test
	public void resumePastTwoGiB() throws Exception {
		// 2^31 = 2147483648 is one past Integer.MAX_VALUE, so the Range offset and sizes must be
		// handled as long.
		long from = 1L << 31;
		byte[] tail = Arrays.copyOf(data, 10);
		server.createContext("/big.bin", exchange -> {
			lastRange = exchange.getRequestHeaders().getFirst("Range");
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (from + 9) + "/" + (from + 10));
			exchange.sendResponseHeaders(206, tail.length);
			exchange.getResponseBody().write(tail);
			exchange.close();
		});
		try (RandomAccessFile temp = new RandomAccessFile(file("big.bin.temp"), "rw")) {
			temp.setLength(from); // sparse: 2 GiB of zeros already loaded
		}
		CRC32 crc = new CRC32();
		byte[] zeros = new byte[1 << 20];
		// 2048 blocks of 1 MiB give 2^31 bytes, the temp file's length, followed by the 10 tail
		// bytes the server sends.
		for (int i = 0; i < 2048; i++) crc.update(zeros);
		crc.update(tail);
		fileInfo("{\"big.bin\": {\"version\": 1, \"size\": " + (from + 10) + ", \"crc\": \"" + Long.toHexString(crc.getValue()).toUpperCase(Locale.ENGLISH) + "\"}}");
		download("big.bin");
		awaitResult("1", "0", "0");
		assertEquals("bytes=2147483648-", lastRange);
		assertEquals(from + 10, file("big.bin").length());
	}
}
