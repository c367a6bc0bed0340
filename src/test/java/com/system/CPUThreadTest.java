/*
 * Runs a CPUThread on the server end of a loopback connection with isNew left false, then checks
 * that two one-byte samples arrive, each within 0..100.
 */
package com.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import oshi.SystemInfo;

class CPUThreadTest {
	@Test
	void olderClientGetsOneBytePerSample() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 picks a free port. The client connects before accept, and the backlog of 1 queues
		// it.
		try (ServerSocket server = new ServerSocket(0, 1, loopback);
				Socket client = new Socket(loopback, server.getLocalPort())) {
			CPUThread cpuThread = new CPUThread(new SystemInfo());
			// run never returns, so a non-daemon thread would keep the JVM alive.
			cpuThread.setDaemon(true);
			cpuThread.setSocket(server.accept());
			cpuThread.start();
			// The first byte comes after about one second, so a stalled thread fails here instead
			// of hanging.
			client.setSoTimeout(5000);
			for (int i = 0; i < 2; i++) {
				int load = client.getInputStream().read();
				assertTrue(load >= 0 && load <= 100, "load " + load);
			}
		}
	}
}
