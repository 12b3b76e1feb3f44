/*
 * Puts a Label in the center of a BorderPane so the pane acts as a text button with an optional
 * check mark and click animation. The text, graphic, font, alignment and display setters forward
 * to the label. A list listener copies style classes added to or removed from the pane onto the
 * label, so CSS classes reach both. The check state swaps the label's graphic between a check
 * image and nothing.
 */
package com.ixnorel.fx.lib.controls;

import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;

// Simple button with a border that anime was clicked
public class SimpleButton extends BorderPane
{
  /**
   * Loaded once from the classpath when the class initialises and shared by every button; each
   * checked button gets its own ImageView of it.
   */
  static final Image CHECK_IMAGE = new Image(SimpleButton.class.getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/check-green.png"));
  
  Label   mLabel      = new Label();
  boolean mCheckState = false;
  
  public SimpleButton()
  {
    this.initPane(true);
  }
  
  public SimpleButton(boolean enableClickAnimation)
  {
    this.initPane(enableClickAnimation);
  }
  
  public SimpleButton(String name)
  {
    // mLabel is already built by its field initialiser, so the text can be set before initPane
    // runs.
    this.setText(name);
    this.initPane(true);
  }
  
  public void setText(String name)  { mLabel.setText(name); }
  public String getText()           { return(mLabel.getText()); }
  public void setGraphic(Node node) { mLabel.setGraphic(node);} 
  public void setAlignment(Pos pos) {mLabel.setAlignment(pos);}  
  public void setMnemonicParsing(boolean value) {mLabel.setMnemonicParsing(value);} 
  
  public void setContentDisplay(ContentDisplay value) {mLabel.setContentDisplay(value);} 
  
  /**
   * Checking places the image to the right of the text; unchecking removes it and shows text only.
   * The flag is stored last and is what getCheckState returns.
   */
  public void setCheckState(boolean state)
  {
    if(state)
    {  
      setContentDisplay(ContentDisplay.RIGHT);
      setGraphic(new ImageView(CHECK_IMAGE));
    }
    else
    {
      setGraphic(null);
      setContentDisplay(ContentDisplay.TEXT_ONLY);
    }    
    mCheckState = state;
  }
  
  public boolean getCheckState(){return(mCheckState);}
  
  // Initialize the button
  private void initPane(boolean enableClickAnimation)
  {
    // Assure all space is available
    mLabel.setMaxHeight(Double.MAX_VALUE);
    mLabel.setMaxWidth(Double.MAX_VALUE);
    mLabel.setAlignment(Pos.CENTER);
    
    // Attach internal label to class CSS style 
    this.getStyleClass().add("nx-solid-border");
    // nx-solid-border is added before this listener is registered, so it stays on the pane and is
    // not copied to the label.
    this.getStyleClass().addListener(new ListChangeListener <String>()
    {
      @Override
      public void onChanged(ListChangeListener.Change<? extends String> c)
      {
        // One change can hold several runs of added and removed classes; next() steps through each
        // of them.
        while(c.next())
        {
          for(String styleClass : c.getAddedSubList())
          {
            mLabel.getStyleClass().add(styleClass);
          }
          for(String styleClass : c.getRemoved())
          {
            mLabel.getStyleClass().remove(styleClass);
          }
        }
      }
    });
    
    // put Label in center
    this.setCenter(mLabel);
    
    // Add click animation
    if(enableClickAnimation) Effects.addClickAnimation(this);
  }
  
  public void setFont(Font font){mLabel.setFont(font);}
}
