/*
 * Stand-in for an embKernel board (STM32F3 or STM32F4 discovery) running on this machine, on
 * 127.0.0.1 only: its logger, trace stream and the example's own service. The libusb stand-in
 * (stubs/libusb) bridges the board's USB interfaces to these ports.
 * Run: stubs.board.Board f3|f4
 */
package stubs.board;

import java.io.IOException;

public class Board {

	public static void main(String[] args) throws IOException {
		if (args.length != 1 || !(args[0].equals("f3") || args[0].equals("f4"))) {
			System.err.println("usage: stubs.board.Board f3|f4");
			System.exit(1);
		}
		boolean f3 = args[0].equals("f3");
		Rtos rtos = new Rtos(f3 ? 72000000 : 168000000, f3 ? "usb" : "tcpip");
		rtos.start();

		new Log(53001).start();
		new TraceService(53000, rtos).start();
		new WebSocketService(53080).start();
		if (f3) new CommService(53002).start();
		if (!f3) new LedService(54000).start();
		if (!f3) new NetConfigService(56789).start();
	}
}
