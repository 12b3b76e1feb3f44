package com.ixnorel.fx.lib.controls;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/***************************************************************************
 * Class Notification
 * Control based on Pane to display a dialog box or a notification
 * on the center of the passed scene. The background of the scene is 
 * automatically darkened.
 * There are two possible ways to close a Notification. Automatically
 * by the call of the hide() method or with action confirm or cancel by
 * the user. in this case the registered listener will inform the caller
 * by using the onClose(Action aAction) function.
 * The Notification could be displayed in a blocking way (showBlocking())
 * or unblocking (show()). With showBlocking() the method only return after you 
 * close manually the Notification and the user cannot interact with the
 * rest of the application. Normally you would call show() to avoid the
 * javafx environement blocking
 **/

public class Notification extends FlowPane
{  
  /////////////////////////////////////////////////////////////////////////
  // CONSTANTS
  ////////////////////////////////////////////////////////////////////////////
  public enum Type {
    UNDEFINED,
    INFO, 
    WARNING, 
    ERROR,
    CONFIRM;
  };
  public enum Action {
    CLOSE,
    YES, 
    NO, 
    UNDEFINED;
  };
  
  /////////////////////////////////////////////////////////////////////////
  // VARIABLES
  /////////////////////////////////////////////////////////////////////////
  Scene             mScene;           // The scene on which the notification is displayed
  Stage             mStage;           // Stage used in blocking mode
  ImageView         mIcon;            // Icon to display
  Label             mLblTitle;        // Title
  Label             mLblMessage;      // Message to display
  ImageView         mImageExit;       // Exit button icon
  private SimpleButton mBtnExit;
  private GridPane  mGridPane;        // Main pane
  Parent            mPreviousParent;  // The previous parent of the scene (This parent is just replaced)
  Effect            mPreviousEffect;  // The previous effect of the scene
  StackPane         mStackPane;       // StackPane to add main pane on scene
  Listener          mListener = null; // If exist will be called in case of close
  /**
   * Stays UNDEFINED until a button sets it.
   */
  Action            mAction   = Action.UNDEFINED;  // Result of the action 
  
  /*************************************************
   * Public interface Listener 
   * The listener will be informed by the Action of the user
   **/
  public interface Listener
  {
    /**
     * Called on the JavaFX thread, only after a non-blocking notification is hidden.
     */
    public void onClose(Action aAction);
  }
  
  
  /***********************************************************************
   * Method           showNotification()
   * Show for the scene passed a notification 
   **/
  static public void showNotification(Scene aScene,Type aType,String aTitle, String aMsg,Listener aListener)
  {
    Notification notification = new Notification(aScene,aType,aTitle,aMsg,aListener);
    notification.show();
  }
  
  /***********************************************************************
   * Method           showNotification()
   * Show for the scene passed a simple notification without user 
   * callback possibility
   **/
  static public void showNotification(Scene aScene,Type aType,String aTitle, String aMsg)
  {
    Notification notification = new Notification(aScene,aType,aTitle,aMsg,null);
    notification.show();
  }
  
  /***************************************************************************************
   * Method       showNotificationBlocking()
   * Like for the not blocking modeone, this method display a notification but only returns
   * for all user interaction is done. Function return action done by the notification
   **/
  static public Action showNotificationBlocking(Scene aScene,Type aType,String aTitle, String aMsg)
  {
    Notification alert = new Notification(aScene,aType,aTitle,aMsg,null);
    alert.showBlocking();
    // mAction is read after the stage has closed. It stays UNDEFINED if the stage was closed
    // without a button.
    return(alert.mAction);
  }
  
  
  /***********************************************************************
   * Method           Notification()
   * @param aScene    The scene to darken
   * @param aType     Type of the notification
   * @param aTitle    Title of the notification 
   * @param aMsg      Message to display
   * @param aListener Listener to be called in case of close of notification
   **/
  private Notification(Scene aScene,Type aType, String aTitle, String aMsg, Listener aListener)
  {    
    this.mScene = aScene;
    this.mStage = null;
    this.mListener = aListener;
    this.initPane(aType,aTitle,aMsg);
    
    // Define dimension of the notification
    mGridPane.setMaxWidth(0.9 * aScene.getWindow().getWidth());
    mGridPane.setMaxHeight(0.9 * aScene.getWindow().getHeight());
  }
  
  /*************************************************************************
   * Method     initPane()
   **/
  private void initPane(Type aType, String aTitle, String aMsg)
  {
    // Center the content of the notification pane
    this.setOrientation(Orientation.VERTICAL);
    this.setColumnHalignment(HPos.CENTER);
    this.setRowValignment(VPos.CENTER);
    this.setAlignment(Pos.CENTER);
     
    this.mGridPane = new GridPane();
    this.mGridPane.setHgap(8);
    this.mGridPane.setVgap(8);
    
    // Set drop shadow effect
    this.mGridPane.getStyleClass().add("nx-pane-drop-shadow");
 
    
    // Icon
    mIcon = new ImageView();
    // Grid layout: title in row 0 over columns 0-1 with exit at column 3, icon at column 0 and
    // message over columns 1-3 in row 1, buttons in row 2.
    mGridPane.add(mIcon,0,1,1,1);

    // Title
    mLblTitle = new Label(aTitle);
    mLblTitle.getStyleClass().add("nx-dialog-title");
    mGridPane.add(mLblTitle,0,0,2,1);

    
    // Exit button
    mImageExit = new ImageView(new Image(this.getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-exit.png")));
    mBtnExit   = new SimpleButton();
    mBtnExit.setMinSize(32, 32);
    mBtnExit.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
    mBtnExit.setGraphic(mImageExit);
    mBtnExit.setOnMouseClicked(new EventHandler<MouseEvent>()
        {
          @Override
          public void handle(MouseEvent e)
          {
            // A click counts only if the mouse did not move between press and release, so dragging
            // off the exit button does not close the notification.
            if(e.isStillSincePress() == false) return;
            
            mAction = Action.CLOSE;
            hide();
          }
        });
    mGridPane.add(mBtnExit,3,0);
    GridPane.setHalignment(mBtnExit,HPos.RIGHT);
    GridPane.setFillWidth(mBtnExit,false);
    

    // Add msg to the layout
    mLblMessage = new Label(aMsg);
    // Wrapping with an unbounded max width lets the message fill its three columns and break lines
    // within the 90% limit.
    mLblMessage.wrapTextProperty().set(true);
    mLblMessage.setMaxWidth(Double.MAX_VALUE);
    mLblMessage.setMaxHeight(Double.MAX_VALUE);
    
    mGridPane.add(mLblMessage,1,1,3,1);
    
    // Prepare icon
    switch(aType)
    {
    // UNDEFINED has no case here, so the icon stays empty.
    case INFO: 
      mIcon.setImage(new Image(this.getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-information.png"))); 
      break;
    case WARNING: 
      mIcon.setImage(new Image(this.getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-warning.png")));
      break;    
    case ERROR: 
      mIcon.setImage(new Image(this.getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-error.png")));
      break;    
    case CONFIRM: 
      mIcon.setImage(new Image(this.getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-confirm.png")));
      break;    
    }
    
    // Add specific buttons depending of Type
    switch(aType)
    {
    // Only CONFIRM gets YES/NO buttons. Other types close through the exit button or hide().
    case CONFIRM: 
      SimpleButton btnYes = new SimpleButton("YES");
      btnYes.setMinSize(32, 32);
      btnYes.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
      btnYes.setOnMouseClicked(new EventHandler<MouseEvent>()
          {
            @Override
            public void handle(MouseEvent e)
            {
              mAction = Action.YES;
              hide();
            }
          });
      mGridPane.add(btnYes,0,2);
      GridPane.setHalignment(btnYes,HPos.LEFT);

      SimpleButton btnNo = new SimpleButton("NO");
      btnNo.setMinSize(32, 32);
      btnNo.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
      btnNo.setOnMouseClicked(new EventHandler<MouseEvent>()
          {
            @Override
            public void handle(MouseEvent e)
            {
              mAction = Action.NO;
              hide();
            }
          });
      mGridPane.add(btnNo,3,2);
      GridPane.setHalignment(btnNo,HPos.RIGHT);
      GridPane.setFillWidth(btnNo,false);
      break;
    }
    
    
    // Let the four columns grow
    ColumnConstraints col = new ColumnConstraints();
    col.setHgrow(Priority.ALWAYS);
    // The same constraint is used for all four columns, so they share extra width equally.
    mGridPane.getColumnConstraints().addAll(col,col,col,col);
    
    // Add pane to the notification pane (as one element)
    getChildren().add(this.mGridPane);
  }
  
  /*************************************************************************
   * Method          show()
   * Export the notification on the main scene
   **/
  public void show()
  {
    // Without a scene there is nothing to overlay, so nothing is shown.
    if(mScene == null) return;
    
    // Close stage if open
    if(mStage != null)
    {
      mStage.close();
      mStage = null;
    }
      
    // In JavaFx thread.  
    Platform.runLater(new Runnable()
    {        
      @Override public void run() 
      {
          // Saved old parent and effect
          mPreviousParent     = mScene.getRoot(); 
          mPreviousEffect     = mPreviousParent.getEffect();
          
          // Add the notification pane 
          mPreviousParent.setEffect(Effects.BACKGROUND);
          
          // Stack pane (to align center)
          mStackPane = new StackPane();
          
          // Add previous parent
          mStackPane.getChildren().add(mPreviousParent);
          
          // Add notification
          mStackPane.getChildren().add(Notification.this);
          
          // The old root stays visible under the notification inside the stack pane, which centres
          // the notification over it.
          mScene.setRoot(mStackPane);
          
      }
    });
  }
  
  
  /***********************************************************************
   * Method        showBlocking()
   * Export the notification and wait for user action 
   **/
  public void showBlocking()
  {  
    // If JavaFX Thread call directly method
    if(Platform.isFxApplicationThread())
    {
      // On the JavaFX thread showAndWait() runs its own event loop, so no latch is needed.
      // Awaiting a latch here would block the thread that has to release it.
      internalShowBlocking(null);
      return;
    }
    
    // If not In thread wait for end of JavaFX thread.  
    final CountDownLatch latch = new CountDownLatch(1);
 
    // Off the JavaFX thread, the latch is released only after showAndWait() returns, so the caller
    // waits until the notification is closed.
    Platform.runLater(new Runnable() 
      { 
        @Override public void run()
        {
          internalShowBlocking(latch);
        }
      }); // Platform.runLater
    
    // If interrupted, the interrupt flag is restored and the method returns early, possibly before
    // any action was chosen.
    try
    {
      latch.await();
    } 
    catch (InterruptedException ex) { ex.printStackTrace(); Thread.currentThread().interrupt(); }
  }
  
  
  /*************************************************************************
   * Method     internalShowBlocking
   **/
  private void internalShowBlocking(CountDownLatch aLatch)
  {
    // Start stage 
    mStage = new Stage(StageStyle.UNDECORATED); 
    
    // While the stage is open, the user cannot interact with other windows of the application.
    mStage.initModality(Modality.APPLICATION_MODAL); // No interraction possible
    
    // Define dimension of the notification
    setMaxWidth(mGridPane.getWidth());
    setMaxHeight(mGridPane.getHeight());
          
    // Saved old parent and effect
    mPreviousParent     = mScene.getRoot(); 
    mPreviousEffect     = mPreviousParent.getEffect();
            
    // Add the notification pane 
    mPreviousParent.setEffect(Effects.BACKGROUND);
    
    // Begin to draw
    GridPane pane = new GridPane();
    
    // Add notification on its own scene using the stylesheets of the main scene
    Scene scene = new Scene(pane);
    mStage.setScene(scene);
    // Only the main scene's stylesheets are used, so the nx- style classes resolve the same way in
    // the separate stage.
    scene.getStylesheets().clear(); // Remove default css
    for(String sheet : this.mScene.getStylesheets())
    {
      scene.getStylesheets().add(sheet);
    }
    pane.getChildren().add(Notification.this);
        
    mStage.show();
    
    System.out.println("Xw:" + mScene.getWindow().getX() + ", Ww:" + mScene.getWindow().getWidth() + ", W:" + mGridPane.getWidth());
    // The stage is shown once so the grid pane gets laid out and has a real size, then centred on
    // the owner window. For example, window x=100, width=800 and grid width=300 give 100 + 400 -
    // 150 = 350.
    mStage.setX((mScene.getWindow().getX() + mScene.getWindow().getWidth() / 2) - mGridPane.getWidth() / 2);
    mStage.setY((mScene.getWindow().getY() + mScene.getWindow().getHeight() / 2) - mGridPane.getHeight() / 2);
    // The stage is hidden and shown again with showAndWait(), which only returns after the stage
    // is closed.
    mStage.hide();
    mStage.showAndWait();
         
    if(aLatch != null)
    {
      // Release thread
      aLatch.countDown();
    }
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
          // In blocking mode the root was never replaced, so only the effect is restored. Closing
          // the stage ends showAndWait(). The listener is not called on this path.
          if(mStage != null)
          {
            mPreviousParent.setEffect(mPreviousEffect);
            mStage.close();
            return;
          }
          
          if(mScene == null) return;
          
          // Restore previous parent and effect
          mPreviousParent.setEffect(mPreviousEffect);
          // The previous root must leave the stack pane before it becomes the root again, because
          // a node that already has a parent cannot be set as a scene root.
          mStackPane.getChildren().remove(mPreviousParent);
          mScene.setRoot(mPreviousParent);
          
          // If exist inform listener of action (Yes/No or close)
          if(mListener != null)
          {
            mListener.onClose(mAction);
          }
        }
      });

  }

  /*************************************************************************
   * Method    setMessage 
   * Set the message of a not blocking notification.
   **/
  public void setMessage(final String text)
  {
    // The change is deferred to the JavaFX thread, so this method can be called from any thread.
    Platform.runLater(new Runnable()
    {        
        @Override public void run() 
        {
          mLblMessage.setText(text);
        }
    });
  }
  
}
