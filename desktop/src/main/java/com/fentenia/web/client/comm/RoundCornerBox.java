/*
 * Wraps a component in a three-by-three table whose border cells carry the corner and edge style
 * classes, and places the component in the center cell.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.HtmlContainer;
import com.extjs.gxt.ui.client.widget.LayoutContainer;

public class RoundCornerBox extends LayoutContainer{
	private static int index=0;
	private Component _component;
	
	public RoundCornerBox(Component component){
    	setLayoutOnChange(true);
		setStyleName("x-round-box");
		
        // The static counter gives each box a distinct div id, so the selector below finds this
        // box's center cell and not another box's.
        String boxID="round_box_"+index++;
        
        StringBuilder htmlBuilder=new StringBuilder();
        htmlBuilder.append("<table cellSpacing=0 cellPadding=0 border=0 width=100% class=\"round-tb\">");
        htmlBuilder.append("<tr><td class=\"tl\"></td><td class=\"tc\"></td><td class=\"tr\"></td></tr>");
        htmlBuilder.append("<tr><td class=\"cl\"></td><td class=\"cc\"><div id=\"").append(boxID).append("\"></div></td><td class=\"cr\"></td></tr>");
        htmlBuilder.append("<tr><td class=\"bl\"></td><td class=\"bc\"></td><td class=\"br\"></td></tr>");
        htmlBuilder.append("</table>");
        
        HtmlContainer container=new HtmlContainer(htmlBuilder.toString());
        container.setStyleName("x-round-box-c");

        // A null component leaves the center cell empty, and getComponent then returns null.
        if(component!=null){
        	_component=component;
        	container.add(component,"#"+boxID);
        }
        
        add(container);
	}
	
	public Component getComponent(){
		return _component;
	}
}
