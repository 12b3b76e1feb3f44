package com.pelderen.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class ClientSmtpTest {

	static final String[] REPLIES = { "250-peer\r\n250 AUTH LOGIN\r\n", "334 VXNlcm5hbWU6\r\n", "334 UGFzc3dvcmQ6\r\n",
			"235 2.7.0 ok\r\n", "250 ok\r\n", "250 ok\r\n", "354 go on\r\n" };

	/** Loopback SMTPS peer (certificate for 127.0.0.1, the one the tests trust). */
	private static ServerSocket peer() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(ClientSmtpTest.class.getResourceAsStream("smtp-peer.p12"), "peerpass".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "peerpass".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	/** Answers each command up to the end of the mail with the given replies and returns every byte the client sent. */
	private static String serveOneSession(ServerSocket server, String[] replies) throws Exception {
		try (Socket s = server.accept()) {
			s.setSoTimeout(3000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			out.write("220 peer ESMTP\r\n".getBytes());
			int reply = 0;
			StringBuilder line = new StringBuilder();
			for (int b; (b = in.read()) >= 0;) {
				all.write(b);
				line.append((char) b);
				if (b != '\n')
					continue;
				if (reply < replies.length)
					out.write(replies[reply++].getBytes());
				else if (line.toString().equals(".\r\n"))
					out.write("250 queued\r\n".getBytes());
				line.setLength(0);
			}
			return all.toString();
		}
	}

	private static CompletableFuture<String> serve(ServerSocket server, String[] replies) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return serveOneSession(server, replies);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void sendsDialogueAndMimeBody() throws Exception {
		try (ServerSocket server = peer()) {
			CompletableFuture<String> sent = serve(server, REPLIES);
			ClientSmtp.Account account = new ClientSmtp.Account("user", "pw", "me@host", "me@host", "127.0.0.1",
					server.getLocalPort());
			ClientSmtp.sendMail(account, "you@host", "Test", "Hello\r\n.hidden\r\nend", List.of(new ClientSmtp.Attachment(
					"a.bin", "application/octet-stream", new ByteArrayInputStream("0123456789".repeat(6).getBytes()))));

			assertEquals("EHLO me@host\r\n" + "AUTH LOGIN\r\n" + "dXNlcg==\r\n" + "cHc=\r\n" + "MAIL FROM:<me@host>\r\n"
					+ "RCPT TO:<you@host>\r\n" + "DATA\r\n"
					+ "from:<me@host>\r\n" + "MIME-Version: 1.0\r\n" + "subject:Test\r\n"
					+ "Content-Type: multipart/mixed;boundary=gc0p4Rz0M2Yt08jU534c0p\r\n" + "\r\n"
					+ "--gc0p4Rz0M2Yt08jU534c0p\r\n" + "Content-Type: text/plain; charset=UTF-8; format=flowed\r\n"
					+ "Content-Disposition: inline\r\n" + "\r\n" + "Hello\r\n..hidden\r\nend\r\n"
					+ "--gc0p4Rz0M2Yt08jU534c0p\r\n" + "Content-Type: application/octet-stream; name=a.bin\r\n"
					+ "Content-Transfer-Encoding: base64\r\n" + "Content-Disposition: attachment; filename=a.bin;\r\n" + "\r\n"
					+ "MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2\r\n" + "Nzg5\r\n"
					+ "--gc0p4Rz0M2Yt08jU534c0p--\r\n" + "\r\n.\r\n" + "QUIT\r\n", sent.get());
		}
	}

	@Test
	void aRefusedLoginEndsTheMailWithAnError() throws Exception {
		try (ServerSocket server = peer()) {
			String[] replies = REPLIES.clone();
			replies[3] = "535 5.7.8 Authentication credentials invalid\r\n";
			CompletableFuture<String> sent = serve(server, replies);
			ClientSmtp.Account account = new ClientSmtp.Account("user", "bad", "me@host", "me@host", "127.0.0.1",
					server.getLocalPort());
			assertThrows(java.io.IOException.class, () -> ClientSmtp.sendMail(account, "you@host", "Test", "Hello", null));
			assertEquals("EHLO me@host\r\n" + "AUTH LOGIN\r\n" + "dXNlcg==\r\n" + "YmFk\r\n", sent.get());
		}
	}
}
