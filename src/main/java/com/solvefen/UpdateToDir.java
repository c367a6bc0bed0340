/*
 * Applies pending updates listed in conf/copyFile, a JSON object whose values each name a source
 * file under ../agent/update and a target dir under ../agent. copyToDir unzips zip sources into
 * the target directory, or copies plain files over the target and checks the copy by timestamp and
 * length. Each source is deleted once it has been applied. A shared success flag records any
 * failure, and conf/copyFile is removed only when every entry succeeded, so a later call processes
 * the list again. The file helpers swallow their errors and report through return values or the
 * log.
 */
package com.solvefen;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateToDir {
	MyLogger logger = MyLogger.getLogger(UpdateToDir.class);
	/**
	 * Once false it stays false for this instance; SystemMain creates a fresh instance for each
	 * reboot request.
	 */
	boolean success = true;
	
	/**
	 * Sizes the buffer from available() and reads the file in one call; returns null after logging
	 * any error.
	 */
	public byte[] getDataFromFile(String filename) {
		try {
			FileInputStream file_in = new FileInputStream(filename);
			int length = file_in.available();
			byte data[] = new byte[length];
			file_in.read(data);
			file_in.close();
			return data;
		} catch (Exception e) {
			logger.error("", e);
		}
		return null;
	}
	
	public void copyToDir() throws Exception  {
		File file = new File("conf/copyFile");
		// Logged at WARNING so it reaches the file at the default level; the length is 0 when the
		// file is missing.
		logger.error("copyToDir length = " + file.length());
		if (!file.exists() || file.length() == 0) {
			return;
		}
		// A read failure yields null, which makes this line throw out of copyToDir to its caller.
		String copy = new String(getDataFromFile(file.getAbsolutePath()), "utf-8");
		if (logger.isInfoEnabled()) {
			logger.info(copy);
		}
		
		JSONObject obj = JSON.parseObject(copy);
		for (Iterator<String> iterator = obj.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			// Each value is an object read for its "dir" and "name" fields.
			JSONObject info = obj.getJSONObject(key);
			
			long oldFileTime = 0;
			long newFileTime = 0;
			
			String filename = "../agent/" + info.getString("dir");
			try {
				if (filename.length() == 0 || filename.equals(".")) {
					filename = new File(".").getCanonicalPath();
				}
				// Any target mentioning agentVersion or version.txt is redirected to
				// ../jre/version.txt.
				if (filename.contains("agentVersion") || filename.contains("version.txt")) {
					filename = "../jre/version.txt";
				}
				
				// The old timestamp is taken before copying, so a changed value shows the target
				// was rewritten; it is -1 when the target is absent.
				oldFileTime = getFileTime(filename);
				
				File toFile =  new File(filename);
				mkDir(toFile.getAbsoluteFile().getParentFile());
				
				File srcFile = new File("../agent/update/" + info.getString("name"));
				// Entries whose source is missing or empty are skipped without marking failure, so
				// a source already applied and deleted does not block completion.
				if (srcFile.exists() && srcFile.length() != 0) {
					filename = toFile.getAbsolutePath();
					if (info.getString("name").endsWith(".zip")) {
						// For a zip, the target path itself is the directory to extract into.
						mkDir(toFile.getAbsoluteFile());
						if (!unZip(srcFile, filename)) {
							success = false;
							// The source and conf/copyFile are kept, so the entry is attempted
							// again on a later call.
							continue;
						}
						deleteFile("../agent/update/" + info.getString("name"));
					} else {
						copyFile(srcFile.getAbsolutePath(), filename);
						
						newFileTime = getFileTime(filename);
						// Fails if the target is still missing, its timestamp is unchanged, or its
						// size differs; for example, a 10000-byte source with an 8192-byte target
						// fails.
						if (newFileTime == -1 || newFileTime == oldFileTime || srcFile.length() != new File(filename).length()) {
							success = false;
							logger.error("copy fail failed, source: " + srcFile.getAbsolutePath() + ", dst: " + filename);
							continue;
						}
						logger.error("copy success, source: " + srcFile.getAbsolutePath() + ", dst: " + filename);
						deleteFile("../agent/update/" + info.getString("name"));
					}
				}
			} catch (Exception e) {
				// An exception on one entry is logged and the loop moves on to the next key.
				logger.error("", e);
			}
		}
		
		if (success) {
			deleteFile("conf/copyFile");
		}
		logger.error("copyToDir finish, " + (success ? "success" : "failed"));
	}
	
	/**
	 * Returns -1 as a marker for a missing file, distinct from any real timestamp.
	 */
	private long getFileTime(String filename) {
		File f = new File(filename);
		if (f.exists()) {
			return f.lastModified();
		}
		return -1;
	}
	
	/**
	 * Creates missing ancestors first through recursion, then the directory itself.
	 */
	private void mkDir(File file) {
		if (file.exists()) {
			return ;
		}
		if (file.getParentFile().exists()) {
			file.mkdir();
		} else {
			mkDir(file.getParentFile());
			file.mkdir();
		}
	}
	
	 /**
	  * Streams in 1 KB chunks, overwriting the destination; returns false on an open or IO error.
	  * copyToDir ignores the result and checks the target afterwards.
	  */
	 private boolean copyFile(String srcFileName, String destFileName) {
	        int byteread = 0;
	        InputStream in = null;
	        OutputStream out = null;
	        
	        try {
	            in = new FileInputStream(srcFileName);
	            out = new FileOutputStream(destFileName) ;
	            byte[] buffer = new byte[1024];
	 
	            while ((byteread = in.read(buffer)) != -1) {
	                out.write(buffer, 0, byteread);
	            }
	            return true;
	        } catch (FileNotFoundException e1) {
	            return false;
	        } catch (IOException e2) {
	            return false;
	        } finally {
	            try {
	                if (out != null)
	                    out.close();
	                if (in != null)
	                    in.close();
	            } catch (IOException e3) {
	            }
	        }
	    }
	
	/**
	 * Truncates to zero bytes before deleting, so a file that cannot be deleted is at least empty,
	 * and copyToDir's length checks treat an empty file as absent.
	 */
	private void deleteFile(String srcFileName) {
		try {
	    	saveDataToFile(srcFileName, "".getBytes());
	        File file = new File(srcFileName);
	        file.delete();
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * A failure on one entry sets ok to false, but extraction continues with the remaining
	 * entries.
	 */
	private boolean unZip(File srcFile, String destDirPath) throws RuntimeException {
		boolean ok = true;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(srcFile);
			for (Enumeration<?> entries = zipFile.entries(); entries.hasMoreElements();) {
				try {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					logger.info("解压" + entry.getName());
					// 如果是文件夹，就创建个文件夹
					if (entry.isDirectory()) {
						// entryFile throws for entries that resolve outside destDirPath, which
						// lands in the per-entry catch.
						File dir = entryFile(destDirPath, entry);
						dir.mkdirs();
					} else {
						// 如果是文件，就先创建一个文件，然后用io流把内容copy过去
						File targetFile = entryFile(destDirPath, entry);
						// 保证这个文件的父文件夹必须要存在
						if (!targetFile.getParentFile().exists()) {
							targetFile.getParentFile().mkdirs();
						}
						targetFile.createNewFile();
						// 将压缩文件内容写入到这个文件中
						try (InputStream is = zipFile.getInputStream(entry);
								FileOutputStream fos = new FileOutputStream(targetFile)) {
							int len;
							byte[] buf = new byte[2048];
							while ((len = is.read(buf)) != -1) {
								fos.write(buf, 0, len);
							}
						}
					}
				} catch (Exception e) {
					ok = false;
					logger.error("", e);
				}
			}
		} catch (Exception e) {
			ok = false;
			logger.error("", e);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
		}
		return ok;
	}
	
	/**
	 * Canonical paths resolve ".." parts. For dest /opt/x, the entry "../y" resolves to /opt/y,
	 * which lacks the prefix /opt/x/ and throws. The trailing separator also stops /opt/xy from
	 * matching /opt/x.
	 */
	private File entryFile(String destDirPath, ZipEntry entry) throws IOException {
		String basePath = new File(destDirPath).getCanonicalPath();
		File target = new File(destDirPath + "/" + entry.getName());
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target directory: " + entry.getName());
		}
		return target;
	}
	
	/**
	 * Null data writes nothing, and an empty array creates or truncates the file. Data is written
	 * in 8192-byte chunks, so 20000 bytes go out as 8192, 8192 and 3616.
	 */
	public void saveDataToFile(String filename, byte data[]) {
		try {
			if (data == null) {
				return;
			}
			FileOutputStream file_out = new FileOutputStream(filename);
			int len = 0;
			int sendLen = 0;
			while (sendLen < data.length) {
				if (data.length - sendLen >= 8192) {
					len = 8192;
				} else {
					len = data.length - sendLen;
				}
				file_out.write(data, sendLen, len);
				file_out.flush();
				sendLen += len;
			}
			file_out.close();
		} catch (Exception e) {
		}
	}
}
