package com.ixnorel.fx.examples.controls;

import com.ixnorel.fx.lib.controls.DlgColorPicker;
import com.ixnorel.fx.lib.controls.DlgNumberInput;
import com.ixnorel.fx.lib.controls.DlgSimpleStringInput;
import com.ixnorel.fx.lib.controls.DlgStringInput;
import com.ixnorel.fx.lib.controls.DoubleSpinner;
import com.ixnorel.fx.lib.controls.MenuPane;
import com.ixnorel.fx.lib.controls.MultipleChoice;
import com.ixnorel.fx.lib.controls.Notification;
import com.ixnorel.fx.lib.controls.NotificationProgress;
import com.ixnorel.fx.lib.controls.SimpleFileChooser;
import com.ixnorel.fx.lib.controls.chart.LineChart;

import java.io.File;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Example of the JavaFX controls library: a menu whose items open the dialogs and controls; the label at the
 * bottom shows what each returned.
 */
public class Controls {

	Scene mScene;
	BorderPane mRoot = new BorderPane();
	StackPane mContent = new StackPane();
	Label mLblResult = new Label("Choose an item in the menu");
	File mFolder;
	MenuPane.MenuItem mChartMode;
	LineChart mChart = new LineChart();
	LineChart.Trace mTraceSin = new LineChart.Trace("sin");
	LineChart.Trace mTraceRamp = new LineChart.Trace("ramp");
	double mTime = 0;

	public Controls(Stage stage, File folder) {

		mFolder = folder;

		MenuPane.MenuItem root = new MenuPane.MenuItem();
		MenuPane.MenuItem dialogs = new MenuPane.MenuItem("Dialogs");
		MenuPane.MenuItem controls = new MenuPane.MenuItem("Controls");
		MenuPane.MenuItem chart = new MenuPane.MenuItem("Line chart");
		root.addChildren(dialogs);
		root.addChildren(controls);

		addItem(dialogs, "Number keypad", new Runnable() {
			public void run() {
				DlgNumberInput.show(mScene, "Number", " V", 1.5, -100, 100, new DlgNumberInput.Listener() {
					public void onFinished(double number) {
						result("Number keypad: " + number);
					}
				});
			}
		});
		addItem(dialogs, "On-screen keyboard", new Runnable() {
			public void run() {
				DlgSimpleStringInput.show(mScene, "Word", "", new DlgSimpleStringInput.Listener() {
					public void onFinished(String value) {
						result("On-screen keyboard: " + value);
					}
				});
			}
		});
		addItem(dialogs, "Text field", new Runnable() {
			public void run() {
				DlgStringInput.show(mScene, "Text", "hello", new DlgStringInput.Listener() {
					public void onFinished(String value) {
						result("Text field: " + value);
					}
				});
			}
		});
		addItem(dialogs, "Colour", new Runnable() {
			public void run() {
				DlgColorPicker.show(mScene, new DlgColorPicker.Listener() {
					public void onColorPicked(Color color) {
						result("Colour: " + color);
					}
				});
			}
		});
		addItem(dialogs, "Open a file", new Runnable() {
			public void run() {
				SimpleFileChooser chooser = new SimpleFileChooser();
				chooser.setInitialDirectory(mFolder);
				chooser.showOpenDialog(mScene, new SimpleFileChooser.Listener() {
					public void onFileSelected(File file) {
						result("Open a file: " + file);
					}
				});
			}
		});
		addItem(dialogs, "Confirm (overlay)", new Runnable() {
			public void run() {
				Notification.showNotification(mScene, Notification.Type.CONFIRM, "Confirm", "Go on?", new Notification.Listener() {
					public void onClose(Notification.Action action) {
						result("Confirm (overlay): " + action);
					}
				});
			}
		});
		addItem(dialogs, "Confirm (blocking)", new Runnable() {
			public void run() {
				result("Confirm (blocking): " + Notification.showNotificationBlocking(mScene, Notification.Type.CONFIRM, "Confirm", "Go on?"));
			}
		});
		addItem(dialogs, "Progress", new Runnable() {
			public void run() {
				showProgress();
			}
		});

		DoubleSpinner spinner = new DoubleSpinner("Gain", " dB", -10, 10, 2.5, 0.5) {
			@Override
			protected void onValueUpdated() {
				super.onValueUpdated();
				result("Double spinner: " + toString());
			}
		};
		spinner.setMaxSize(160, 40);
		addItem(controls, "Double spinner", new Runnable() {
			public void run() {
				show(spinner);
			}
		});

		MultipleChoice<String> choice = new MultipleChoice<String>("Speed", new String[] { "Slow", "Medium", "Fast" }) {
			{
				mLabel.textProperty().addListener(new ChangeListener<String>() {
					public void changed(ObservableValue<? extends String> observable, String oldText, String text) {
						result("Multiple choice: " + getValue());
					}
				});
			}
		};
		choice.setMaxSize(160, 40);
		addItem(controls, "Multiple choice", new Runnable() {
			public void run() {
				show(choice);
			}
		});

		controls.addChildren(chart);
		for (LineChart.PanZoomMode mode : LineChart.PanZoomMode.values()) {
			MenuPane.MenuItem item = addItem(chart, mode.toString(), null);
			item.addListener(new MenuPane.MenuItem.IMenuItem() {
				public void onMouseClicked(MenuPane.MenuItem menuItem) {
					showChart(menuItem, mode);
				}
			});
			if (mode == LineChart.PanZoomMode.AUTO_ZOOM) {
				mChartMode = item;
				item.setCheckState(true);
			}
		}
		addItem(chart, "Clear points", new Runnable() {
			public void run() {
				mChart.clearTracePoints();
				result("Line chart: points cleared");
			}
		});

		mTraceSin.setMaxPoints(300);
		mTraceRamp.setMaxPoints(300);
		mTraceSin.setVisible(true);
		mTraceRamp.setVisible(true);
		mChart.addTrace(mTraceSin);
		mChart.addTrace(mTraceRamp);
		Timeline timeline = new Timeline(new KeyFrame(Duration.millis(100), new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				addPoints();
			}
		}));
		timeline.setCycleCount(Animation.INDEFINITE);
		timeline.play();

		mRoot.setLeft(new MenuPane(root));
		mRoot.setCenter(mContent);
		mRoot.setBottom(mLblResult);
		mScene = new Scene(mRoot, 800, 480);
		mScene.getStylesheets().add(getClass().getResource("Controls.css").toExternalForm());
		stage.setScene(mScene);
		stage.setTitle("JavaFX controls example");
		stage.show();
	}

	private MenuPane.MenuItem addItem(MenuPane.MenuItem parent, String name, Runnable action) {
		MenuPane.MenuItem item = new MenuPane.MenuItem(name);
		if (action != null) {
			item.addListener(new MenuPane.MenuItem.IMenuItem() {
				public void onMouseClicked(MenuPane.MenuItem menuItem) {
					action.run();
				}
			});
		}
		parent.addChildren(item);
		return item;
	}

	private void show(Node node) {
		mContent.getChildren().setAll(node);
	}

	private void result(String text) {
		mLblResult.setText(text);
	}

	private void showChart(MenuPane.MenuItem item, LineChart.PanZoomMode mode) {
		mChartMode.setCheckState(false);
		mChartMode = item;
		item.setCheckState(true);
		mChart.setPanZoomMode(mode);
		show(mChart);
		result("Line chart: " + mode);
	}

	private void addPoints() {
		mTime += 0.1;
		mTraceSin.addPoint(new LineChart.Point(mTime, 5 * Math.sin(mTime)));
		mTraceRamp.addPoint(new LineChart.Point(mTime, mTime % 4));
	}

	private void showProgress() {
		NotificationProgress progress = new NotificationProgress(mScene);
		progress.setText("Working...");
		progress.show();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					for (int i = 0; i <= 20; i++) {
						progress.setProgressValue(i / 20.0);
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				progress.hide();
				Platform.runLater(new Runnable() {
					public void run() {
						result("Progress: done");
					}
				});
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public static void main(String[] args) {

		File folder = new File(args.length > 0 ? args[0] : System.getProperty("user.dir"));
		Platform.startup(new Runnable() {
			public void run() {
				new Controls(new Stage(), folder);
			}
		});
	}
}
