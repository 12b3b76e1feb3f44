package com.ixnorel.fx.lib.controls;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.effect.Glow;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

public class Effects {

	/**
	 * Background effect.
	 */
	public static final Effect BACKGROUND = new ColorAdjust(0, .0, .2, .0);

	/**
	 * Effect applied during hover
	 */
	public static final Effect GLOW = new Glow(1);


	/**
	 * Adds an opacity transition for a short time (150 ms) when the node is clicked.
	 * @param node The element that is clicked
	 */
	public static void addClickAnimation(final Node node) {
		final Timeline timeline = new Timeline();
		final KeyValue kv = new KeyValue(node.opacityProperty(), 0.2);
		final KeyFrame kf = new KeyFrame(Duration.millis(150), kv);

		timeline.getKeyFrames().add(kf);
		timeline.setCycleCount(2);
		timeline.setAutoReverse(true);

		node.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if ( event.isStillSincePress()) {
					timeline.play();
				}
			}
		});
	}

	/**
	 * Adds a simple glow effect that is applied during mouse over and removed when mouse exit 
	 * @param node The element to give glow effect
	 */
	public static void addMouseOverAnimation(final Node node) {
		node.addEventFilter(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent arg0) {
				node.setEffect(GLOW);
			}
		});
		node.addEventFilter(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent arg0) {
				node.setEffect(null);
			}
		});
	}
}
