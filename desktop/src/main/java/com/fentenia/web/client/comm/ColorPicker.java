/*
 * Bordered swatch that opens a color menu when its inner HTML handle is clicked and keeps the
 * chosen color. Picking from the palette stores the value and, unless background changes are
 * turned off, paints the container with it. Extra listeners can be attached to the same palette
 * Select event. getColor returns the stored color with a leading "#", or null if none was set.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ColorPalette;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.menu.ColorMenu;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.HTML;

public class ColorPicker extends LayoutContainer{
	
	private String _color;
	private ColorMenu _colorMenu = new ColorMenu();
	private HTML _handler = new HTML();
	private boolean _changeBackgroud=true;
	
	public ColorPicker(){
		
		this.setStyleName("x-color-selector");
		this.setBorders(true);
		this.setLayout(new FitLayout());
	       
		_handler.setStyleName("x-color-selector-handler");
	    
	    _colorMenu.getColorPalette().addListener(Events.Select, new Listener<ComponentEvent>() {		
	            public void handleEvent(ComponentEvent be) {
	            	// The palette value is stored without the "#"; the prefix is added here for
	            	// the CSS value, and getColor adds it to the stored value later.
	            	String value = ((ColorPalette)be.getComponent()).getValue();
	            	_color = value;
	            	if (_changeBackgroud)
	            		setStyleAttribute("background-color", "#" + value);
	            }
	        });              
	        
	        this.add(_handler);
	    	_handler.addClickHandler(new ClickHandler(){
				public void onClick(ClickEvent clickEvent)
				{
					// The menu is shown anchored to the whole picker rather than to the handle.
					_colorMenu.show(ColorPicker.this);
				}
	    	});
	}
	
	public void addColorSelectedListener(Listener<ComponentEvent> l){
		_colorMenu.getColorPalette().addListener(Events.Select, l);
	}
	
	public HTML getHandler(){
		return _handler;
	}
	
	public ColorMenu getMenu(){
		return _colorMenu;
	}
	
	/**
	 * Null is ignored and the previous color is kept. The string is applied as given, so it must
	 * already be a valid CSS color for the background to change.
	 */
	public void setColor(String color){
		if (color==null) return;
		_color = color;
		if (_changeBackgroud)
			setStyleAttribute("backgroundColor", color);
	}
	
	public void setChangeBackground(boolean b){
		_changeBackgroud = b;
	}
	
	public String getColor(){
		// Normalizes in place, so "ff0000" becomes and stays "#ff0000".
		if (_color != null && !_color.startsWith("#"))
			_color = "#" + _color;
		return _color;
	}
}
