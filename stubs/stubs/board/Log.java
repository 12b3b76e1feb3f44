/*
 * Stand-in for the embKernel logger of a board (part of the board stand-in, see Board): TCP 53001,
 * behind the USB logger interface too. Each line is "function/line/message\n", where function and
 * line are those of the board code that logged it.
 */
package stubs.board;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

public class Log extends Service {
	private static final CopyOnWriteArrayList<OutputStream> sClients = new CopyOnWriteArrayList<>();

	public Log(int port) {
		super("Logger", port);
	}

	public static void log(String message) {
		StackWalker.StackFrame caller = StackWalker.getInstance()
				.walk(s -> s.dropWhile(f -> f.getClassName().equals(Log.class.getName())).findFirst()).get();
		String line = caller.getMethodName() + "/" + caller.getLineNumber() + "/" + message + "\n";
		System.out.print(line);
		byte[] bytes = line.getBytes(StandardCharsets.US_ASCII);
		for (OutputStream out : sClients) {
			try {
				synchronized (out) {
					out.write(bytes);
				}
			} catch (IOException e) {
				sClients.remove(out);
			}
		}
	}

	@Override
	public void serve(InputStream in, OutputStream out) throws IOException {
		sClients.add(out);
		try {
			// the logger only sends: wait for the client to go
			while (in.read() >= 0) {
			}
		} finally {
			sClients.remove(out);
		}
	}
}
