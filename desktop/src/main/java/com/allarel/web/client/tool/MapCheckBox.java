/*
 * Gives a GXT check box a serializable payload of type T. Code can read the payload back from the
 * box, or replace it.
 */
package com.allarel.web.client.tool;

import com.extjs.gxt.ui.client.widget.form.CheckBox;

import java.io.Serializable;

public class MapCheckBox<T extends Serializable> extends CheckBox{
	private T _content;

	public T getContent() {
		return _content;
	}

	public void setContent(T content) {
		this._content = content;
	}
	
	public MapCheckBox(T content,String boxLabel) {
		this._content = content;
		this.setBoxLabel(boxLabel);		
	}
	
}
