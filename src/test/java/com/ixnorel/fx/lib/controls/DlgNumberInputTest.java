package com.ixnorel.fx.lib.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

class DlgNumberInputTest {

	double mResult = Double.NaN;

	@BeforeAll
	static void startFx() throws InterruptedException {
		Fx.start();
	}

	/** Shows the keypad, presses the keys ('<' is Back, '~' is +/-, 'K' is OK) and returns the shown text. */
	private String enter(double initial, double min, String keys) throws InterruptedException {
		Fx.run(() -> DlgNumberInput.show(new Scene(new Pane()), "Value", " V", initial, min, 100, number -> mResult = number));
		String[] shown = new String[1];
		Fx.run(() -> {
			for (char key : keys.toCharArray()) {
				if (key == 'K') {
					shown[0] = DlgNumberInput.sDlg.mTextValue.getText();
				}
				click(key(key));
			}
		});
		return shown[0];
	}

	private static Node key(char key) {
		for (Node node : DlgNumberInput.sDlg.mGridPane.getChildren()) {
			SimpleButton button = node instanceof SimpleButton ? (SimpleButton) node : null;
			if (button == null) {
				continue;
			}
			if (key == '<' ? GridPane.getColumnIndex(node) == 2 && GridPane.getRowIndex(node) == 6
					: key == '~' ? button == DlgNumberInput.sDlg.mBtnSign
							: button.getText().equals(key == 'K' ? "OK" : String.valueOf(key))) {
				return node;
			}
		}
		throw new AssertionError("no key " + key);
	}

	private static void click(Node node) {
		Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false,
				false, false, true, false, false, true, false, true, null));
	}

	@Test
	void typedNumberComesBackOnOk() throws InterruptedException {
		assertEquals("12.5 V", enter(1.5, 0, "12.5K"));
		assertEquals(12.5, mResult);
	}

	@Test
	void negativeNumberKeepsItsSignAndBackDeletesDownToIt() throws InterruptedException {
		assertEquals("-3 V", enter(-5, -10, "7<3K"));
		assertEquals(-3, mResult);
		assertEquals("- V", enter(-5, -10, "7<K"));
		assertEquals(0, mResult);
		assertEquals("-42 V", enter(5, -100, "~42K"));
		assertEquals(-42, mResult);
	}

	@Test
	void pointIsTakenOnce() throws InterruptedException {
		assertEquals("1.52 V", enter(1.5, 0, "1.5.2K"));
		assertEquals(1.52, mResult);
	}

	@Test
	void pointIsTheDecimalSeparatorWhereTheLocaleWritesAComma() throws InterruptedException {
		Locale locale = Locale.getDefault();
		DlgNumberInput.Dlg dlg = DlgNumberInput.sDlg;
		try {
			Locale.setDefault(Locale.FRANCE);
			Fx.run(() -> DlgNumberInput.sDlg = new DlgNumberInput.Dlg());
			assertEquals("1.5 V", enter(1.5, 0, "K"));
			assertEquals("12.5 V", enter(1.5, 0, "12.5K"));
			assertEquals(12.5, mResult);
		} finally {
			Locale.setDefault(locale);
			DlgNumberInput.sDlg = dlg;
		}
	}

	@Test
	void numberOutsideTheRangeComesBackAsItsLimit() throws InterruptedException {
		assertEquals("500 V", enter(1.5, 0, "500K"));
		assertEquals(100, mResult);
		assertEquals("-50 V", enter(5, -10, "~50K"));
		assertEquals(-10, mResult);
	}
}
