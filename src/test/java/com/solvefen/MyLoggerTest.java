package com.solvefen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class MyLoggerTest {
	@Test
	void errorWithExceptionWritesMessageAndStackToRunLog() throws Exception {
		String message = "boom " + System.nanoTime();
		MyLogger.getLogger(MyLoggerTest.class).error("failed", new Exception(message));
		String log = new String(Files.readAllBytes(Paths.get("run.log")), StandardCharsets.UTF_8);
		assertTrue(log.contains("Exception: " + message + "\n"
				+ MyLoggerTest.class.getName() + ".errorWithExceptionWritesMessageAndStackToRunLog(MyLoggerTest.java:"));
	}
}
