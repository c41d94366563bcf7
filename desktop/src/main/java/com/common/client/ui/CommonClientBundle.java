/*
 * Declares the image resources of the common UI as a GWT ClientBundle. GWT.create builds the
 * implementation when the module is compiled, and each method returns the image named in its
 * @Source annotation, a path relative to this package.
 */
package com.common.client.ui;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface CommonClientBundle extends ClientBundle {
	/**
	 * One shared instance; callers use INSTANCE rather than calling GWT.create again.
	 */
	public static final CommonClientBundle INSTANCE = GWT.create(CommonClientBundle.class);

	@Source("images/dashboard.png")
	ImageResource dashboard();

	/**
	 * Method names need not match file names: agents() loads remote_desktop.png, and tasks() loads
	 * tools.png.
	 */
	@Source("images/remote_desktop.png")
	ImageResource agents();

	@Source("images/alert.png")
	ImageResource alerts();

	@Source("images/inventory.png")
	ImageResource inventory();

	@Source("images/install.png")
	ImageResource install();

	@Source("images/tools.png")
	ImageResource tasks();

	@Source("images/ticket.png")
	ImageResource tickets();

	@Source("images/gears.png")
	ImageResource configuration();

	/**
	 * Both gif and png files are used; login_icon() reads user.gif while user_management() reads
	 * user.png, two different files.
	 */
	@Source("images/user.gif")
	ImageResource login_icon();

	@Source("images/plus.png")
	ImageResource big_plus();

	@Source("images/server.png")
	ImageResource web_server();

	@Source("images/session_timeout.jpg")
	ImageResource session_timeout();

	@Source("images/create_agent.png")
	ImageResource create_agent();

	@Source("images/agent_settings.png")
	ImageResource agent_settings();

	@Source("images/password.gif")
	ImageResource change_password();

	@Source("images/title.gif")
	ImageResource logo_title();
	
	@Source("images/general.png")
	ImageResource general_setting();
	
	@Source("images/permission.png")
	ImageResource permission();
	
	@Source("images/personal.gif")
	ImageResource personal();
	
	@Source("images/attribute.png")
	ImageResource attribute();
	
	@Source("images/categories.gif")
	ImageResource categories();
	
	@Source("images/rules.png")
	ImageResource rules();
	
	@Source("images/email.gif")
	ImageResource helpdesk_mail();
	
	@Source("images/reply.gif")
	ImageResource canned_reply();
	
	@Source("images/user.png")
	ImageResource user_management();
	
	@Source("images/email_server.png")
	ImageResource email_server();
	
	@Source("images/customer.png")
	ImageResource customer_management();
	
	@Source("images/icon_search.gif")
	ImageResource search();
	
}
