/*
 * Declares the image resources of the client UI as a GWT ClientBundle, so each icon is fetched
 * through one accessor on a shared instance. Each @Source path resolves against this interface's
 * package, and GWT checks at compile time that every named file exists.
 */
package com.fentenia.web.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;

public interface ClientBundle extends
		com.google.gwt.resources.client.ClientBundle {

	/**
	 * GWT.create builds the generated implementation once, and callers share it through INSTANCE
	 * instead of creating their own.
	 */
	public static final ClientBundle INSTANCE = GWT.create(ClientBundle.class);

	@Source("images/home.png")
	public ImageResource home();
	
	@Source("images/dashboard.png")
	public ImageResource dashboard();

	@Source("images/tickets.gif")
	public ImageResource tickets();

	@Source("images/report.png")
	public ImageResource report();

	@Source("images/user.gif")
	public ImageResource user();

	@Source("images/users.png")
	public ImageResource users();

	@Source("images/faq.png")
	public ImageResource faq();

	/**
	 * The accessor name differs from the file name here, so look up icons by the annotation, not
	 * by the method.
	 */
	@Source("images/icon_manage.png")
	public ImageResource preference();

	@Source("images/customers.gif")
	public ImageResource customers();

	@Source("images/history.png")
	public ImageResource history();

	/**
	 * The icons from here to filter come in pairs of GIF files with an icon_ prefix, each read
	 * through a method named without that prefix.
	 */
	@Source("images/icon_unclosed.gif")
	public ImageResource unclosed();

	@Source("images/icon_all.gif")
	public ImageResource all();

	@Source("images/icon_solved.gif")
	public ImageResource solved();

	@Source("images/icon_closed.gif")
	public ImageResource closed();

	@Source("images/icon_open.gif")
	public ImageResource open();

	@Source("images/icon_filter.gif")
	public ImageResource filter();
	
	@Source("images/icon_canned_reply.png")
	public ImageResource cannedReply();
	
	@Source("images/icon_custom_attribute.gif")
	public ImageResource customAttribute();
	
	@Source("images/icon_category.gif")
	public ImageResource category();
	
	@Source("images/icon_report_spam.gif")
	public ImageResource reportSpam();
	
	@Source("images/icon_not_spam.gif")
	public ImageResource notSpam();
	
	@Source("images/icon_assign_to.gif")
	public ImageResource assignTo();
	
	@Source("images/icon_pickup.gif")
	public ImageResource pickup();
	
	@Source("images/icon_edit.gif")
	public ImageResource edit();
	
	@Source("images/icon_label.gif")
	public ImageResource label();
	
	@Source("images/icon_delete.gif")
	public ImageResource delete();
	
	@Source("images/icon_create_new.gif")
	public ImageResource createNew();
	
	@Source("images/icon_on_hold.gif")
	public ImageResource onHold();
	
	@Source("images/icon_last_week.gif")
	public ImageResource lastWeek();
	
	@Source("images/icon_last_month.gif")
	public ImageResource lastMonth();
	
}
