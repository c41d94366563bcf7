/*
 * Serializable chart data point: a comparable key, a numeric value, a label and an RGB color held
 * in the nested Color class. KeyTypes supplies Short key values for three agent states.
 */
package com.common.client.data;

import java.io.Serializable;

public class ChartStatisticInfo implements Serializable{
	@SuppressWarnings("unchecked")
	private Comparable _key;
	private Color _color;
	private Number _value;
	private String _label;
	
	public Color getColor(){
		return _color;
	}
	
	/**
	 * Builds a new Color on each call, with no range check on the components.
	 */
	public void setColor(int r, int g, int b){
		_color = new Color(r, g, b);
	}
	
	public Number getValue() {
		return _value;
	}
	
	public void setValue(Number value){
		this._value = value;
	}
	
	@SuppressWarnings("unchecked")
	public Comparable getKey() {
		return _key;
	}
	
	@SuppressWarnings("unchecked")
	public void setKey(Comparable key) {
		this._key = key;
	}
	
	
	public void setLabel(String label){
		this._label = label;
	}
	
	public String getLabel(){
		return _label;
	}
	
	@SuppressWarnings("serial")
	public static class Color implements Serializable{
		int _red;
		int _green;
		int _blue;
		
		/**
		 * The no-argument form leaves all three components at 0.
		 */
		public Color(){
			
		}
		
		public Color(int red, int green, int blue){
			_red   = red;
			_green = green;
			_blue  = blue;
		}
		
		public int getR() {
			return _red;
		}
		
		
		public int getG() {
			return _green;
		}
		
		
		public int getB() {
			return _blue;
		}
		
		
	}
	
	public static class KeyTypes
	{
		
		/**
		 * Boxed Short constants, so they can be passed straight to setKey as Comparable keys.
		 */
		public final static Short AGENT_OFFLINE=0;
		public final static Short AGENT_ONLINE_NO_UI=1;
		public final static Short AGENT_ONLINE=2;
	}

}
