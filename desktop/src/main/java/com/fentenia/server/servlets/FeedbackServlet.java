/*
 * Turns a submitted support form into a new ticket for one customer, answering with a short text
 * code: "ok", "wrong.captcha", "invalid.email" or "Invalid Customer". GET is handled the same way
 * as POST. The request runs through an optional captcha check against the session, then resolves
 * the customer, checks the email, and finds or creates the submitting end user. It then escapes
 * and links the description and copies any parameters that match custom attributes onto the
 * ticket. The captcha stored in the session is removed after one check, so each captcha image
 * answers only one submission.
 */
package com.fentenia.server.servlets;

import com.common.client.data.UserEmail;
import com.common.server.CustomerDao;
import com.common.server.ServerUtils;
import com.common.utils.StringUtils;
import com.fentenia.data.CustomAttribute;
import com.fentenia.data.Customer;
import com.fentenia.data.Organization;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketCustomProperty;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.captcha.Captcha;

public class FeedbackServlet extends ServletBase {
	public static final String PARAM_CID = "cid";
	public static final String PARAM_CAPTCHA_ENABLED = "captcha_enabled";
	public static final String PARAM_CAPTCHA = "j_captcha_response";

	public static final String PARAM_SUBJECT = "subject";
	public static final String PARAM_DESCRIPTION = "description";
	public static final String PARAM_EMAIL = "email";
	public static final String PARAM_PRIORITY = "priority";
	public static final String PARAM_CATEGORY = "category";
	
	/**
	 * Parameter names that are never looked up as custom attributes; every other parameter name,
	 * such as "from", is passed to getCustomAttribute in doPost.
	 */
	public static final List<String> KNOWN_PARAMS = new ArrayList<String>();
	static{
		KNOWN_PARAMS.add(PARAM_CID);
		KNOWN_PARAMS.add(PARAM_CAPTCHA_ENABLED);
		KNOWN_PARAMS.add(PARAM_CAPTCHA);
		KNOWN_PARAMS.add(PARAM_SUBJECT);
		KNOWN_PARAMS.add(PARAM_DESCRIPTION);
		KNOWN_PARAMS.add(PARAM_EMAIL);
		KNOWN_PARAMS.add(PARAM_PRIORITY);
		KNOWN_PARAMS.add(PARAM_CATEGORY);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Must run before the first getParameter call, or the form values are decoded with the
		// container's default encoding.
		request.setCharacterEncoding("UTF-8");
		// Boolean.valueOf is true only for "true" in any case, so a missing parameter skips the
		// captcha check.
		boolean captchaEnabled = Boolean.valueOf(request.getParameter(PARAM_CAPTCHA_ENABLED));
		if(captchaEnabled && !validate(request)){
			response.getWriter().print("wrong.captcha");
			return;
		}
		long customerID = 0;
		String cid = request.getParameter(PARAM_CID);
		// A numeric cid such as "42" is used directly as the customer ID; any other value is
		// treated as the customer's URL and looked up.
		if(StringUtils.isDigit(cid)) {
			customerID = Long.parseLong(cid);
		}else {
			Customer customer = DaoManager.getInstance().getCustomerDao().getCustomerByURL(cid);
			if(customer==null) {
				response.getWriter().print("Invalid Customer");
				return;
			}else {
				customerID = customer.getId();
			}
		}
		// Applies to both paths; a numeric cid has not been checked against the store before this
		// point.
		if(!CustomerDao.getInstance().existCustomer(customerID)) {
			response.getWriter().print("Invalid Customer");
			return;
		}
		String email = request.getParameter(PARAM_EMAIL);
		// Rejects null, values shorter than 2 characters, values without '@' and values ending in
		// '@' after trimming; "a@" is rejected, while "a@b" passes.
		if(email == null || email.length() <2 || email.indexOf("@")<0 || email.trim().endsWith("@")) {
			response.getWriter().print("invalid.email");
			return;
		}

		User user = DaoManager.getInstance().getUserDao(customerID).getUser(email, true);
		// An unknown address gets a new end-user account; if creation throws, the error is logged
		// and the ticket is still built with a null creator.
		if(user == null){
			try{
				user = createUser(customerID, email, true);
			}catch(Exception e){
				_logger.error("",e);
			}
		}
		String subject = request.getParameter(PARAM_SUBJECT);
		String description = request.getParameter(PARAM_DESCRIPTION);
		// The description is escaped before any markup is added, so the only tags in it are the
		// line breaks and links added here.
		description = processDescription(description);
		String referer = request.getParameter("from");
		if (referer != null && referer.length()>0) {
			// The referer is escaped the same way before it is appended as a footer.
			description = description + "<p><br>------<br>Submitted from "+referer.replace("<", "&lt;").replace(">", "&gt;");
		}
		Ticket ticket = new Ticket();
		ticket.setSubject(subject);
		ticket.setDescription(description);
		ticket.setCreator(user);
		String priority = request.getParameter("priority");
		if (priority != null) {
			// A non-numeric priority throws NumberFormatException out of doPost, and no ticket is
			// added.
			ticket.setPriority(Short.parseShort(priority));
		}
		String category = request.getParameter(PARAM_CATEGORY);
		if (category != null) {
			TicketCategory ticketCategory = new TicketCategory();
			// Only the ID is set here; the category is referenced by ID alone.
			ticketCategory.setID(Long.parseLong(category));
			ticket.setCategory(ticketCategory);
		}
		Enumeration paraNames = request.getParameterNames();
		HashMap<Long, TicketCustomProperty> customPropertyMap = new HashMap<Long, TicketCustomProperty>();
		while(paraNames.hasMoreElements()) {
		  String paraName = (String)paraNames.nextElement();
		  if(!KNOWN_PARAMS.contains(paraName)) {
			  CustomAttribute customAttribute = DaoManager.getInstance().getTicketDao(customerID).getCustomAttribute(paraName);
			  if(customAttribute !=null) {
				  String value = request.getParameter(paraName);
				  TicketCustomProperty property = new TicketCustomProperty();
				  property.setCustomAttribute(customAttribute);
				  property.setValue(value);
				  // Keyed by attribute ID, so if two parameters resolve to the same attribute, the
				  // one read later wins.
				  customPropertyMap.put(customAttribute.getID(), property);
			  }
		  }
		}
		ticket.setCustomProperties(customPropertyMap);
		DaoManager.getInstance().getTicketDao(customerID).addTicket(ticket, user);
		response.getWriter().print("ok");
	}
	
	private static String processDescription(String descr){
		descr = descr.replace("<", "&lt;");
		descr = descr.replace(">", "&gt;");
		descr = descr.replace("\n","<br>");
		int pos = 0;
		int pos2 = 0;
		int start = 0;
		while(pos>=0){
			pos = descr.indexOf("http://", start);
			if(pos>=0){
				pos2 = StringUtils.findOneOf(descr, " \t\n\r'\")", pos);
				if(pos2>0){
					String url = descr.substring(pos, pos2).trim();
					if(url.endsWith(".") || url.endsWith(",") || url.endsWith(";")){
						url = url.substring(0, url.length()-1);
					}
					String html = "<a href=\"" + url + "\">"+ url + "</a>";
					descr = descr.substring(0,pos) + html + descr.substring(pos2);
					pos += html.length();
				}
			}
			// When no more URLs are found, pos is -1 and the loop ends after this assignment.
			start = pos+1;
		}
		return descr;
	}

	private User createUser(long customerID, String email, boolean sendValidationMail) throws Exception{
		User user = new User();
		user.setName(email);
		UserEmail userEmail = new UserEmail();
		userEmail.setEmail(email);
		user.addEmail(userEmail);
		user.setCustomerID(customerID);

		List<Organization> organizations = DaoManager.getInstance().getCustomerDao().getOrganizations(customerID, email.split("@")[1]);
		if(organizations != null && organizations.size()>0){
			user.setOrganizations(organizations);
		}

		user.setRole(User.ROLE_ENDUSER);
		// generate a temporary password
		String tempPwd = ServerUtils.generateRandomPassword();
		user.setPassword(tempPwd);
		user = DaoManager.getInstance().getUserDao(customerID).addUser(user, null);
		if(user != null && sendValidationMail){
			// Puts the plain temporary password back on the object that addUser returned.
			user.setPassword(tempPwd);
		}
		return user;
	}

	private boolean validate(HttpServletRequest request) throws UnsupportedEncodingException{
		HttpSession session = request.getSession();
		Captcha captcha = (Captcha) session.getAttribute(Captcha.NAME);
		if(captcha != null ){
			request.setCharacterEncoding("UTF-8");
			String answer = request.getParameter(PARAM_CAPTCHA);
			// Removed before the answer is checked, so a wrong answer cannot be retried against
			// the same captcha; with no captcha in the session, validation fails.
			session.removeAttribute(Captcha.NAME);
			return captcha.isCorrect(answer);
		}else{
			return false;
		}
	}
	

}
