/*
 * Image that acts as a button: it gains the img-hover style while the pointer is over it and drops
 * that style when the pointer leaves.
 */
package com.allarel.web.client.search.field;

import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.MouseListenerAdapter;
import com.google.gwt.user.client.ui.Widget;

public class ImageBtn extends Image{
	
	public ImageBtn(){
		this.addMouseListener(new MouseListenerAdapter(){
			public void onMouseEnter(Widget sender) {

				ImageBtn.this.addStyleName("img-hover");

			}

			public void onMouseLeave(Widget sender) {

				ImageBtn.this.removeStyleName("img-hover");

			}
		});
	}

}
