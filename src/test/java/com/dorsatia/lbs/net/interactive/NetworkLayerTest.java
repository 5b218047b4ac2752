/*
 * Tests the app's wire format and message plumbing against fixed byte layouts. Requests are
 * written to memory and their 256-byte header parsed back with ResponseFactory.getHeader.
 * Responses are read from streams that return at most 50 bytes per read, so single-read bodies
 * would fail. One test stops the AppTest server and binds PORT itself to feed the PostOffice a
 * split header. Others use the shared LBSApplication.instance and the PostOffice singleton, so
 * their state carries between tests.
 */
package com.dorsatia.lbs.net.interactive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsatia.lbs.AppTest;
import com.dorsatia.lbs.net.adapater.Client;
import com.dorsatia.lbs.service.LBSApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The rules of the wire format and of the queues that all of the app's traffic goes through.
 */
public class NetworkLayerTest extends AppTest {

	private static byte[] header(String text) {
		// Arrays.copyOf zero-pads the text to 256 bytes, and would cut anything longer.
		return Arrays.copyOf(text.getBytes(), 256);
	}

	@Test
	public void textRequestIsA256ByteHeaderThenItsBody() throws Exception {
		TextRequest request = new TextRequest();
		request.setAction("chat");
		request.setRequestData("{message:\"你好\"}");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		request.write(out);
		byte[] sent = out.toByteArray();
		Map<String, String> fields = ResponseFactory.getHeader(Arrays.copyOf(sent, 256));
		assertEquals("chat", fields.get("Action"));
		assertEquals("text", fields.get("ContentType"));
		assertEquals("true", fields.get("KeepAlive"));
		// The length counts UTF-8 bytes, not chars: 12 ASCII bytes plus 3 for each of the two
		// Chinese characters gives 18, so the header must say "18" and the total must be 274.
		int length = "{message:\"你好\"}".getBytes("UTF-8").length;
		assertEquals(length + "", fields.get("RequestDataLength"));
		assertEquals(256 + length, sent.length);
		assertEquals("{message:\"你好\"}", new String(sent, 256, length, "UTF-8"));
	}

	@Test
	public void fileRequestCarriesNameSizeAndTheFileBytes() throws Exception {
		File file = File.createTempFile("portrait", ".jpg");
		// The (byte) cast wraps past 127, so the 600 bytes cycle through every byte value, zeros
		// included, and the body must come through unchanged.
		byte[] content = new byte[600];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		Files.write(file.toPath(), content);
		FileRequest request = new FileRequest(LBSApplication.instance);
		request.setAction("upload");
		request.setRequestData(file);
		request.setFileName(file.getName());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		request.write(out);
		byte[] sent = out.toByteArray();
		Map<String, String> fields = ResponseFactory.getHeader(Arrays.copyOf(sent, 256));
		assertEquals("file", fields.get("ContentType"));
		assertEquals(file.getName(), fields.get("FileName"));
		assertEquals("600", fields.get("RequestDataLength"));
		assertArrayEquals(content, Arrays.copyOfRange(sent, 256, sent.length));
	}

	@Test
	public void responseFactoryChoosesTheResponseByItsHeader() {
		// The asserts fix the error codes: a header with no fields gives code 1, and one with an
		// Action but no ContentType gives code 0.
		Response none = ResponseFactory.getResponse(new byte[256]);
		assertTrue(none instanceof ErrorResponse);
		assertEquals(1, ((ErrorResponse) none).getCode());
		Response noType = ResponseFactory.getResponse(header("Action:login\r\n"));
		assertEquals(0, ((ErrorResponse) noType).getCode());
		assertTrue(ResponseFactory.getResponse(header(
				"ContentType:error\r\nResponseDataLength:3\r\n")) instanceof ServerErrorResponse);
		FileResponse file = (FileResponse) ResponseFactory.getResponse(header(
				"Action:pic\r\nContentType:file\r\nFileName:a.png\r\nResponseDataLength:9\r\n"));
		assertEquals("a.png", file.getFileName());
		Response text = ResponseFactory.getResponse(header("Action:login\r\nContentType:text\r\n"
				+ "CharsetEncode:gbk\r\nResponseDataLength:42\r\nSessionId:s1\r\n"));
		assertTrue(text instanceof TextResponse);
		assertEquals("login", text.getAction());
		assertEquals(42, text.getResponseDataLength());
		assertEquals("s1", text.getSessionID());
	}

	/** A stream that hands over at most 50 bytes a read, as a socket may. */
	private static InputStream trickle(byte[] bytes) {
		return new ByteArrayInputStream(bytes) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Capping each read at 50 bytes copies a socket's short reads, so a reader must
				// loop until it has the full length.
				return super.read(b, off, Math.min(len, 50));
			}
		};
	}

	/** Reads body, then checks that exactly the body was taken from the stream. */
	private static void assertReadsExactly(Response response, String body) throws Exception {
		byte[] bytes = body.getBytes("GBK");
		// The four "NEXT" bytes after the body show whether the response read past
		// ResponseDataLength; they must still be in the stream afterwards.
		byte[] stream = Arrays.copyOf(bytes, bytes.length + 4);
		System.arraycopy("NEXT".getBytes(), 0, stream, bytes.length, 4);
		InputStream in = trickle(stream);
		// The length is given in GBK bytes, the charset that both response types decode with here.
		response.setResponseDataLength(bytes.length);
		response.read(in);
		assertEquals(body, response.getResponseData());
		assertEquals("NEXT", new String(in.readAllBytes()));
	}

	@Test
	public void textBodiesAreReadWholeUnderAtAndOverTheChunk() throws Exception {
		// "x" puts a two-byte character across the 128-byte chunk boundary
		StringBuilder over = new StringBuilder("x");
		while (over.length() < 150) {
			over.append("成员abc");
		}
		// The bodies fall under, at and over 128 bytes. "短消息" is 6 GBK bytes. The last is "x" plus
		// 30 groups of 7 bytes, 211 in all, and the 30th-group 成 sits on bytes 127 and 128.
		for (String body : new String[] { "短消息", "x".repeat(128), over.toString() }) {
			assertReadsExactly(new TextResponse(), body);
			assertReadsExactly(new ServerErrorResponse(), body);
		}
	}

	@Test
	public void fileResponseStaysInsideTheAppDataFolder() throws Exception {
		FileResponse escaping = new FileResponse();
		// Reading with a "../" name must throw IOException rather than write outside the files
		// folder.
		escaping.setFileName("../outside.png");
		escaping.setResponseDataLength(3);
		try {
			escaping.read(new ByteArrayInputStream("abc".getBytes()));
			fail("a name outside the data folder was accepted");
		} catch (IOException expected) {
		}
		FileResponse inside = new FileResponse();
		inside.setFileName("inside.png");
		inside.setResponseDataLength(300);
		byte[] content = "p".repeat(300).getBytes();
		// Three hundred bytes at 50 per read take six reads to finish.
		inside.read(trickle(content));
		File written = (File) inside.getResponseData();
		assertEquals(LBSApplication.instance.getFilesDir(), written.getParentFile());
		assertArrayEquals(content, Files.readAllBytes(written.toPath()));
	}

	@Test
	public void aHeaderArrivingInTwoPartsIsTakenWhole() throws Exception {
		// AppTest's server holds PORT, so it must stop before this test can bind the port and play
		// the server itself.
		stopServer();
		ServerSocket[] bound = new ServerSocket[1];
		waitFor(() -> { // the port is free once the stand-in's accept thread has left it
			try {
				bound[0] = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
				return true;
			} catch (BindException e) {
				return false;
			}
		});
		try (ServerSocket server = bound[0]) {
			BlockingQueue<Response> got = new LinkedBlockingQueue<Response>();
			// The callback may run on another thread, and the blocking queue passes each response
			// to the test thread.
			PostOffice.getPostOffice().setClient(new Client() {
				public void onReceive(Response response) {
					got.add(response);
				}

				public void onError(Exception e) {
				}
			});
			Socket app = server.accept();
			byte[] h = header("Action:syn\r\nContentType:text\r\nResponseDataLength:2\r\n");
			// The first 20 bytes go out, then a 200 ms pause, so the header likely arrives in two
			// reads. The PostOffice must join them before it parses the header.
			app.getOutputStream().write(h, 0, 20);
			Thread.sleep(200);
			app.getOutputStream().write(h, 20, 236);
			app.getOutputStream().write("42".getBytes());
			// poll returns null after 10 seconds, so a lost response fails with a
			// NullPointerException on the next line.
			Response response = got.poll(10, TimeUnit.SECONDS);
			assertEquals("syn", response.getAction());
			assertEquals("42", response.getResponseData());
			app.close();
		}
	}

	@Test
	public void fullQueuesDropTheOldest() {
		// With capacity 2, the third in() drops sent[0], the oldest, so the two out() calls give
		// sent[1] and then sent[2].
		RequestQueue requests = new RequestQueue(2);
		Request<?>[] sent = { new TextRequest(), new TextRequest(), new TextRequest() };
		for (Request<?> r : sent) {
			requests.in(r);
		}
		assertEquals(sent[1], requests.out());
		assertEquals(sent[2], requests.out());
		assertTrue(requests.isEmpty());
		// out() on an empty queue returns null rather than blocking.
		assertNull(requests.out());
		ResponseQueue responses = new ResponseQueue(2);
		Response[] came = { new TextResponse(), new TextResponse(), new TextResponse() };
		for (Response r : came) {
			responses.in(r);
		}
		assertEquals(came[1], responses.out());
		assertEquals(came[2], responses.out());
		assertTrue(responses.isEmpty());
	}

	@Test
	public void aStoppedPostOfficeRefusesToPost() throws Exception {
		PostOffice office = PostOffice.getPostOffice();
		TextRequest request = new TextRequest();
		request.setAction("syn");
		request.setRequestData("SYN-TIME");
		// The first post succeeds while the office runs; after stopWork the same post must throw
		// IOException.
		office.post(request);
		office.stopWork();
		try {
			office.post(request);
			fail("posted while stopped");
		} catch (IOException expected) {
		}
	}
}
