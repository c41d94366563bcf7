/*
 * Drives a full-page result view for a validation key. The constructor picks a validation type,
 * and doValidate passes the key to the matching login-service call. Each asynchronous callback
 * then adds a result box to the page. On success, both flows show a message with a link to the
 * server home and schedule delayRedirectLogin to go there three seconds later. Failures either
 * show a localized message in the page or are handed to AppGlobal's request-exception handling or
 * alert.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.layout.CenterLayout;
import com.google.gwt.user.client.Timer;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

public class ValidationPanel extends Viewport {
	
	public enum ValidationType {
		VALIDATE_REGISTER_USER,
		VALIDATE_EMAIL
	}
	
	/**
	 * Only the user-registration flow shows a waiting box while the request is pending; the email
	 * flow leaves the page empty until its callback adds content.
	 */
	public ValidationPanel(final String validationKey, final ValidationType validationType) {
		
		setStyleName("main-view");
		setLayout(new CenterLayout());
		setLayoutOnChange(true);
		
		switch (validationType) {
		case VALIDATE_REGISTER_USER:
			RoundCornerBox box = new RoundCornerBox(new Html(
					"<div class=\"validate-info\">" + AppGlobal.getAppConstants().waiting() + "</div>"));
			box.setWidth(500);
			add(box);
			doValidate(validationKey, validationType);
			break;
		case VALIDATE_EMAIL:
			doValidate(validationKey, validationType);
			break;
		}
	}
	
	/**
	 * Dispatch point between the constructor and the two private service calls; each enum constant
	 * maps to exactly one call.
	 */
	protected void doValidate(final String validationKey, final ValidationType validationType) {
		switch (validationType) {
		case VALIDATE_REGISTER_USER:
			validateRegisterUser(validationKey);
			break;
		case VALIDATE_EMAIL:
			validateEmail(validationKey);
			break;
		}
	}
	
	private void validateRegisterUser(final String validationKey) {
		ServiceProvider.getInstance().getLoginService().validateRegisterUser(validationKey, new LogoutCallback<String>() {
			
			@Override
			public void onFailure(Throwable throwable) {
				// Two server messages are recognized and turned into in-page text. For any other
				// failure v stays null, so it goes to the generic handler and the waiting box
				// stays in place.
				String v = null;
				if ("already_validated".equals(throwable.getMessage())) {
					v = AppGlobal.getAppConstants().accountAlreadyVerified();
				} else if ("user_does_not_exist".equals(throwable.getMessage())) {
					v = AppGlobal.getAppConstants().userNotExist();
				}
				if (v != null) {
					removeAll();
					
			    	StringBuffer stringBuffer = new StringBuffer();
			    	stringBuffer.append("<div><p style=\"font-size:12px;padding:20px;color:rgb(55,55,55)\">").append(v).append("</p></div>");
			    	add(new RoundCornerBox(new Html(stringBuffer.toString())));
				} else {
					AppGlobal.handleRequestException(throwable);
				}
			}

			@Override
			public void doSuccess(String result) {
				
				// Clearing before the branch means the waiting box is replaced whether the result
				// is "succeed" or anything else.
				removeAll();
				
				if ("succeed".equals(result)) {
			    	StringBuffer stringBuffer = new StringBuffer();
			    	stringBuffer.append("<div><p style=\"font-size:12px;padding:8px;color:rgb(55,55,55)\">");
			    	stringBuffer.append(AppGlobal.getAppConstants().validateRegisterUserSucceed()).append("<br>");
			    	stringBuffer.append(AppGlobal.getAppConstants().noteAutoJumpToLoginPage()).append("<br>");
			    	stringBuffer.append(AppGlobal.getAppConstants().suggestAutoJump());
			    	stringBuffer.append("</p></div>");
			    	// The same URL feeds both the manual link and the timed redirect, so both lead
			    	// to the same place.
			    	String jumpUrl = AppGlobal.getServerHome();
			        stringBuffer.append("<div style=\"text-align:center\"><a href=\"").append(jumpUrl).append("\">").append(AppGlobal.getAppConstants().clickHere()).append("</a></div>");
					
			        RoundCornerBox box = new RoundCornerBox(new Html(stringBuffer.toString()));
			    	box.setWidth(500);
			    	add(box);
			    	delayRedirectLogin(jumpUrl);
				} else {
					add(new RoundCornerBox(new Html("<div style=\"padding:8px;color:rgb(55,55,55)\">" + AppGlobal.getAppConstants().validateRegisterUserFailed() + "</div>")));
				}
			}
		});
	}
	
	private void validateEmail(final String validationKey) {
		// The first two arguments are passed as null and only the key is sent. Unlike the
		// registration flow, the page is cleared only on success; any other result leaves it empty
		// and shows an alert instead.
		ServiceProvider.getInstance().getLoginService().validateEmail(null, null, validationKey, new LogoutCallback<String>() {
			
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(String result) {
				if ("succeed".equals(result)) {
					removeAll();
					
			    	StringBuffer stringBuffer = new StringBuffer();
			    	stringBuffer.append("<div><p style=\"text-indent:24px;padding:8px;font-size:12px;color:rgb(55,55,55)\"><br>");
			    	stringBuffer.append(AppGlobal.getAppConstants().validateEmailSucceed()).append("<br>");
			    	stringBuffer.append(AppGlobal.getAppConstants().noteAutoJumpToHomePage()).append("<br>");
			    	stringBuffer.append(AppGlobal.getAppConstants().suggestAutoJump());
			    	stringBuffer.append("</p></div>");
			    	String jumpUrl = AppGlobal.getServerHome();
			    	stringBuffer.append("<div style=\"text-align:center\"><a href=\"").append(jumpUrl).append("\">").append(AppGlobal.getAppConstants().clickHere()).append("</a></div>");
					
			    	RoundCornerBox box = new RoundCornerBox(new Html(stringBuffer.toString()));
			    	box.setWidth(500);
			    	add(box);
			    	delayRedirectLogin(jumpUrl);
				} else {
					AppGlobal.alert(AppGlobal.getAppConstants().validateEmailFailed());
				}
			}
			
		});
	}
	
	/**
	 * The timer runs once after 3000 ms and then hands the URL to AppGlobal.assign. The user can
	 * click the link before it fires.
	 */
	private void delayRedirectLogin(final String url) {
		Timer t = new Timer() {
			@Override
			public void run() {
				cancel();
				AppGlobal.assign(url);
			}
		};
		t.schedule(3000);
	}
}
