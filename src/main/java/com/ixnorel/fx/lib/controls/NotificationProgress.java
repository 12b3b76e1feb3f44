package com.ixnorel.fx.lib.controls;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.Effect;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

/***************************************************************************
 * Control based on Pane to display a progress bar on center
 * The background of the scene is 
 * automatically darkened. For a time this class is very basic and is able
 * only to show text and progress bar.
 **/

public class NotificationProgress extends FlowPane
{
  /////////////////////////////////////////////////////////////////////////
  // VARIABLES
  /////////////////////////////////////////////////////////////////////////
  Scene             mScene;           // The scene on which the notification is displayed
  Label             mLabel;           // Message to display
  ProgressBar       mProgress;        // Progress bar
  Parent            mPreviousParent;  // The previous parent of the scene (This parent is just replaced)
  Effect            mPreviousEffect;  // The previous effect of the scene
  StackPane         mStackPane;       // StackPane to add main pane on scene


  
  /***********************************************************************
   * Method           NotificationProgress()
   * @param aScene    The scene to darken
   **/
  public NotificationProgress(Scene aScene)
  {    
    // Center the content of the notification pane
    this.setOrientation(Orientation.VERTICAL);
    this.setColumnHalignment(HPos.CENTER);
    this.setRowValignment(VPos.CENTER);
    this.setAlignment(Pos.CENTER);
     
    this.mScene = aScene;
    
    GridPane gridPane = new GridPane();
    
    // Set drop shadow effect
    gridPane.getStyleClass().add("nx-pane-drop-shadow");
    
    // Add msg to the layout
    mLabel = new Label();
    gridPane.add(mLabel,0,0);
    
    // Add progress
    mProgress = new ProgressBar();
    gridPane.add(mProgress,0,1);
    
    // Add pane to the notification pane (as one element)
    getChildren().add(gridPane);
  }
  
  /*************************************************************************
   * Method          show()
   * Export the notification on the main scene
   **/
  public void show()
  {
    // In JavaFx thread.  
    Platform.runLater(new Runnable()
    {        
        @Override public void run() 
        {
          // Saved old parent and effect
          mPreviousParent = mScene.getRoot();

          // Use scene dimension to fix progress width
          double witdh = mScene.getWidth() / 2;
          mProgress.setMinWidth(witdh);
          mProgress.setMaxWidth(witdh);
          
          mPreviousEffect     = mPreviousParent.getEffect();
          
          // Add the notification pane 
          mPreviousParent.setEffect(Effects.BACKGROUND);
          
          // Stack pane (to align center)
          mStackPane = new StackPane();
          
          // Add previous parent
          mStackPane.getChildren().add(mPreviousParent);
          
          // Add notification
          mStackPane.getChildren().add(NotificationProgress.this);
          
          mScene.setRoot(mStackPane);
          
        }
    });
  }
  
  /*************************************************************************
   * Method     hide()
   * Hide completely the notification
   **/
  public void hide()
  {
    // In JavaFx thread.  
    Platform.runLater(new Runnable()
    {        
        @Override public void run() 
        {
          // Restore previous parent and effect
          mPreviousParent.setEffect(mPreviousEffect);
          mStackPane.getChildren().remove(mPreviousParent);
          mScene.setRoot(mPreviousParent);                 
        }
    });

  }
  
  public Label    getLabel()    {return(mLabel);}
  public ProgressBar getProgress() {return(mProgress);}
  
  public void setText(final String text)
  {
    // In JavaFx thread.  
    Platform.runLater(new Runnable()
    {        
        @Override public void run() 
        {
          mLabel.setText(text);
        }
    });
  }
  
  public void setProgressValue(final double value)
  {
    // In JavaFx thread.  
    Platform.runLater(new Runnable()
    {        
        @Override public void run() 
        {
          mProgress.setProgress(value);
        }
    });
  }
}
