/*
 * Integration tests run SystemMain in-process. One daemon thread serves for all tests, and the
 * tests wait for it to write its port to conf/port. Command-line modes are checked through
 * captured stdout. The socket service is checked by sending two bytes, 0 then a number. With 5 it
 * streams CPU load lines to the newest client. With 1 it applies the updates listed in
 * conf/copyFile from agent/update, answers "ok" or "no", and runs the agent's start.sh. Files
 * under the agent folder and conf are shared and never removed, so each test writes every input it
 * reads.
 */
package com.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solvefen.UpdateToDir;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// surefire 的工作目录是 target/systemInfo, agent 在 target/agent
class SystemMainTest {
	static File agent = new File("../agent");
	static File copyFile = new File("conf/copyFile");
	/**
	 * Set once in startService and used by client for every connection.
	 */
	static int port;

	@BeforeAll
	static void startService() throws Exception {
		File portFile = new File("conf/port");
		// Deleting first makes the wait below see this run's port, not a stale file.
		portFile.delete();
		Thread service = new Thread(() -> new SystemMain().run());
		service.setDaemon(true);
		service.start();
		// Polls up to 100 × 100 ms = 10 s. If nothing is written, parseInt throws and every test
		// fails.
		for (int i = 0; i < 100 && portFile.length() == 0; i++) {
			Thread.sleep(100);
		}
		port = Integer.parseInt(read(portFile));
	}

	@Test
	void infoPrintsOneLineOfFiveFields() {
		String line = printed("info");
		assertFalse(line.contains("\n"));
		// A limit of -1 keeps trailing empty fields, so "a,b,,," still counts as 5.
		assertEquals(5, line.split(",", -1).length, line);
	}

	@Test
	void macPrintsAddressesOfIPv4Interfaces() {
		String line = printed("mac");
		// Zero or more MACs each followed by ';', so an empty line passes too.
		assertTrue(line.matches("(([0-9a-fA-F]{2}-){5}[0-9a-fA-F]{2};)*"), line);
	}

	@Test
	void serviceStreamsCpuLoadToTheNewestClient() throws Exception {
		try (Socket first = client(5)) {
			BufferedReader firstIn = lines(first);
			assertPercent(firstIn.readLine());
			try (Socket second = client(5)) {
				assertPercent(lines(second).readLine());
				// 第一个客户端的连接被关闭: 读到结尾
				while (firstIn.readLine() != null) {
				}
			}
		}
	}

	@Test
	void rebootAppliesUpdatesAndStartsAgent() throws Exception {
		String path = new File(".").getCanonicalPath();
		// Skipped only when "systemInfo" occurs two or more times in the canonical path. If it is
		// absent, both indexes are -1 and the test runs.
		assumeTrue(path.indexOf("systemInfo") == path.lastIndexOf("systemInfo"), "the checkout's path names systemInfo already");
		String stamp = String.valueOf(System.nanoTime());
		write(new File(agent, "update/agent.txt"), "agent " + stamp);
		zip(new File(agent, "update/lib.zip"), "lib/a.txt", "zip " + stamp);
		File started = new File(agent, "started");
		started.delete();
		write(new File(agent, "start.sh"), "#!/bin/sh\necho started > started\n");
		new File(agent, "start.sh").setExecutable(true);
		// agent.txt is copied to the file bin/agent.txt, and lib.zip is extracted into plugins, as
		// the assertions below check.
		write(copyFile, "{\"a\":{\"name\":\"agent.txt\",\"dir\":\"bin/agent.txt\"},\"b\":{\"name\":\"lib.zip\",\"dir\":\"plugins\"}}");
		try (Socket socket = client(1)) {
			// readAll stops only at end of stream, so the service must also close the connection
			// after "ok".
			assertEquals("ok", readAll(socket.getInputStream()));
		}
		assertEquals("agent " + stamp, read(new File(agent, "bin/agent.txt")));
		assertEquals("zip " + stamp, read(new File(agent, "plugins/lib/a.txt")));
		// A successful update removes the source files and conf/copyFile.
		assertFalse(new File(agent, "update/agent.txt").exists());
		assertFalse(new File(agent, "update/lib.zip").exists());
		assertFalse(copyFile.exists());
		// start.sh runs asynchronously. The loop waits up to 5 s for it to create started in the
		// agent folder.
		for (int i = 0; i < 50 && !started.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(started.exists());
	}

	@Test
	void rebootErrorPaths() throws Exception {
		// 目标是文件夹, 复制失败: conf/copyFile 留着
		new File(agent, "folder").mkdirs();
		write(new File(agent, "update/c.txt"), "c");
		write(copyFile, "{\"c\":{\"name\":\"c.txt\",\"dir\":\"folder\"}}");
		// Calls the updater directly, bypassing the socket, and checks its result only through the
		// files it leaves.
		new UpdateToDir().copyToDir();
		assertTrue(copyFile.exists());

		// 跳出目标文件夹的 zip 条目不写
		File outside = new File(agent, "outside.txt");
		outside.delete();
		zip(new File(agent, "update/slip.zip"), "../outside.txt", "x");
		write(copyFile, "{\"s\":{\"name\":\"slip.zip\",\"dir\":\"slip\"}}");
		new UpdateToDir().copyToDir();
		assertFalse(outside.exists());

		// 坏的 zip: zip 和 conf/copyFile 留着
		File bad = new File(agent, "update/bad.zip");
		write(bad, "not a zip");
		write(copyFile, "{\"z\":{\"name\":\"bad.zip\",\"dir\":\"bad\"}}");
		new UpdateToDir().copyToDir();
		assertTrue(bad.exists());
		assertTrue(copyFile.exists());

		// conf/copyFile 不是 JSON: 服务回答 no
		write(copyFile, "not json");
		try (Socket socket = client(1)) {
			byte[] answer = new byte[2];
			// Both bytes must arrive in a single read.
			assertEquals(2, socket.getInputStream().read(answer));
			assertEquals("no", new String(answer, StandardCharsets.UTF_8));
		}
	}

	static String printed(String arg) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer before stdout is restored.
		System.setOut(new PrintStream(buffer, true));
		try {
			SystemMain.main(new String[] {arg});
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString();
		assertTrue(printed.endsWith(System.lineSeparator()), printed);
		// Strips exactly one trailing separator, so the mode must print exactly one line.
		return printed.substring(0, printed.length() - System.lineSeparator().length());
	}

	static Socket client(int second) throws Exception {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
		// Bounds every blocking read in these tests to 15 s.
		socket.setSoTimeout(15000);
		// second is cast to a byte, so values above 127 would arrive negative on a signed read.
		socket.getOutputStream().write(new byte[] {0, (byte) second});
		return socket;
	}

	static BufferedReader lines(Socket socket) throws Exception {
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
	}

	static void assertPercent(String line) {
		// Requires exactly two decimals with a point, e.g. "42.37". A null line, meaning end of
		// stream, fails here.
		assertTrue(line != null && line.matches("\\d{1,3}\\.\\d\\d"), line);
		double load = Double.parseDouble(line);
		assertTrue(load >= 0 && load <= 100, line);
	}

	static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			buffer.write(b);
		}
		return buffer.toString("UTF-8");
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File file, String text) throws Exception {
		// getAbsoluteFile gives a bare file name a parent, whose getParentFile would otherwise be
		// null.
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static void zip(File file, String entry, String text) throws Exception {
		file.getAbsoluteFile().getParentFile().mkdirs();
		// Writes a single entry. Closing the stream finishes the entry and the archive.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
