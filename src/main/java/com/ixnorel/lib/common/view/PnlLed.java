/*
 * Shows a round JavaFX light inside a Swing panel, filled with a radial gradient of the given AWT
 * colour, and animates its opacity for four states: off, on, slow blink and fast blink. The
 * constructor builds the scene and all transitions in a task queued on the JavaFX thread, then
 * waits for that task to finish. Each state method stops the other transitions, plays the one for
 * the requested state and records it in mState. Asking for the state already recorded does
 * nothing.
 */
package com.ixnorel.lib.common.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.concurrent.CountDownLatch;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import javax.swing.JPanel;

public class PnlLed extends JPanel {
	private static final long serialVersionUID = 4312315355897419203L;
	
	/**
	 * AWT colour read on the JavaFX thread to build the gradient stops, and replaced by setColor.
	 */
	private Color mColor;
	/**
	 * Node faded by every transition; its radius of 14 matches the gradient radius.
	 */
	private Circle mCircle;
	
	private SequentialTransition mTransitionBlink;
	private SequentialTransition mTransitionBlinkFast;
	private FadeTransition mTransitionOn;
	private FadeTransition mTransitionOff;
	
	public static enum State {
		OFF,
		ON,
		BLINK,
		BLINK_FAST,
	};
	/**
	 * Last requested state, checked by each state method so a repeated call does not restart its
	 * animation.
	 */
	State mState;
	
	public PnlLed(Color color) {
		this.mColor = color;
		
		initComponents();
		
		// 32x32 leaves a small margin around the 28-pixel circle.
		setPreferredSize(new Dimension(32,32));
		
	}
	
	private void initComponents() {
		final JFXPanel fxPanel = new JFXPanel();
		// Counted down at the end of the JavaFX task, so the await below makes the constructor
		// return only after mCircle and the transitions exist.
		final CountDownLatch latch = new CountDownLatch(1);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				BorderPane root = new BorderPane();
				
				root.setBackground(Background.EMPTY);
				
				final Scene scene = new Scene(root);
				scene.setFill(javafx.scene.paint.Color.TRANSPARENT);

				// The same RGB at alphas 1, 0.9 and 0.4, so the light is solid in the middle and
				// fades at the rim.
				javafx.scene.paint.Color colorStop1 = javafx.scene.paint.Color.rgb(mColor.getRed(),mColor.getGreen(),mColor.getBlue(),1);
				javafx.scene.paint.Color colorStop2 = javafx.scene.paint.Color.rgb(mColor.getRed(),mColor.getGreen(),mColor.getBlue(),0.9);
				javafx.scene.paint.Color colorStop3 = javafx.scene.paint.Color.rgb(mColor.getRed(),mColor.getGreen(),mColor.getBlue(),0.4);
				
				// Non-proportional, so the radius of 14 is in pixels: the stops at 0.8 and 1 mean
				// full colour out to 11.2 px, then a fade to alpha 0.4 at 14 px.
				RadialGradient radialGradient = new RadialGradient( 0, 0.1, 0, 0, 14,  false, CycleMethod.NO_CYCLE, new Stop[]{ new Stop(0, colorStop1 ), new Stop( 0.8, colorStop2 ), new Stop( 1, colorStop3 )});
				mCircle = new Circle(14,radialGradient);

				root.setCenter(mCircle);
				
				fxPanel.setScene(scene);
				
				// A single grid cell makes the JavaFX panel fill this panel.
				setLayout(new GridLayout(1, 1));
		        add(fxPanel);

		        //
				// Blink   
				//
				PauseTransition pt1 = new PauseTransition(new Duration(400));
				FadeTransition ft1 = new FadeTransition(new Duration(100), mCircle);
				ft1.setFromValue(0.2);
				ft1.setToValue(1);
				PauseTransition pt2 = new PauseTransition(new Duration(400));
				FadeTransition ft2 = new FadeTransition(new Duration(100), mCircle);
				ft2.setFromValue(1);
				ft2.setToValue(0.2);
		        // One cycle lasts 400 + 100 + 400 + 100 = 1000 ms and repeats until stopped.
		        mTransitionBlink = new SequentialTransition(pt1, ft1, pt2, ft2);
		        mTransitionBlink.setCycleCount( Animation.INDEFINITE );
		        
		        // BlinkFast  
		        PauseTransition pt11 = new PauseTransition(new Duration(200));
				FadeTransition ft11 = new FadeTransition(new Duration(50), mCircle);
				ft11.setFromValue(0.2);
				ft11.setToValue(1);
				PauseTransition pt21 = new PauseTransition(new Duration(200));
				FadeTransition ft21 = new FadeTransition(new Duration(50), mCircle);
				ft21.setFromValue(1);
				ft21.setToValue(0.2);
		        // Half the slow timings, a 500 ms period.
		        mTransitionBlinkFast = new SequentialTransition(pt11, ft11, pt21, ft21);
		        mTransitionBlinkFast.setCycleCount( Animation.INDEFINITE );
		        
		        // On    
		        mTransitionOn = new FadeTransition(new Duration(100), mCircle);
		        mTransitionOn.setFromValue(0.2);
		        mTransitionOn.setToValue(1);
		        // Off  
		        mTransitionOff = new FadeTransition(new Duration(100), mCircle);
		        mTransitionOff.setFromValue(1);
		        mTransitionOff.setToValue(0.2);
		        // Plays at build time so the light starts dimmed to 0.2, matching the OFF state
		        // set below.
		        mTransitionOff.play();
		        
		        mState = State.OFF;
		        
		        latch.countDown();
			}
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void setColor(Color color) {
		mColor = color;
		// Replaces the gradient with a flat fill; this constructor takes components from 0 to 1,
		// so 255 becomes 1.0, and alpha is 0.4.
		mCircle.setFill(new javafx.scene.paint.Color (mColor.getRed()/255., mColor.getGreen()/255., mColor.getBlue()/255., 0.4));
	}
	
	public void setOn() {
		if (mState != State.ON) {
			mTransitionBlink.stop();
			mTransitionBlinkFast.stop();
			// The from-value of 0.2 makes the fade start from dim, whatever opacity a stopped
			// blink left.
			mTransitionOn.play();
			mTransitionOff.stop();
			mState = State.ON;
		}
	}
	
	public void setOff() {
		if (mState != State.OFF) {
			mTransitionBlink.stop();
			mTransitionBlinkFast.stop();
			mTransitionOn.stop();
			mTransitionOff.play();
			mState = State.OFF;
		}
	}
	
	public void setBlink() {
		if (mState != State.BLINK) {
			mTransitionBlink.play();
			mTransitionBlinkFast.stop();
			mTransitionOn.stop();
			mTransitionOff.stop();
			mState = State.BLINK;
		}
	}
	
	public void setBlinkFast() {
		if (mState != State.BLINK_FAST) {
			mTransitionBlink.stop();
			mTransitionBlinkFast.play();
			mTransitionOn.stop();
			mTransitionOff.stop();
			mState = State.BLINK_FAST;
		}
	}

	/**
	 * These getters return the same transition objects that the state methods play, so changes to
	 * them affect those methods.
	 */
	public SequentialTransition getTransitionBlink() {
		return mTransitionBlink;
	}

	public SequentialTransition getTransitionBlinkFast() {
		return mTransitionBlinkFast;
	}

	public FadeTransition getTransitionOn() {
		return mTransitionOn;
	}

	public FadeTransition getTransitionOff() {
		return mTransitionOff;
	}
	
	
}
