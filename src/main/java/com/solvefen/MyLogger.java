/*
 * Gives every class a java.util.logging logger that writes to one shared log file. The file
 * handler is created once, lazily, and prints timestamped lines with optional stack traces.
 * getLogger builds a wrapper per class, creates the handler on the default path if needed, and
 * attaches it. The handler level is INFO when a file named "info" exists in the working directory,
 * otherwise WARNING. That choice is stored in isInfo for loggers created later. The error, warn
 * and info calls all log at WARNING, so they pass either threshold.
 */
package com.solvefen;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class MyLogger {
	public Logger logger = null;
	/**
	 * Shared by all wrappers; once it is non-null, later createFileHandler calls return at once.
	 */
	static FileHandler fileHandler;
	static String path = "run.log";
	/**
	 * Set only when the handler was built while an "info" file existed; read by getLogger and
	 * isInfoEnabled.
	 */
	static boolean isInfo = false;
	
	public static void createFileHandler(String dir) {
		if (fileHandler != null) {
			return ;
		}
		// Any failure here is swallowed and leaves fileHandler null, so getLogger then attaches no
		// file handler.
		try {
			// A null dir falls back to run.log, relative to the working directory.
			File fi = new File(dir == null ? path : dir);
			File parent = fi.getParentFile();
			if (parent !=null && !parent.exists()) {
				parent.mkdirs();
			}
			// Append mode keeps the entries of earlier runs in the same file.
			fileHandler = new FileHandler(fi.getAbsolutePath(), true);
			File infoFile = new File("info");
			if (infoFile.exists()) {
				fileHandler.setLevel(Level.INFO);
				isInfo = true;
			} else {
				fileHandler.setLevel(Level.WARNING);
			}
		    fileHandler.setFormatter(new Formatter() {
		    	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				@Override
				public String format(LogRecord record) {
					StringBuilder sb = new StringBuilder();
					String date = sdf.format(record.getMillis());
					sb.append(date);
		            // The level name appears only for INFO records, so a warning comes out as
		            // timestamp, space, message.
		            if (record.getLevel() == Level.INFO ) {
		            	sb.append(" ").append(record.getLevel());
		            }
					sb.append(" ");
		            
		            if (record.getThrown() == null) {
		            	sb.append(record.getMessage());
		            } else {
	                    // For a record with a throwable, the message is replaced by "Exception: "
	                    // plus the throwable's message, then one "Class.method(File:line)" line
	                    // per stack frame.
	                    sb.append("Exception: ").append(record.getThrown().getMessage()).append("\n");
	                    try {
		                    StackTraceElement[] stackElements = record.getThrown().getStackTrace();
		                    if (stackElements != null) {
		                        for (int i = 0; i < stackElements.length; i++) {
			                        sb.append(stackElements[i].getClassName());
			                        sb.append(".").append(stackElements[i].getMethodName());
			                        sb.append("(").append(stackElements[i].getFileName()).append(":");
			                        sb.append(stackElements[i].getLineNumber() + ")").append("\n");
		                        }
		                    }
	                    } catch (Exception e) {
	                    }
		            }
		            sb.append("\n");
		            return sb.toString();
				}
			});
		} catch (Exception | Error e) {
		}
	}
	
	public static MyLogger getLogger(Class obj) {
		MyLogger logger4j = new MyLogger();
		logger4j.logger = Logger.getLogger(obj.getName());
		// isInfo is read before createFileHandler runs, so it reflects only a handler created by
		// an earlier call.
		if (isInfo) {
			logger4j.logger.setLevel(Level.INFO);
		}
		MyLogger.createFileHandler(null);
		if (fileHandler != null) {
			logger4j.logger.addHandler(fileHandler);
		}
		return logger4j;
	}
	
	public void error(String str, Exception e) {
		logger.log(Level.WARNING, str, e );
	}
	
	public void error(String str, Error e) {
		logger.log(Level.WARNING, str, e);
	}
	
	public void error(String str) {
		logger.warning(str);
	}
	
	public void info(String str) {
		logger.warning(str);
	}
	
	public void warn(String str) {
		logger.warning(str);
	}
	
	public void debug(String str) {
		logger.fine(str);
	}
	
	/**
	 * True when the shared handler was set to INFO or when this logger itself accepts INFO.
	 */
	public boolean isInfoEnabled() {
		if (isInfo || logger.isLoggable(Level.INFO)) {
			return true;
		}
		return false;
	}
	
	private static String getThread(long id) {
		String val = String.valueOf(id);
		return "000000".substring(0, 6 - val.length()) + val;
	}
}
