/*
 * Renders one ticket comment as a GXT container, either as a one-line summary that expands to full
 * content on click or as the full content straight away. The constructor picks the mode. `expand`
 * and `collapse` swap the visibility of `summaryPanel` and `contentPanel`, building whichever is
 * missing on first use. The full view pairs an action bar from `createActionBar` with either an
 * inline HTML body holding an iframe or, in popup mode, a panel loading the comment URL directly.
 * User actions end in empty protected hooks such as `replyTicket`, `maxView` and
 * `handleRemoveComment`, so overriding them is how callers react to this panel.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HtmlContainer;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.TicketComment;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelAttach;
import com.fentenia.web.client.data.ModelComment;

import java.util.List;

public class TicketCommentItemPanel extends LayoutContainer{

	private ModelComment model;
	/**
	 * Picks the colour class of the commenter label: index 7 gives "user2", index 5 gives "user0",
	 * and 0 or below keeps plain "user".
	 */
	private int index = 0; 
	private ContentPanel summaryPanel; 
	private ContentPanel contentPanel; 	
	/**
	 * True only in summary mode; the click toggle and collapse act only while it is set.
	 */
	private boolean summary = false;	
	/**
	 * When true, the reply, modify and delete links are left out of the action bar.
	 */
	private boolean _isTicketClosed = false; 
	/**
	 * In single mode only the summary is built and the content is created lazily by the first
	 * expand. Otherwise the content is built at once, with isPopup deciding whether it loads as a
	 * framed URL. Popups never get the click toggle.
	 */
	public TicketCommentItemPanel(ModelComment mdComment, int index, boolean singleMode, boolean isPopup, boolean isClose){
		
		setLayoutOnChange(true);		
		_isTicketClosed = isClose;
		this.model = mdComment;
		this.index  = index;
		this.summary = singleMode;
		if(!singleMode){
			createContent(isPopup);
		}else{
			createSummary();
		}
		if(!isPopup){
			registerEvent();
		}
	}


	private void registerEvent() {

		// GXT only fires OnClick listeners for DOM events the component has sunk.
		sinkEvents(Events.OnClick.getEventCode());
		
		addListener(Events.OnClick, new Listener<ComponentEvent>(){

			@Override
			public void handleEvent(ComponentEvent be) {
				
				if(summary){
					
					// Joins the target's and its parent's class names so a click on the title div
					// or on a child span inside it both match.
					String cls = be.getTarget().getClassName() + "" + be.getTarget().getParentElement().getClassName();
					// Only clicks on the title area toggle, so clicks on the maximize anchor or
					// action links don't collapse the item.
					if(cls.contains("comment-item-title") || cls.contains("txt-comment-title")){
						if(expanded()){
							collapse();
						}else{
							expand();
						}
					}
				}
			}
		});
	}


	private void createSummary() {

		summaryPanel = new ContentPanel();
		summaryPanel.setHeaderVisible(false);
		summaryPanel.setLayoutOnChange(true);
		summaryPanel.setBorders(false);
		summaryPanel.setBodyBorder(false);
		
		String clsTitleName = "comment-item-title";
		String clsUser = "user";
		// Same colour rule as in createActionBar, so summary and expanded title use one class.
		if(index > 0){
			clsUser += index % 5;
		}
		// The id is unique per comment so the maximize anchor can be placed into its own div
		// through the selector below.
		String maxID = "s_max_" + model.getTicketComment().getID();		
		StringBuilder html = new StringBuilder();
		html.append("<div class=\"").append(clsTitleName).append("\">")
			.append("<div class=\"txt-comment-title\">")
			.append("<span class=\"").append(clsUser).append("\">").append(escape(model.getCommenter())).append("&nbsp;:</span>&nbsp;").append(escape(model.getSummary()))
			.append("</div>")		
			.append("<div id=\"").append(maxID).append("\" class=\"lnk-action-maximize\"></div>")
			.append("<span class=\"date\">").append(model.getCommentDate()).append("</span>")
			.append("<div class=\"clearer\"></div>")
			.append("</div>")
		;
		HtmlContainer c = new HtmlContainer(html.toString());
		// The anchor is built as HTML and then inserted into the empty placeholder div by
		// HtmlContainer.add with an id selector.
		Anchor lnkMax = new Anchor("<span class=\"c\"></span>", true);
		lnkMax.addClickHandler(new ClickHandler(){
				@Override
				public void onClick(ClickEvent clickEvent) {

					maxView(model);
				}			
			});
		c.add(lnkMax, "div#" + maxID);
		summaryPanel.add((Widget) c);	
		
		add(summaryPanel);				
	}

	
	private static String escape(String text){
		
		// Null stays null rather than becoming an empty string.
		return text == null ? null : SafeHtmlUtils.htmlEscape(text);
	}
	
	public boolean expanded(){
		
		// False before the content has ever been built, which is how expand knows to create it.
		return contentPanel != null && contentPanel.isVisible();
	}
	
	public void expand(){

		if(!expanded()){
			summaryPanel.setVisible(false);
			// Content built here always uses closable false, so an expanded summary shows the
			// inline body and action bar, not the URL-loaded popup form.
			if(contentPanel == null){
				createContent(false);
			}else{
				contentPanel.setVisible(true);
			}
			expandCallback();			
		}
	}
	
	public void collapse(){

		// A panel created in full mode has no summary to return to, so collapse does nothing
		// there.
		if(summary){
			if(expanded()){
				contentPanel.setVisible(false);
				if(summaryPanel == null){
					createSummary();
				}else{
					summaryPanel.setVisible(true);
				}
				collapseCallback();
			}
		}
	}
	
	/**
	 * Both callbacks run only when the state actually changed, after the panels have been swapped.
	 */
	protected void expandCallback(){
		
	}

	protected void collapseCallback(){
		
	}
	
	/**
	 * closable true is the popup form: the action bar becomes the panel's top component and the
	 * body fills the rest by loading commentUrl. Otherwise the bar sits inside the body above an
	 * HTML table.
	 */
	private void createContent(boolean closable) {
		
		contentPanel = new ContentPanel();
		contentPanel.setHeaderVisible(false);
		contentPanel.setLayoutOnChange(true);
		contentPanel.setBorders(false);
		contentPanel.setBodyBorder(false);		
		add(contentPanel);
		
		final HtmlContainer barContainer = createActionBar(closable);	
		if(closable){			
			contentPanel.setTopComponent(barContainer);
		}else{
			contentPanel.add((Widget) barContainer);
		}
		
		String commentUrl = AppGlobal.getBaseURL() + "TicketServlet.hd?type=comment&id=" + model.getTicketComment().getID();
		
		if(!closable){
			String photo = model.getTicketComment().getCommenter().getPhoto();
			if(photo == null){
				// No photo falls back to the bundled default image; a stored photo name is
				// resolved under ./data/.
				photo = "./img/hd/user_80.png";
			}else{
				photo = "./data/" + photo;
			}
			
			String clsName = "comment-item";
			String html = "<div class=\"" + clsName + "\" id=\"comment_item_" + model.getTicketComment().getID() + "\">";
			html += "<table width=100% class=\"tb-comment\">" + "<tr>";
			html += "<td width=120 align=center valign=top class=\"td-commenter-box\">";
			html += "<div class=\"commenter-box\"><img src=\"" + escape(photo) + "\"></div>"; 
			String email = model.getTicketComment().getCommenter().getPrimaryEmail() == null? null : model.getTicketComment().getCommenter().getPrimaryEmail().getEmail();
			// Keeps the part before the first "@", then shortens anything over 15 characters to 13
			// plus "...". A 20-character name becomes 16 characters.
			String name = model.getTicketComment().getCommenter().getName().split("@")[0];
			if(name.length() > 15){
				name = name.substring(0, 13) + "...";
			}
			if(email != null){
				html += ("<div style=\"font-size:10px;overflow:hidden\"><a href=\"mailto:" + escape(email) + "\" title=\"" + escape(email) + "\">" + escape(name) + "</a></div>");
			}else{
				html += ("<div style=\"font-size:10px\">" + escape(name) + "</div>");
			}
			if(model.getTicketComment().isBest()){
				html += "<div style=\"height:10px;overflow:hidden\"></div><div class=\"comment-best-answer\">&nbsp;</div><div style=\"height:10px;overflow:hidden\"></div>";
			}				
			html += "</td>";
			html += "<td valign=top class=\"td-comment-box\">";			
			// The iframe loads the same comment URL the popup uses, and its onload handler calls
			// the page-level resizeIframe function on itself.
			html += "<div class=\"comment-item-body\">" + "<iframe frameborder=0 style=\"border:none;width:100%;height:300;\" onload=\"javascript:resizeIframe(this);\" src=\"" + commentUrl + "\"></iframe>"  + "</div>";
			List<ModelAttach> attaches = model.getAttaches();
			if(attaches != null && attaches.size() > 0){
				html += "<div><div class=\"txt-attaches\">"+ AppGlobal.getAppConstants().txtAttaches() +"</div>";
				// The download-all link appears only for two or more attachments; a single one has
				// just its own link.
				if(attaches.size() > 1){
					String url = AppGlobal.getBaseURL() + "AttachServlet.hd?commentID=" + model.getTicketComment().getID() + "&attachType=comment&download=all";
					html += "<div class=\"lnk-download-all\">" + "<a href=\"" + url + "\" target=\"_blank\">" + AppGlobal.getAppConstants().downloadAll() + "</a>" + "</div>";
				}
				html += "<div class=\"clear\"></div></div>";
				for(ModelAttach attach: attaches){
					html += "<div class=\"comment-item-lnk\">" + "<a href=\"" + escape(attach.getLink()) + "\" target=\"_blank\">" + escape(attach.getDisplayName()) + "</a>" + "</div>";
				}
			}	
			html += "</td>";
			html += "</tr>" + "</table>";
			html += "</div>";
			contentPanel.add((Widget) new HtmlContainer(html));
		}else{
			contentPanel.setLayout(new FitLayout());
			contentPanel.setUrl(commentUrl);
		}
	}
	
	private HtmlContainer createActionBar(boolean opened) {
		
		
		/** check permission **/
		PrefTechnician.PrefPermission perm = AppGlobal.getTechPermission();

		// A null permission object grants all four rights. Otherwise each right needs its delete
		// or edit sub-permission to be present and to allow it.
		boolean deleteComment = (perm == null) 
								|| (perm.getPermissionDelete() != null && perm.getPermissionDelete().canDeleteComment()
						);

		boolean deleteOtherComment = (perm == null)
									|| (perm.getPermissionDelete() != null && perm.getPermissionDelete().canDeleteOthersComment());
								
		boolean updateComment = (perm == null)
								|| (perm.getPermissionEdit() != null && perm.getPermissionEdit().canUpdateComment());

		boolean updateOtherComment = (perm == null)
									|| (perm.getPermissionEdit() != null && perm.getPermissionEdit().canUpdateOthersComment());		
		String html = "";
		// The "pop_" prefix keeps the popup bar's element ids apart from the inline bar's for the
		// same comment, so "reply_42" becomes "pop_reply_42".
		String idPrefix = opened?"pop_" : "";
		String clsTitleName = "comment-item-title";
		clsTitleName += (opened)? " comment-item-title-pop" : "";
		String clsUser = "user";
		if(index > 0){
			clsUser += index % 5;
		}
		
		long commentID = model.getTicketComment().getID();
		boolean selfComment = model.getTicketComment().getCommenter().equals(AppGlobal.getCurrentUser());
		final String forwardID = idPrefix + "forward_" + commentID;		 
		final String replyID = idPrefix + "reply_" + commentID;
		final String deleteID = idPrefix + "delete_" + commentID;
		final String resendID = idPrefix + "resend_" + commentID;
		final String modifyID = idPrefix + "modify_" + commentID;
		final String timeSpendId = idPrefix + "timeSpend_" + commentID;
		final String maxViewId = idPrefix + "max_" + commentID;
		String maxIcon = "";
		// Time tracking shows only to a non-end user viewing their own comment, and only when the
		// client state has it enabled.
		boolean timeTrackingEnabled = !AppGlobal.getCurrentUser().isEndUser() && AppGlobal.getCurrentUser().equals(model.getTicketComment().getCommenter()) 
									&& ClientState.getInstance().timeTrackingEnabled();		
		
		// The popup is already the maximized view, so it gets no maximize slot.
		if(!opened){
			maxIcon = "<div id=\"" + maxViewId + "\" class=\"lnk-action-maximize\"></div>";
		}		
		
		html += "<div class=\"" + clsTitleName + "\">"
				+ "<div class=\"txt-comment-title\">"
					+ "<span class=\"" + clsUser + "\">" + escape(model.getCommenter()) + "</span>&nbsp;:&nbsp;" + model.getCommentDate()
				+ "</div>"
				;
		if(timeTrackingEnabled){
			html += "<div class=\"lnk-label3\">" + AppGlobal.getAppConstants().timeSpend() + ":</div><div id=\"" + timeSpendId + "\" class=\"lnk-action3\"></div>";
			html += "<div class=\"lnk-label2\">" + AppGlobal.getAppConstants().minutes() + "</div>";  	
		}
				
		// Each action is an empty div whose id is later targeted by barContainer.add. A slot that
		// gets no anchor stays empty.
		html += (maxIcon)
				+ "<div id=\"" + replyID + "\" class=\"lnk-action2\"></div>" 
				+ "<div id=\"" + forwardID + "\" class=\"lnk-action2\"></div>"
				+ "<div id=\"" + resendID + "\" class=\"lnk-action2\"></div>"
				+ "<div id=\"" + modifyID + "\" class=\"lnk-action2\"></div>" 
				+ "<div id=\"" + deleteID + "\" style=\"width:63px\" class=\"lnk-action2\"></div>"
				+ "<div class=\"clearer\"></div>"
			+ "</div>"				
		;
		
		final HtmlContainer barContainer = new HtmlContainer(html);
		
		if(!opened){
			Anchor lnkMax = new Anchor("<span class=\"c\"></span>", true);
			lnkMax.addClickHandler(new ClickHandler(){

				@Override
				public void onClick(ClickEvent clickEvent) {
					maxView(model);
				}			
			});
			barContainer.add(lnkMax, "div#" + maxViewId);
		}
		
		// End users get none of the resend, reply, forward, modify or delete links.
		if(!AppGlobal.getCurrentUser().isEndUser()){
			Anchor lnkResend = null;
			Anchor lnkReply = null;
			Anchor lnkForward = null;
		
			lnkResend = new Anchor("<span class=\"c\">" + AppGlobal.getAppConstants().resend()  + "</span>" , true);
			lnkResend.addClickHandler(new ClickHandler(){
				@Override
				public void onClick(ClickEvent clickEvent) {

					doReplyTicket(ReplyTicketPanel.Mode.RESEND);
				}			
			});
			lnkResend.setStyleName("lnk-action lnk-action-resend");

			if(!_isTicketClosed){
				lnkReply = new Anchor("<span class=\"c\">" + AppGlobal.getAppConstants().labelReply()  + "</span>" , true);
				lnkReply.setStyleName("lnk-action lnk-action-forward");
				lnkReply.addClickHandler(new ClickHandler(){

					@Override
					public void onClick(ClickEvent clickEvent) {
						
						doReplyTicket(ReplyTicketPanel.Mode.REPLY);
					}			
				});
			}
			
			lnkForward = new Anchor("<span class=\"c\">" + AppGlobal.getAppConstants().forward()  + "</span>" , true);
			lnkForward.setStyleName("lnk-action lnk-action-forward");
			lnkForward.addClickHandler(new ClickHandler(){

				@Override
				public void onClick(ClickEvent clickEvent) {
					
					doReplyTicket(ReplyTicketPanel.Mode.FORWARD2);
				}			
			});
			
			if(!_isTicketClosed){
				// The own-comment right applies when the current user wrote the comment, the
				// others-comment right otherwise. For example, a technician allowed to edit only
				// their own comments sees Modify only on those.
				boolean bUpdate = (selfComment && updateComment) || (!selfComment && updateOtherComment);
				if(bUpdate){
					Anchor lnkModify = new Anchor("<span class=\"c\">" + AppGlobal.getAppConstants().txtModify()  + "</span>" , true);
					lnkModify.addClickHandler(new ClickHandler(){
						@Override
						public void onClick(ClickEvent clickEvent) {
							doReplyTicket(ReplyTicketPanel.Mode.MODIFY);
						}			
					});
					lnkModify.setStyleName("lnk-action lnk-action-modify");
					barContainer.add(lnkModify, "div#" + modifyID);
				}
				boolean bDelete = (selfComment && deleteComment) || (!selfComment && deleteOtherComment);
				if(bDelete){
					Anchor lnkDelete = new Anchor("<span class=\"c\">" + AppGlobal.getAppConstants().txtDelete() + "</span>" , true);
					lnkDelete.setStyleName("lnk-action lnk-action-delete");
					lnkDelete.addClickHandler(new ClickHandler(){
						@Override
						public void onClick(ClickEvent clickEvent) {
							// Deletion asks for confirmation first. Only a server result of
							// exactly "succeed" counts as success; any other string shows the
							// failure alert.
							if(AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())){
								ServiceProvider.getInstance().getTicketService().deleteTicketComment(model.getTicketComment(), new LogoutCallback<String>(){
									
									@Override
									public void onFailure(Throwable caught) {
										AppGlobal.handleRequestException(caught);
									}
									@Override
									public void doSuccess(String result) {
										if("succeed".equals(result)){
											handleRemoveComment();
										}else{
											AppGlobal.alert(AppGlobal.getAppConstants().removeTicketCommentFailed());
										}
									}
									
								});
								
							}
						}	
					});
					barContainer.add(lnkDelete, "div#" + deleteID);
				}
			}
			if(lnkResend != null) barContainer.add(lnkResend, "div#" + resendID);
			if(lnkForward != null) barContainer.add(lnkForward, "div#" + forwardID);
			// lnkReply is null on a closed ticket, so its slot stays empty.
			if(lnkReply != null) barContainer.add(lnkReply, "div#" + replyID);
		}
		if(timeTrackingEnabled){
			// The anchor text is the model's current time value; viewAndModifyTimeSpend receives
			// the anchor so it can update that text.
			final Anchor lnkTimeSpend = new Anchor(model.getTimeSpend());
			lnkTimeSpend.addClickHandler(new ClickHandler(){
				@Override
				public void onClick(ClickEvent clickEvent) {
					viewAndModifyTimeSpend(lnkTimeSpend, model.getTicketComment());
				}
			});
			barContainer.add(lnkTimeSpend, "div#" + timeSpendId);
		}else if(model.getTicketComment().getCommenter().isEndUser()){
		}		
		
		return barContainer;
	}
	
	/**
	 * Every reply, forward, resend and modify action goes through here so the hook always gets a
	 * comment with its content loaded.
	 */
	private void doReplyTicket(final ReplyTicketPanel.Mode mode){
		
		if(model.getTicketComment().getContent() == null){
			// the full comment content is not loaded yet, fetch it before replying
			ServiceProvider.getInstance().getTicketService().getTicketComment(model.getTicketComment().getID(), new LogoutCallback<TicketComment>(){

				@Override
				public void onFailure(Throwable caught) {
					AppGlobal.handleRequestException(caught);
				}

				@Override
				public void doSuccess(TicketComment comment) {
					if(comment != null){
						// The fetched comment replaces the model's copy before quoting, so later
						// actions on this panel skip the fetch.
						model.setTicketComment(comment);
						replyTicket(mode, model.getComment(), model.getTicketComment());
					}else{
						AppGlobal.alert(AppGlobal.getAppConstants().getTicketFailed());
					}
				}				
			});
		}else{
			replyTicket(mode, model.getComment(), model.getTicketComment());
		}
	}
	
	/**
	 * This hook and the three below do nothing in this class. They are where the surrounding view
	 * handles time editing, reply composition, maximizing and removal after a confirmed delete.
	 */
	protected void viewAndModifyTimeSpend(Anchor lnk, TicketComment comment){
		
	}
	
	protected void replyTicket(ReplyTicketPanel.Mode mode, String quotetext, TicketComment comment){
		
	}
	
	protected void maxView(ModelComment mcomment){
		
	}
	
	protected void handleRemoveComment(){
		
	}
}
