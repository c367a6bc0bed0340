/*
 * Samples the system CPU load once a second from OSHI tick deltas and writes each sample to
 * whichever socket is current. The sample goes out as a text line with two decimals when isNew is
 * set, or as a single byte otherwise. setSocket and run share the socket field under the object's
 * lock. On a failed send, run closes that socket and clears the field only if setSocket has not
 * already replaced it.
 */
package com.system;

import com.solvefen.MyLogger;

import java.net.Socket;
import java.util.Locale;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;

public class CPUThread extends Thread {
	static MyLogger logger = MyLogger.getLogger(CPUThread.class);
	SystemInfo si = null;
	Socket socket = null;
	public boolean isNew = false;
	
	public CPUThread(SystemInfo si) {
		this.si = si;
	}
	
	/**
	 * Swapping in a new socket closes the old one, so the previous client reaches end of stream.
	 * The close happens outside the lock so run never waits on it.
	 */
	public void setSocket(Socket socket) {
		Socket old = null;
		synchronized (this) {
			old = this.socket;
			this.socket = socket;
		}
		close(old);
	}
	
	public void run() {
		CentralProcessor processor = si.getHardware().getProcessor();
		// These are the baseline ticks, so the first sample covers the first one-second sleep.
		long[] ticks = processor.getSystemCpuLoadTicks();
		while (true) {
			Socket current = null;
			try {
				Thread.sleep(1000);
				// A fraction of 0.4237 becomes 42.37. Ticks advance even with no socket, so a new
				// client always gets a one-second window.
				double load = processor.getSystemCpuLoadBetweenTicks(ticks) * 100;
				ticks = processor.getSystemCpuLoadTicks();
				synchronized (this) {
					current = socket;
				}
				if (current == null) {
					continue;
				}
				// 新格式每秒一行百分比文本, 旧格式每秒一个字节 (0-100)
				if (isNew) {
					current.getOutputStream().write(String.format(Locale.ROOT, "%.2f\n", load).getBytes());
				} else {
					// write(int) sends the low 8 bits. Rounding keeps the value within 0..100, so
					// 42.37 is sent as 42.
					current.getOutputStream().write((int) Math.round(load));
				}
			} catch (Exception e) {
				logger.error("send cpu load: ", e);
				close(current);
				synchronized (this) {
					// If setSocket installed another socket during the failed write, that newer
					// socket is kept.
					if (socket == current) {
						socket = null;
					}
				}
			}
		}
	}
	
	/**
	 * Exceptions are swallowed and null is ignored, so callers never fail while closing.
	 */
	private static void close(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
	}
}
