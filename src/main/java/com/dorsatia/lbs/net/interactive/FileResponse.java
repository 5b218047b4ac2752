/*
 * Writes a file body from the stream into a file under the app data directory, named by the
 * header's FileName. That File then becomes the response data. The name is checked against the
 * directory before anything is created, and the body is copied in 256-byte chunks plus a tail.
 */
package com.dorsatia.lbs.net.interactive;

import com.dorsatia.lbs.util.LBSContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileResponse extends Response {

	private static final long serialVersionUID = 1L;
	private String fileName;
	private FileOutputStream fos;
	private File tempFile;

	public FileResponse() {

	}
	

	public String getFileName() {
		return fileName;
	}

	protected void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Builds the target by plain string joining and canonicalises both paths. It accepts only a
	 * target strictly inside the base, so a name such as "../x" that resolves outside throws
	 * IOException.
	 */
	private static File resolveInside(String basePath, String name) throws IOException {
		File target = new File(basePath + name);
		String prefix = new File(basePath).getCanonicalPath();
		if ((basePath.length() == 0 || basePath.endsWith(File.separator))
				&& !prefix.endsWith(File.separator)) {
			prefix += File.separator;
		}
		String path = target.getCanonicalPath();
		// Equal length means the name resolved to the base directory itself, as an empty name
		// does.
		if (!path.startsWith(prefix) || path.length() == prefix.length()) {
			throw new IOException("文件名无效：" + name);
		}
		return target;
	}

	protected void read(InputStream is) throws IOException {

		LBSContext context = LBSContext.getLBSContext();
		String filePath = context.getAppDataFile();

		tempFile = resolveInside(filePath, fileName);

		if (!tempFile.exists()) {
			tempFile.createNewFile();
		}

		fos = new FileOutputStream(tempFile);

		byte[] buffer = null;
		int dataLength = super.getResponseDataLength();
		int _count = 256;
		int _bufferSize = (dataLength > 256 ? 256 : dataLength);
		while (true) {
			buffer = new byte[_bufferSize];
			int i = readFully(is, buffer);
			if (i == -1) {
				break;
			}
			fos.write(buffer, 0, i);
			_count += 256;
			if (_count > dataLength) {
				break;
			}
		}

		fos.flush();
		// _count runs one chunk ahead of the bytes read. For 600 bytes the loop reads 256 and 256
		// and stops with _count at 768, so the tail is 600+256-768 = 88.
		if(dataLength>256)
		{
			int _otherLength = dataLength+256-_count;
			byte[] tail = new byte[_otherLength];
			int i = readFully(is, tail);
			if (i > 0)
				fos.write(tail, 0, i);
		}
		fos.flush();
		fos.close();
		
		//响应数据变成成生出来的文件
		super.setResponseData(tempFile);
		
	}
}
