/*
 * GXT radio button that carries a typed value of any kind next to its label, so code handling the
 * selected radio can read back the object it represents.
 */
package com.allarel.web.client;

import com.extjs.gxt.ui.client.widget.form.Radio;

public class MapRadio<T> extends Radio
{
	private T _content;
	
	public T getContent(){
		return _content;
	}
	
	public void setContent(T content){
		this._content = content;
	}

	public MapRadio()
    {    	
    }
	
    public MapRadio(T content){
    	_content = content;
	}

    public MapRadio(T content,String displayText){
    	this(content);    	
    	this.setBoxLabel(displayText);
	}
    
}
