package com.allarel.web.client;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.CardLayout;
import com.google.gwt.user.client.ui.Widget;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * A simple generic wizard panel.
 */
public abstract class WizardPanel extends ContentPanel
{
  private ContentPanel  _content;
  private CardLayout	_layout = new CardLayout();
  private Widget		_header;		// top header panel
  private Map<String, Component>  _cards = new HashMap<String, Component>();
  private Stack<String>			  _history = new Stack<String>(); 	// card history stack
  private Button _previousButton, _nextButton, _cancelButton;


  /**
   * init() runs last, so subclasses can add cards in it once the content panel and the buttons
   * exist.
   */
  public WizardPanel()
  {
	setHeaderVisible(false);
	setLayout(new BorderLayout());
	BorderLayoutData centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);
	add( createContent(), centerData );
	createBottom();	 
	init();
  }


  /**
   * Adds a wizard card to the wizard.
   * 
   * @param id the card's identifier
   * @param card the card as a component
   */
  public void addCard( String id, Component card )
  {
	  // Cards with an id count toward isLast(); cards added through addCard(Component) do not.
	  _cards.put( id, card );

	  // add it as well to the content panel
	  _content.add( card );
  }


  /**
   * Gets a card by identifier.
   * 
   * @param id the card's identifier
   */
  public Component getCard( String id )
  {
	  return _cards.get( id );
  }


  /**
   * Makes the wizard card visible.
   * 
   * @param id the card's identifier
   */
  public void showCard( String id )
  {
	  // Every card shown is pushed onto the history, so isFirst() and isLast() track how deep the
	  // history is, not which card is shown.
	  _history.push( id );
	  _layout.setActiveItem( _cards.get( id ));
  }


  /**
   * Sets the wizard header.
   * 
   * @param header the header widget
   * @param height the header's height
   */
  public void setHeader( Widget header, int height )
  {
	  if( _header != null )
		  remove( _header );

	  _header = header;
	  BorderLayoutData northData = new BorderLayoutData(Style.LayoutRegion.NORTH, height);
	  add( _header, northData );
  }
  

  /**
   * Sets the header's visability.
   * 
   * @param visible true to show the header
   */
  public void setWizardHeaderVisible( boolean visible )
  {
	  // Throws if setHeader has never been called.
	  _header.setVisible( visible );
  }


  /**
   * Creates the wizard pages panel.
   * 
   * @return container for the wizard pages
   */
  private LayoutContainer createContent()
  {
	_content = new ContentPanel();
	_content.setHeaderVisible( false );
	_content.setBodyBorder( false );
	_content.setBorders( false );
    _content.setLayout( _layout );
    return _content;
  }


  /**
   * Sets the top component of the wizard pages panel.
   * 
   * @param component the component
   */
  public void setSeparator( Component component )
  {
	  _content.setTopComponent( component );
  }
  

  /**
   * Gets the top component of the wizard pages panel.
   * 
   * @return the top component
   */  
  public Component getSeparator()
  {
	  return _content.getTopComponent();
  }


  private void createBottom()
  {
    _previousButton = new Button( AppGlobal.getConstants().previous(), new SelectionListener<ButtonEvent>()
    {  
      public void componentSelected(ButtonEvent event)
      {  
    	  showPreviousCard();  
    	  // onPrevious receives the id of the card that is current after moving back.
    	  onPrevious( getCurrentID());
      }  
    });

    _previousButton.setEnabled( false );

    _nextButton = new Button( AppGlobal.getConstants().next_page(), new SelectionListener<ButtonEvent>()
    {  
      public void componentSelected(ButtonEvent event)
      {
    	  // This is read before onNext runs, because onNext is expected to show the next card and
    	  // so grow the history.
    	  boolean isFirst = isFirst();
    	  if( !isLast())
    	  {
    		  boolean ok = onNext( getCurrentID());
    		  // The previous button is enabled only when leaving the first card, and only if
    		  // onNext reported success.
    		  if( isFirst )
    			  _previousButton.setEnabled( ok );

    		  // Checked again after onNext, which may have pushed the last card, so the button
    		  // turns into Finish.
    		  if( isLast())
    		  {
    			  _nextButton.setText( AppGlobal.getConstants().finish());
    			  _nextButton.setIconStyle( "icon-finish" );
    		  }
		  }
    	  else
    		  onFinish( getCurrentID());
      }  
    });
    
    _nextButton.setIconStyle( "icon-next" );
    _previousButton.setIconStyle( "icon-previous" );

    _cancelButton = new Button( AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>()
    {  
      public void componentSelected(ButtonEvent event)
      {  
    	  onCancel( getCurrentID());
      }  
    });

    addButton( _previousButton );
    addButton( _nextButton );
    addButton( _cancelButton );

    setButtonAlign( Style.HorizontalAlignment.CENTER );
  }


  /**
   * Returns the number of wizard cards.
   * 
   * @return the number of wizard cards. 
   */
  public int steps()
  {
	  return _content.getItemCount();
  }


  /**
   * Called at the end of construction; may be overridden by subclasses.
   */
  protected void init()
  {
  }


  /**
   * The previous button action.
   */
  public void onPrevious( String currentID )
  {
  }


  /**
   * Moves to the previous wizard card.
   */
  public void showPreviousCard()
  {
	  // The first card is never popped, so going back from it does nothing.
	  if( _history.size() > 1 )
	  {
		  // Checked before the pop, while the history is still full, so that Finish switches back
		  // to Next.
		  if( isLast())
		  {
			  _nextButton.setText( (AppGlobal.getConstants().next_page()));
			  _nextButton.setIconStyle( "icon-next" );
		  }

		  _history.pop();
		  if( _history.size() == 1 )
			  _previousButton.setEnabled( false );

		  Component previousCard = getCard( getCurrentID());
    	  _layout.setActiveItem( previousCard );
		  _nextButton.setEnabled( true );
	  }
  }


  /**
   * A simple <i>next</i> button action. Returns false if moving to the
   * next card failed.
   */  
  public abstract boolean onNext( String currentID );


  /**
   * A simple <i>finish</i> button action.
   */
  public abstract boolean onFinish( String currentID );


  /**
   * The <i>cancel</i> button action.
   */
  public abstract void onCancel( String currentID );


  /**
   * Adds a wizard card to the wizard.
   * 
   * @param card the card as a component
   */
  public void addCard( Component card )
  {
	  _content.add( card );
  }


  /**
   * Gets the current shown card.
   */
  public Component getCurrentCard()
  {
	  return _layout.getActiveItem();
  }


  /**
   * Gets the previous button.
   */
  public Button getPrevoiusButton()
  {
	  return _previousButton;
  }


  /**
   * Gets the next button.
   */
  public Button getNextButton()
  {
	  return _nextButton;
  }


  /**
   * Gets the cancel button.
   */
  public Button getCancelButton()
  {
	  return _cancelButton;
  }


  /**
   * Gets the current wizard card id.
   * 
   * @return the current id
   */
  public String getCurrentID()
  {
	  // Throws EmptyStackException until showCard has been called at least once.
	  return _history.peek();
  }


  /**
   * Returns true for the first wizard card.
   */
  public boolean isFirst()
  {
	  return ( _history.size() == 1 );
  }


  /**
   * Returns true for the last wizard card.
   */
  public boolean isLast()
  {
	  // Counts history entries against the number of named cards. Showing the same id twice makes
	  // the history longer without adding a card.
	  return ( _history.size() == _cards.size());
  }


  /**
   * Sets the background color.
   */
  public void setBackground( String color )
  {
	  _content.setStyleAttribute( "background", color );
  }
}
