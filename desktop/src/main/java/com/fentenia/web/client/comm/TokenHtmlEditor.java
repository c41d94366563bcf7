/*
 * Pairs a GXT HtmlEditor with a token list on its right, inside a full-width horizontal panel;
 * choosing a token appends it to the editor's content. On resize, the token list keeps a fixed 180
 * px, the editor takes the remaining width, and both share the height.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.form.HtmlEditor;
import com.extjs.gxt.ui.client.widget.layout.TableData;

public class TokenHtmlEditor extends HorizontalPanel {
	private HtmlEditor _replyEditor;
	
	private static final int defaultEditorWidth=508;
	private static final int defaultTokenWidth=180;
	private static final int defaultHeight=300;
	private ContentPanel tokenPanel;
	
	
	public TokenHtmlEditor(){
		super();
		setStyleName("reply-editor-panel");
		
		_replyEditor=new HtmlEditor();
		_replyEditor.setWidth(defaultEditorWidth);
		_replyEditor.setHeight(defaultHeight);
		TableData td=new TableData();
		td.setStyleName("reply-editor-td");
		setTableWidth("100%");
		add(_replyEditor,td);
		
		
		// The anonymous TokenPanel sends each token selection to handleSelectToken, which
		// subclasses can override.
		tokenPanel=new TokenPanel(true){
			@Override
			protected void onSelectToken(String token) {
				handleSelectToken(token);
			}
		};
		
		tokenPanel.setWidth(defaultTokenWidth);
		tokenPanel.setHeight(defaultHeight);
		td=new TableData();
		td.setStyleName("canned-reply-td");
		td.setWidth("180px");
		td.setHorizontalAlign(Style.HorizontalAlignment.RIGHT);
		add(tokenPanel,td);
	}
	
	
	/**
	 * Appends the token to the end of the current HTML, not at the cursor; a null editor value
	 * counts as empty.
	 */
	protected void handleSelectToken(String token){
		String html=_replyEditor.getValue();
		if(html==null){
			html="";
		}
		_replyEditor.setValue(html+token);
	}
	
	
	public void setValue(String v){
		_replyEditor.setValue(v);
	}
	
	public String getValue(){
		return _replyEditor.getValue();
	}
	
	@Override
	protected void onResize(int w, int h) {
	    super.onResize(w, h);
	    _replyEditor.setWidth(w - defaultTokenWidth);
	    _replyEditor.setHeight(h);
	    tokenPanel.setHeight(h);
	}
	
	public void setEditorWidth(int width){
		_replyEditor.setWidth(width);
	}
	
	/**
	 * Height is applied to both parts so they stay aligned, whereas setEditorWidth changes only
	 * the editor.
	 */
	public void setEditorHeight(int height){
		_replyEditor.setHeight(height);
		tokenPanel.setHeight(height);
		
	}
	
}
