/*
 * Checks that MyLogger writes error messages with stack traces to run.log in the working
 * directory, and that getLogger still returns when that file cannot be opened. The second test
 * swaps MyLogger's static fileHandler and path, then restores both in finally so later tests log
 * normally.
 */
package com.solvefen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.FileHandler;

import org.junit.jupiter.api.Test;

class MyLoggerTest {
	@Test
	void errorWithExceptionWritesMessageAndStackToRunLog() throws Exception {
		// nanoTime makes the message unique, so only this call can satisfy the match.
		String message = "boom " + System.nanoTime();
		MyLogger.getLogger(MyLoggerTest.class).error("failed", new Exception(message));
		String log = new String(Files.readAllBytes(Paths.get("run.log")), StandardCharsets.UTF_8);
		// The exception's message line must be followed directly, after "\n", by the first stack
		// frame, which is this test method.
		assertTrue(log.contains("Exception: " + message + "\n"
				+ MyLoggerTest.class.getName() + ".errorWithExceptionWritesMessageAndStackToRunLog(MyLoggerTest.java:"));
	}

	@Test
	void loggerIsMadeWhenRunLogCannotBeOpened() throws Exception {
		FileHandler handler = MyLogger.fileHandler;
		String path = MyLogger.path;
		File notFolder = File.createTempFile("run", ".log");
		// run.log 在一个文件下面: 打不开
		MyLogger.fileHandler = null;
		// A path under a regular file cannot be created. The test passes as long as getLogger does
		// not throw.
		MyLogger.path = new File(notFolder, "run.log").getPath();
		try {
			MyLogger.getLogger(MyLoggerTest.class);
		} finally {
			MyLogger.fileHandler = handler;
			MyLogger.path = path;
			notFolder.delete();
		}
	}
}
