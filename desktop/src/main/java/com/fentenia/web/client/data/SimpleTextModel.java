/*
 * Pairs a display text with any Serializable value as a GXT bean model, exposing them as the text
 * and value properties. The value can also be given to the constructor.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

public class SimpleTextModel implements Serializable, BeanModelTag
{

	private String _txt;
	private Serializable _value;

	public SimpleTextModel() {}
	public SimpleTextModel(Serializable value) {_value = value;}

	public void setText(String txt)
	{
		_txt = txt;
	}

	public String getText()
	{
		return _txt;
	}

	public void setValue(Serializable value)
	{
		_value = value;
	}

	public Serializable getValue()
	{
		return _value;
	}
}
