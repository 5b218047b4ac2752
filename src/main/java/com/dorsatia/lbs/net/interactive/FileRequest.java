/*
 * Sends a File as a 256-byte header of "Key:value" lines ending in CRLF, followed by the file's
 * bytes in chunks of up to 256. getRequestDataLength reads the file's length at call time and
 * stores it. So getFileSize holds the size only after a header has been built or the length
 * requested. The payload must be a File, or the casts fail.
 */
package com.dorsatia.lbs.net.interactive;

import com.dorsatia.lbs.service.LBSApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileRequest extends Request<File> {
	private static final long serialVersionUID = 1L;

	private String fileName;

	private long fileSize;

	public FileRequest(LBSApplication app) {
		super(app);
		super.setContentType("file");

	}

	public long getFileSize() {
		return fileSize;
	}

	protected String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public void setContentType(String type) {
		super.setContentType(type);
	}

	public long getRequestDataLength() {
		File file = (File) super.getRequestData();
		fileSize = file.length();
		return fileSize;
	}

	public byte[] getHeader() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Action:").append(super.getAction()).append("\r\n");
		buffer.append("ContentType:").append(super.getContentType()).append(
				"\r\n");
		buffer.append("CharsetEncode:").append(super.getCharsetEncode())
				.append("\r\n");
		buffer.append("KeepAlive:").append(super.isKeepAlive()).append("\r\n");
		// getRequestDataLength runs twice here, so FileSize and RequestDataLength carry the same
		// file length.
		buffer.append("FileName:").append(this.getFileName()).append("\r\n")
		.append("FileSize:").append(this.getRequestDataLength()).append("\r\n")
				.append("RequestDataLength:").append(this.getRequestDataLength())
				.append("\r\n");
		byte[] b = buffer.toString().getBytes();
		// Text shorter than 256 bytes is padded with zero bytes, and longer text is cut at 256 and
		// loses its last lines. The receiver reads exactly 256 header bytes.
		byte[] header = new byte[256];
		System.arraycopy(b, 0, header, 0, b.length > 256 ? 256 : b.length);
		
		return header;
	}

	/**
	 * 先写入256字节的头部，再分块写入文件内容。
	 */
	protected void write(OutputStream out) throws IOException {
		out.write(this.getHeader());
		out.flush();
		File file = (File) super.getRequestData();

		FileInputStream fis = new FileInputStream(file);

		int bufferSize = 256;
		byte[] buffer = null;
		while(true)
		{
			buffer = new byte[bufferSize];
			// Each pass writes only the i bytes it read, so a 600-byte file goes out as 256, 256
			// and 88. A read of -1 at end of file ends the loop.
			int i = fis.read(buffer);
			if (i==-1) {
				break;
			} 
			out.write(buffer, 0, i);
		}
		
		
		out.flush();
		
		// 关闭文件流
		fis.close();
	}
}
