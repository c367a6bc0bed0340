/*
 * Runs a local control server that binds the first free port counting up from 1100 and writes it
 * to conf/port for other processes to read. Each connection sends two bytes. A second byte of 1
 * applies pending updates and restarts the agent; any other value hands the socket to a single
 * CPUThread, started on first use. With a command-line argument, it prints hardware info instead
 * and exits.
 */
package com.system;

import com.solvefen.MyLogger;
import com.solvefen.UpdateToDir;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import oshi.SystemInfo;

public class SystemMain {
	static MyLogger logger = MyLogger.getLogger(SystemMain.class);
    SystemInfo si = new SystemInfo();
    /**
     * Incremented after every failed bind; the loop ends only once a bind succeeds.
     */
    int port = 1100;
    ServerSocket server = null;
    CPUThread cpuThread = null;

    	
	public void run() {
		while (true) {
			try {
				server = new ServerSocket(port);
			} catch (Exception e) {
				++port;
				continue;
			}
			break;
		}
		saveFile(String.valueOf(port), "conf/port");
		while (true) {
			try {
				Socket socket = server.accept();
				socket.setSoTimeout(3000);
				// Both bytes stay zero if the read fails or times out after 3 seconds, so such
				// connections take the CPUThread path.
				byte[] type = new byte[2];
				try {
					socket.getInputStream().read(type);
				} catch (Exception e) {
				}
				// If copyToDir throws, the client gets "no"; otherwise reboot replies "ok".
				if (type[1] == 1) {
					logger.error("receive reboot");
					try {
						new UpdateToDir().copyToDir();
						reboot(socket);
					} catch (Exception e) {
						logger.error("receive reboot: ", e);
						socket.getOutputStream().write("no".getBytes());
						socket.close();
					}
					continue;
				}
				// Only one CPUThread is ever created, and isNew can only be set by the first
				// non-reboot connection; later sockets reach it through setSocket.
				if (cpuThread == null) {
					cpuThread = new CPUThread(si);
	                if (type[1] == 5) {
	                	cpuThread.isNew = true;
	                }
	                cpuThread.start();
				}
				cpuThread.setSocket(socket);
			} catch (Exception e) {
				System.out.println("finish");
				break;
			}
		}
	}
	
	public static void main(String[] args) {
		if (args != null && args.length > 0) {
			new GetSystemHardware(new SystemInfo()).run(args[0]);
			return;
		}
		SystemMain system = new SystemMain();
		system.run();
	}
	
	public static void saveFile(String value, String filename) {
		try {
			File f = new File(filename);
			f.getParentFile().mkdirs();
			FileOutputStream outputStream = new FileOutputStream(filename);
			outputStream.write(value.getBytes());
			outputStream.close();
		} catch (Exception e) {
			System.err.print(e.getMessage());
		}
	}
	
	/**
	 * Derives the agent directory by cutting the working path at "systemInfo" and appending
	 * "agent", so /opt/app/systemInfo becomes /opt/app/agent. It polls every 100 ms for up to 10 s
	 * until the agent's conf/listenport is missing or empty. It then waits 2 s more before
	 * launching the start script there.
	 */
	public static void reboot(Socket socket) throws Exception {
		try {
			socket.getOutputStream().write("ok".getBytes());
			File currentFile = new File(".");
			String path = currentFile.getCanonicalPath();
			System.out.println(path);
			int loc = path.indexOf("systemInfo");
			String agentPath = path.substring(0, loc) + "agent";
			String listenPortFile = agentPath + "/conf/listenport";
			logger.error("wait agent shutdown");
			long expires = System.currentTimeMillis() + 10000; // 10s
			while (System.currentTimeMillis() < expires) {
				Thread.sleep(100);
				File file = new File(listenPortFile);
				if (!file.exists() || file.length() == 0) {
					break;
				}
			}
			Thread.sleep(2000);
			String cmd = null;
			boolean isLinux = false;
			logger.error("start agent");
			// Any OS name without "window" is treated as Unix-like and runs start.sh through
			// /bin/sh in the agent directory.
			if (System.getProperty("os.name").toLowerCase().indexOf("window") < 0) {
				cmd = "./start.sh";
				isLinux = true;
			} else {
				cmd = "cmd /c agent.bat";
			}
			if (isLinux) {
				String[] cmds = {"/bin/sh","-c", cmd};
				Runtime.getRuntime().exec(cmds, null, new File(agentPath));
			} else {
				Runtime.getRuntime().exec(cmd, null, new File(agentPath));
			}
		} catch (Exception e) {
			System.err.print(e.getMessage());
		} catch (Error e) {
			System.err.print(e.getMessage());
		} finally {
			// The socket is closed on every path, including after errors.
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}
}
