/*
 * Serves the web client's ticket operations on the server by turning each call into work on the
 * ticket, category, user, customer and email data-access objects of the caller's customer. Almost
 * every public method first gets the session user, returns null or "failed" when there is none,
 * derives the customer ID from that user, and then fetches that customer's DAO from the DaoManager
 * singleton. Paged reads copy the client's offset, limit and properties into a SimplePagingConfig
 * and wrap each result row in a client model object inside a BasePagingLoadResult. Mail sending,
 * exporting, re-indexing and rule runs are started on new threads, so those methods return before
 * the work finishes; the mail thread reports its progress through the "email_send_msg" session
 * attribute.
 */
package com.fentenia.web.server;

import com.common.client.data.ClientException;
import com.common.client.data.HostedEdition;
import com.common.client.data.SMTPSettings;
import com.common.client.data.UserEmail;
import com.common.server.CommonServlet;
import com.common.server.Dao;
import com.common.server.MailSendResponse;
import com.common.server.MailSender;
import com.common.server.ServerUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.Attach;
import com.fentenia.data.Condition;
import com.fentenia.data.CustomAttribute;
import com.fentenia.data.Group;
import com.fentenia.data.NotificationRules;
import com.fentenia.data.Organization;
import com.fentenia.data.RuleBase;
import com.fentenia.data.SLARule;
import com.fentenia.data.Sent;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.TempAttach;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketAppointment;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketCategoryBase;
import com.fentenia.data.TicketCategorySet;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketFilter;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketLabel;
import com.fentenia.data.TicketResponseWrapper;
import com.fentenia.data.TicketRule;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketsEditCondition;
import com.fentenia.data.TimeSpent;
import com.fentenia.data.User;
import com.fentenia.server.CustomerDao;
import com.fentenia.server.DaoManager;
import com.fentenia.server.Indexer;
import com.fentenia.server.ServerConfig;
import com.fentenia.server.TicketDao;
import com.fentenia.server.TicketFile;
import com.fentenia.server.servlets.ExportServlet;
import com.fentenia.web.client.TicketService;
import com.fentenia.web.client.data.ModelCategory;
import com.fentenia.web.client.data.ModelCategorySet;
import com.fentenia.web.client.data.ModelComment;
import com.fentenia.web.client.data.ModelCustomAttribute;
import com.fentenia.web.client.data.ModelGroup;
import com.fentenia.web.client.data.ModelTicket;
import com.fentenia.web.client.data.ModelTicketRule;
import com.fentenia.web.client.data.ModelTicketStatus;
import com.fentenia.web.client.data.ModelTicketType;
import com.fentenia.web.client.data.ModelUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;

public class TicketServiceImpl extends RemoteServiceBase implements
		TicketService {

	/**
	 * Creates a ticket for the session user and returns the stored ticket, or null when the input
	 * is null, there is no user, or the DAO gives back null or a ticket whose ID is still -1. The
	 * caller's creator is kept when present; otherwise the session user becomes the creator.
	 */
	public Ticket addTicket(Ticket ticket) {
		if (ticket == null) {
			return null;
		}
		User user = getUser();
		if (user == null) {
			return null;
		}
		if(ticket.getCreator() == null) {
			ticket.setCreator(user);
		}
		long customerID = getCustomerID(user);

		try {
			// The create date is set before token replacement so tokens in the description that
			// refer to the ticket see it. If replaceTokens throws an IOException the error is only
			// logged and the ticket is stored with its description unchanged.
			ticket.setCreateDate(Calendar.getInstance().getTime());
			String content = TicketDao.replaceTokens(ticket.getDescription(),
					ticket, user, true);
			ticket.setDescription(content);
		} catch(IOException e) {
			_logger.error("", e);
		}

		ticket = DaoManager.getInstance().getTicketDao(customerID)
				.addTicket(ticket, user);
		if (ticket == null || ticket.getID() == -1) {
			return null;
		}
		return ticket;
	}

	/**
	 * Updates an existing ticket through the DAO and returns the stored result, or null on null
	 * input, no user, or a failed edit (null or ID -1).
	 */
	public Ticket editTicket(Ticket ticket) {
		if (ticket == null) {
			return null;
		}
		User user = getUser();
		if (user == null) {
			return null;
		}

		List<TicketComment> comments = ticket.getComments();
		// Only for a ticket that already has an ID above zero, each attached comment without a
		// commenter gets the session user, so the DAO receives no comment without an author.
		if(ticket.getID() > 0 && comments != null && comments.size() > 0) {
			for(TicketComment comment : comments) {
				if(comment.getCommenter() == null) {
					comment.setCommenter(user);
				}
			}
		}

		long customerID = getCustomerID(user);
		ticket = DaoManager.getInstance().getTicketDao(customerID)
				.editTicket(ticket, user);
		if (ticket == null || ticket.getID() == -1) {
			return null;
		}
		return ticket;
	}

	/**
	 * Stores a reply, a comment or an edited comment on a ticket, then may send it as mail and may
	 * change the ticket's status. Mode selects the write: 0 and 3 add a reply, 4 updates an
	 * existing comment, and any other mode (such as 1, 2 or 5) writes nothing here and only drives
	 * the mail and status steps. Throws an Exception with message "ticket_closed" when the ticket
	 * is closed, before anything is written.
	 */
	public TicketComment replyTicket(TicketComment ticketComment, int mode)
			throws Exception {
		User user = getUser();
		if (user == null) {
			return null;
		}

		long customerID = getCustomerID(user);
		if (ticketComment.getCommenter() == null) {
			ticketComment.setCommenter(user);
		}

		if (DaoManager.getInstance().getTicketDao(customerID)
				.ticketClosed(ticketComment.getTicketID())) {
			throw new Exception("ticket_closed");
		}

		if (mode ==  0 || mode == 3) {
			ticketComment = DaoManager.getInstance().getTicketDao(customerID)
					.replyTicket(ticketComment);
		} else if(mode == 4) {
			ticketComment = DaoManager.getInstance().getTicketDao(customerID).updateTicketComment(ticketComment);
		}
		// A null from the DAO ends the call here, so no mail is sent and no status is changed for
		// a comment that was not stored.
		if (ticketComment == null) {
			return null;
		}

		// Mail is started before the status change; checkSendMail only launches a thread, so the
		// status update runs without waiting for the mail to go out.
		checkSendMail(customerID, user, ticketComment, mode);

		updateTicketStatus(ticketComment, customerID);

		return ticketComment;
	}

	/**
	 * Does nothing unless the comment asks for mail as well. Otherwise it resolves tokens in the
	 * content on the request thread and then sends the mail on a new thread, writing a Sent record
	 * and reporting progress into the session under "email_send_msg" as a string array:
	 * {"email_sending"} at start, then {"succeed", targetId} or {"failed", targetId, reason}.
	 */
	private void checkSendMail(long customerID, User user,
			TicketComment ticketComment, int mode) {
		if (ticketComment.sendMailAsWell()) {
			HttpSession session = getThreadLocalRequest().getSession(false);
			// The target ID tells the client which item the status message is about. Modes 0 and 2
			// give "resend_" plus the comment ID, mode 1 "forward_" plus the ticket ID, mode 5
			// "forward_" plus the comment ID, mode 3 "comment_", mode 4 "modify_", and any other
			// mode null. For example mode 3 with comment 42 gives "comment_42".
			final String targetId;
			if (mode == 0) {
				targetId = "resend_" + ticketComment.getID();
			} else if (mode == 1) {
				targetId = "forward_" + ticketComment.getTicketID();
			} else if(mode == 5) {
				targetId = "forward_" + ticketComment.getID();
			} else if(mode == 2) {
				targetId = "resend_" + ticketComment.getID();
			} else if(mode == 3) {
				targetId = "comment_" + ticketComment.getID();
			} else if(mode == 4) {
				targetId = "modify_" + ticketComment.getID();
			} else {
				targetId = null;
			}

			// The ticket is loaded here, outside the thread, because both the token replacement
			// and the mail body and subject need it.
			final Ticket ticket = DaoManager.getInstance().getTicketDao(
					customerID).getTicket(ticketComment.getTicketID(), null);
			// Tokens are replaced on the request thread and written back into the comment, which
			// the sending thread then reads. An IOException is logged and the original content is
			// kept.
			try {
				String content = TicketDao.replaceTokens(ticketComment
						.getContent(), ticket, user);
				ticketComment.setContent(content);
			} catch(IOException e) {
				_logger.error("", e);
			}

			// Runs after the request has returned; it uses the session, comment, user and ticket
			// captured from this call and never reports back to the caller except through the
			// session attribute.
			new Thread(new Runnable() {

				@Override
				public void run() {
					session.setAttribute("email_send_msg", new String[] {
							"email_sending"});
					Sent sent = null;
					try {
						// Without a reply address or its SMTP settings nothing is sent, no Sent
						// record is written and temporary attachments are not cleaned; the session
						// gets a failure with reason "no_reply_email_or_smtp".
						if (ticketComment.getReplyEmail() == null
								|| ticketComment.getReplyEmail()
										.getSmtpSetting() == null) {
							session.setAttribute("email_send_msg",
									new String[] {
											"failed",
											targetId,
											"no_reply_email_or_smtp" });
							return;
						}

						SMTPSettings smtp = ticketComment.getReplyEmail()
								.getSmtpSetting();
						// The reply address becomes the sender on the SMTP settings object, and
						// the same value is recorded later as the Sent record's from field.
						smtp.setFrom(ticketComment.getReplyEmail().getEmail());
						MailSender sender = new MailSender(smtp);

						// Recipients start as an empty array, so a comment with no recipients
						// still reaches sendMail with a non-null array.
						String[] recipients = new String[0];
						if (ticketComment.getRecipients() != null
								&& ticketComment.getRecipients().size() > 0) {
							recipients = new String[ticketComment
									.getRecipients().size()];
							for (int i = 0, n = ticketComment.getRecipients()
									.size(); i < n; i++) {
								recipients[i] = ticketComment.getRecipients()
										.get(i);
							}
						}

						List<Attach> attaches = ticketComment.getAttaches();
						List<MailSender.Attachment> attachments = null;
						// Each attachment path is built under the server data path and passed
						// through dataFile, which returns null for anything that resolves outside
						// that directory; such entries are skipped rather than failing the send.
						// With a null attachment list, sendMail receives null instead of an empty
						// list.
						if (attaches != null) {
							attachments = new ArrayList<MailSender.Attachment>();
							for (Attach attach : attaches) {
								String path = ServerConfig.getInstance()
										.getServerDataPath()
										+ "/" + attach.getName();
								File file = dataFile(path);
								if (file == null) {
									continue;
								}
								MailSender.Attachment attachment = new MailSender.Attachment();
								attachment.setFile(file);
								attachment.setName(attach.getDisplayName());
								attachments.add(attachment);
							}
						}

						String content = "";
						// Forward and resend modes (1 and 2) send the comment content as it is;
						// all other modes load the ticket's comments and build the body through
						// createMailContent.
						if (mode == 1 || mode == 2) {
							content = ticketComment.getContent();
						} else {
							List<TicketComment> comments = new ArrayList<TicketComment>();
							DaoManager.getInstance().getTicketDao(customerID)
									.getTicketComments(ticket.getID(),
											comments, null);
							content = createMailContent(ticket, comments,
									ticketComment);
						}

						List<String> ccs = ticketComment.getCcs();
						// The CC array stays null when the comment has no CC list;
						// StringUtils.join then gives null for the Sent record's cc field.
						String[] cc = null;
						if (ccs != null) {
							cc = new String[ccs.size()];
							ccs.toArray(cc);
						}

						// The Sent record is stored before sending so that its status can be set
						// afterwards; status 1 is recorded on success and 2 on failure or
						// exception.
						sent = new Sent();
						sent.setId(CustomerDao.nextID());
						sent.setFrom(smtp.getFrom());
						sent.setTo(StringUtils.join(recipients, ","));
						sent.setCc(StringUtils.join(cc, ","));
						String subject = ticketComment.getSubject();
						// A blank or missing comment subject falls back to the ticket subject, for
						// example "   " becomes the ticket's own subject.
						if (subject == null || subject.trim().length() == 0) {
							subject = ticket.getSubject();
						}
						sent.setSubject(subject);
						// A comment ID of -1 means the mail is tied to the ticket, so the link ID
						// is the ticket ID and the type is 1; otherwise the link is the comment ID
						// and the type is 2.
						sent.setLinkId(ticketComment.getID() == -1 ? ticketComment
								.getTicketID() : ticketComment.getID());
						sent.setUserId(user.getId());
						sent.setType(ticketComment.getID() == -1 ? 1 : 2);
						sent = DaoManager.getInstance().getUserDao(customerID)
								.addSentMail(sent);

						// The body is sent as HTML in UTF-8, and the ticket is passed along with
						// the attachments.
						MailSendResponse mr = sender.sendMail(recipients,
								cc,
								subject, content,
								"text/html;charset=UTF-8", attachments, ticket);
						if (mr.isSucceed()) {
							if (sent != null) {
								DaoManager.getInstance().getUserDao(customerID)
										.updateSentMailStatus(sent, 1);
							}
							session.setAttribute("email_send_msg",
									new String[] { "succeed", targetId });
							cleanTempAttachments(ticketComment);
						} else {
							if (sent != null) {
								DaoManager.getInstance().getUserDao(customerID)
										.updateSentMailStatus(sent, 2);
							}
							session.setAttribute("email_send_msg",
									new String[] { "failed", targetId,
											mr.getMessage() });
							cleanTempAttachments(ticketComment);
						}
					} catch (Exception e) {
						if (sent != null) {
							DaoManager.getInstance().getUserDao(customerID)
									.updateSentMailStatus(sent, 2);
						}
						session.setAttribute(
								"email_send_msg",
								new String[] { "failed", targetId,
										e.getMessage() });
						cleanTempAttachments(ticketComment);
					}
				}
			}).start();

		}
	}

	/**
	 * Deletes from disk the files behind the comment's attachments that are TempAttach instances;
	 * other attachment types are left alone. Every exception is logged and swallowed so cleanup
	 * never fails the caller.
	 */
	private void cleanTempAttachments(TicketComment comment) {
		try {
			List<Attach> attaches = comment.getAttaches();
			if (attaches == null || attaches.size() == 0) {
				return;
			}
			for (Attach attach : attaches) {
				if (attach instanceof TempAttach) {
					// The file path is the data path joined directly with the attachment name, and
					// it goes through dataFile so only files inside the data directory can be
					// deleted.
					File file = dataFile(ServerConfig.getInstance()
							.getServerDataPath()
							+ attach.getName());
					if (file != null) {
						FileUtils.deleteQuietly(file);
					}
				}
			}
		} catch (Exception e) {
			_logger.error("", e);
		}
	}

	/**
	 * Returns the canonical file for a path only when it lies inside the canonical server data
	 * directory, otherwise null; an IOException during resolution is logged and also gives null.
	 */
	private File dataFile(String path) {
		try {
			String base = new File(ServerConfig.getInstance()
					.getServerDataPath()).getCanonicalPath();
			// The base gets a trailing separator so the prefix test matches whole directory names.
			// For example with base "/srv/data", "/srv/data2/x" does not start with "/srv/data/"
			// and is rejected, while "/srv/data/a/../b" resolves to "/srv/data/b" and is accepted.
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			File file = new File(path).getCanonicalFile();
			return file.getPath().startsWith(base) ? file : null;
		} catch (IOException e) {
			_logger.error("", e);
			return null;
		}
	}

	private String createMailContent(Ticket ticket,
			List<TicketComment> comments, TicketComment currentComment) {
		StringBuilder sb = new StringBuilder();

		String content = currentComment.getContent();
		sb.append(content);

		return sb.toString();
	}

	/**
	 * Returns the CC addresses recorded for a ticket, or null when there is no session user.
	 */
	public ArrayList<String> getTicketCcs(long ticketID) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);

		return DaoManager.getInstance().getTicketDao(customerID).getTicketCcs(
				ticketID);
	}

	/**
	 * Stores a new or edited ticket rule. In the hosted edition a new rule (ID below zero) is
	 * refused with a ClientException once the customer's count of type-1 rules has reached the
	 * maximum allowed for the customer's edition; for example with a maximum of 5 and 5 rules
	 * stored, the sixth add throws.
	 */
	public RuleBase addTicketRule(RuleBase ticketRule) throws Exception {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);

		// Edits of existing rules (ID zero or above) and non-hosted installs skip the count check.
		if (CommonServlet.getConfig().isHostedEdition()
				&& ticketRule.getID() < 0) {
			int ruleCount = DaoManager
					.getInstance()
					.getTicketDao(customerID)
					.getTicketRuler()
					.getTicketRuleCount((short) 1);
			short edition = DaoManager.getInstance().getCustomerDao()
					.getCustomer(customerID).getEdition();
			int allowedRuleCount = HostedEdition.getEdition(edition)
					.getMaxRuleCount();
			if (ruleCount >= allowedRuleCount) {
				String msg = ServerUtils.createErrorMessage("ticket_rule",
						String.valueOf(allowedRuleCount), "exceed_restriction");
				throw new ClientException(msg);
			}
		}

		return DaoManager.getInstance().getTicketDao(customerID)
				.addTicketRule(ticketRule);
	}

	/**
	 * Supplies the paged choices for a rule condition's value field, chosen by the Ticket.Property
	 * stored under "rule" in the load properties. Without a "rule" property, or for a property not
	 * handled in the switch, an empty result with total 0 is returned.
	 */
	@SuppressWarnings("rawtypes")
	public PagingLoadResult<Serializable> getRuleConditionValue(
			PagingLoadConfig pagingLoadConfig) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);

		@SuppressWarnings("unchecked")
		Map<String, Object> props = pagingLoadConfig.getProperties();

		int total = 0;
		int start = pagingLoadConfig.getOffset();
		int limit = pagingLoadConfig.getLimit();

		Map<String, String> params = new HashMap<String, String>();
		SimplePagingConfig simplePagingConfig = new SimplePagingConfig();
		simplePagingConfig.setOffset(start);
		simplePagingConfig.setLimit(limit);
		simplePagingConfig.setParameters(params);

		if (props.get("rule") != null) {
			Ticket.Property rule = (Ticket.Property) props.get("rule");
			// The search text is passed as "query"; when the property is missing, string
			// concatenation turns the null into the text "null".
			params.put("query", props.get("query") + "");
			switch (rule) {
			case CREATOR: {

				List<User> users = new ArrayList<User>();
				total = DaoManager.getInstance().getUserDao(customerID)
						.getUsers(simplePagingConfig, users, null);

				List<ModelUser> mdUsers = new ArrayList<ModelUser>();
				for (User u : users) {
					ModelUser mdUser = new ModelUser();
					mdUser.setUser(u);
					mdUsers.add(mdUser);
				}

				return new BasePagingLoadResult(mdUsers, start, total);
			}
			case ASSIGNED_TO: {
				List<User> users = new ArrayList<User>();
				// The assignee list is the creator list narrowed by the "roles" parameter to roles
				// 2, 1 and 0.
				params.put("roles", "2,1,0");
				total = DaoManager.getInstance().getUserDao(customerID)
						.getUsers(simplePagingConfig, users, null);

				List<ModelUser> mdUsers = new ArrayList<ModelUser>();
				for (User u : users) {
					ModelUser mdUser = new ModelUser();
					mdUser.setUser(u);
					mdUsers.add(mdUser);
				}

				return new BasePagingLoadResult(mdUsers, start, total);
			}
			case CATEGORY: {
				List<TicketCategory> categories = new ArrayList<TicketCategory>();
				List<ModelCategory> mdCategories = new ArrayList<ModelCategory>();
				total = DaoManager.getInstance().getCategoryDao(customerID)
						.getCategories(simplePagingConfig, categories, false);
				for (TicketCategory category : categories) {
					ModelCategory mdCategory = new ModelCategory();
					mdCategory.setTicketCategory(category);
					mdCategories.add(mdCategory);
				}

				return new BasePagingLoadResult(mdCategories, start, total);
			}
			case SUB_CATEGORY: {

				List<TicketCategorySet> categories = new ArrayList<TicketCategorySet>();
				List<ModelCategorySet> mdCategories = new ArrayList<ModelCategorySet>();
				total = DaoManager.getInstance().getCategoryDao(customerID)
						.getAllSubCategories(simplePagingConfig, categories);
				for (TicketCategorySet c : categories) {
					ModelCategorySet mds = new ModelCategorySet();
					mds.setTicketCategorySet(c);
					mdCategories.add(mds);
				}

				return new BasePagingLoadResult(mdCategories, start, total);
			}

			case REQUEST_TYPE: {
				List<TicketType> types = new ArrayList<TicketType>();
				total = DaoManager.getInstance().getTicketDao(customerID)
						.getTicketTypes(simplePagingConfig, types);
				List<ModelTicketType> mdTypes = new ArrayList<ModelTicketType>();
				for (TicketType type : types) {
					ModelTicketType mdType = new ModelTicketType();
					mdType.setTicketType(type);
					mdTypes.add(mdType);
				}

				return new BasePagingLoadResult(mdTypes, start, total);
			}
			case STATUS: {
				// Statuses are not paged: all statuses visible to the user are returned and the
				// total is the list length, or 0 when the DAO returns null.
				List<TicketStatus> statuses = DaoManager.getInstance()
						.getTicketDao(customerID).getTicketStatuses(user);
				List<ModelTicketStatus> mdStatuses = new ArrayList<ModelTicketStatus>();
				if (statuses != null) {
					total = statuses.size();
					for (TicketStatus status : statuses) {
						ModelTicketStatus mdStatus = new ModelTicketStatus();
						mdStatus.setTicketStatus(status);
						mdStatuses.add(mdStatus);
					}
				}
				return new BasePagingLoadResult(mdStatuses, start, total);
			}
			case GROUP: {
				List<Group> groups = new ArrayList<Group>();
				List<ModelGroup> mdGroups = new ArrayList<ModelGroup>();
				// Groups are read through the customer DAO with the raw parameter map, so offset
				// and limit reach it only through the result's start value.
				total = DaoManager.getInstance().getCustomerDao()
						.getGroups(customerID, params, groups);
				for (Group group : groups) {
					ModelGroup mdGroup = new ModelGroup();
					mdGroup.setGroup(group);
					mdGroups.add(mdGroup);
				}

				return new BasePagingLoadResult(mdGroups, start, total);
			}
			}
		}

		return new BasePagingLoadResult(new ArrayList<Serializable>(), start,
				total);
	}

	/**
	 * Pages ticket rules of the given type for the session user by delegating to
	 * getTicketRulesStatic.
	 */
	public PagingLoadResult<ModelTicketRule> getTicketRules(
			PagingLoadConfig pagingLoadConfig, short type) {
		User user = getUser();
		return getTicketRulesStatic(user, getCustomerID(user), pagingLoadConfig
				.getOffset(), pagingLoadConfig.getLimit(), type);
	}

	/**
	 * Pages ticket rules of one type for an explicit user and customer, so it needs no servlet
	 * request. Returns null when the user is null, and wraps each rule in a ModelTicketRule only
	 * when the DAO reports a total above zero.
	 */
	public static PagingLoadResult<ModelTicketRule> getTicketRulesStatic(
			User user, long customerID, int start, int limit, short type) {
		if (user == null) {
			return null;
		}

		List<RuleBase> ticketRules = new ArrayList<RuleBase>();

		SimplePagingConfig simplePagingConfig = new SimplePagingConfig();
		simplePagingConfig.setOffset(start);
		simplePagingConfig.setLimit(limit);
		int total = DaoManager.getInstance().getTicketDao(customerID)
				.getTicketRules(simplePagingConfig, ticketRules, type);

		List<ModelTicketRule> mdTicketRules = new ArrayList<ModelTicketRule>();
		if (total > 0) {
			for (RuleBase ticketRule : ticketRules) {
				ModelTicketRule mdTicketRule = new ModelTicketRule();
				mdTicketRule.setTicketRule(ticketRule);
				mdTicketRules.add(mdTicketRule);
			}
		}
		return new BasePagingLoadResult(mdTicketRules, start, total);
	}

	/**
	 * Loads one ticket rule by ID, or returns null when there is no session user.
	 */
	public RuleBase getTicketRule(long id) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);

		return DaoManager.getInstance().getTicketDao(customerID)
				.getTicketRule(id);
	}

	/**
	 * Deletes one ticket rule and reports "succeed" or "failed"; a missing session user also gives
	 * "failed".
	 */
	public String deleteTicketRule(long id) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);

		if (DaoManager.getInstance().getTicketDao(customerID).deleteTicketRule(
				id)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Deletes several ticket rules in one DAO call; the DAO's single boolean decides the result
	 * for the whole array.
	 */
	public String deleteTicketRules(long[] ids) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);

		if (DaoManager.getInstance().getTicketDao(customerID).deleteTicketRules(
				ids)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Clears the spam mark from the given tickets through the DAO and reports the outcome as
	 * "succeed" or "failed".
	 */
	public String unreportSpams(ArrayList<Ticket> tickets) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);

		if(DaoManager.getInstance().getTicketDao(customerID).unreportSpams(tickets)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Lets the session user take a ticket; the DAO's boolean result is mapped to "succeed" or
	 * "failed".
	 */
	public String pickupTicket(long id) {
		User tech = getUser();
		if (tech == null) {
			return "failed";
		}
		long customerID = getCustomerID(tech);
		if (DaoManager.getInstance().getTicketDao(customerID).pickupTicket(id,
				tech)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Closes one ticket on behalf of the session user, returning "failed" without a user or when
	 * the DAO refuses.
	 */
	public String closeTicket(long id) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);

		if (DaoManager.getInstance().getTicketDao(customerID).closeTicket(id,
				user)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Reopens one ticket on behalf of the session user, with the same "succeed"/"failed" mapping
	 * as closeTicket.
	 */
	public String reopenTicket(long id) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);

		if (DaoManager.getInstance().getTicketDao(customerID).reopenTicket(id,
				user)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Resolves one ticket on behalf of the session user through the DAO's own resolve call.
	 */
	public String resolveTicket(long id) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);

		if (DaoManager.getInstance().getTicketDao(customerID).resolveTicket(id,
				user)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Applies the actions in the edit condition to every listed ticket in one DAO call.
	 */
	public String editTickets(long[] ids, TicketsEditCondition condition) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);

		if (DaoManager.getInstance().getTicketDao(customerID).editTickets(ids,
				condition, user)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Returns the ticket statuses visible to the session user; getAllTicketStatuses passes no user
	 * to get every status.
	 */
	public ArrayList<TicketStatus> getTicketStatuses() {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);
		return DaoManager.getInstance().getTicketDao(customerID)
				.getTicketStatuses(user);
	}

	/**
	 * The assign-to-super step runs first and its result is ignored; only the assignee update
	 * decides whether "succeed" or "failed" is returned.
	 */
	public String assignTickets(long[] ids, ArrayList<User> tech, boolean assignToSuper) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);
		DaoManager.getInstance().getTicketDao(customerID).getTicketWriter().assignTicketsToSuper(ids, user, assignToSuper);
		if (DaoManager.getInstance().getTicketDao(customerID)
				.getTicketWriter().updateTicketsAssignees(ids, tech, user)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Passing a null user to getTicketStatuses asks for statuses without filtering by user.
	 */
	public ArrayList<TicketStatus> getAllTicketStatuses() {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);
		return DaoManager.getInstance().getTicketDao(customerID)
				.getTicketStatuses(null);
	}

	/**
	 * Builds calendar entries from per-day ticket counts in the start–end range. Each of the four
	 * types is queried in turn and each date-to-count entry becomes one appointment, so one date
	 * can appear up to four times, once per type.
	 */
	public ArrayList<TicketAppointment> getTicketAppointments(long start,
			long end, User agent, boolean monthView) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);

		ArrayList<TicketAppointment> ticketAppointments = new ArrayList<TicketAppointment>();

		TicketAppointment.Type[] types = new TicketAppointment.Type[] {
				TicketAppointment.Type.CREATED, TicketAppointment.Type.OVERDUE,
				TicketAppointment.Type.CLOSED, TicketAppointment.Type.RESOLVED };
		TimeZone tz = null;

		for (TicketAppointment.Type type : types) {
			Map<Date, Integer> map = DaoManager.getInstance().getTicketDao(
					customerID).getTicketAppointments(start, end, type, user);
			for (Map.Entry<Date, Integer> entry : map.entrySet()) {
				TicketAppointment ticketAppointment = new TicketAppointment();
				Date d = entry.getKey();
				ticketAppointment.setDate(d);
				ticketAppointment.setNumTickets(entry.getValue());
				ticketAppointment.setType(type);
				ticketAppointments.add(ticketAppointment);
			}
		}
		return ticketAppointments;
	}

	/**
	 * Pages the tickets behind calendar entries, using the "condition" property as the search
	 * condition when properties are present and null otherwise.
	 */
	public PagingLoadResult<ModelTicket> getAppointmentTickets(
			PagingLoadConfig pagingLoadConfig) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);

		int start = pagingLoadConfig.getOffset();
		int limit = pagingLoadConfig.getLimit();
		@SuppressWarnings("unchecked")
		Map<String, Object> props = pagingLoadConfig.getProperties();
		Map<String, String> params = new HashMap<String, String>();
		prop2params(params, props);

		SimplePagingConfig simplePagingConfig = new SimplePagingConfig();
		simplePagingConfig.setOffset(start);
		simplePagingConfig.setLimit(limit);
		simplePagingConfig.setParameters(params);
		// The user name is stored in the parameters and set again through addParameter after the
		// properties are copied, so the session user's name is what the DAO receives even if the
		// properties carried a "user" entry.
		params.put("user", user.getName());

		List<Ticket> tickets = new ArrayList<Ticket>();
		TicketSearchCondition condition = null;

		if (props != null) {
			prop2params(params, props);
			condition = (TicketSearchCondition) props.get("condition");
		}
		simplePagingConfig.addParameter("user", user.getName());
		int total = DaoManager.getInstance().getTicketDao(customerID)
				.getAppointmentTickets(simplePagingConfig, tickets, condition);

		List<ModelTicket> mdTickets = new ArrayList<ModelTicket>();
		for (Ticket ticket : tickets) {
			ModelTicket mdTicket = new ModelTicket();
			mdTicket.setTicket(ticket);
			mdTickets.add(mdTicket);
		}
		return new BasePagingLoadResult(mdTickets, start, total);
	}

	/**
	 * Removes attachment records of tickets and, only when the DAO reports success, deletes the
	 * matching files under the data directory. Files that dataFile rejects or that no longer exist
	 * are skipped, and a failed delete is not reported.
	 */
	public String removeTicketAttachments(ArrayList<Attach> removedAttachments) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);

		if (DaoManager.getInstance().getTicketDao(customerID)
				.removeTicketAttachments(removedAttachments)) {
			if (removedAttachments != null && removedAttachments.size() > 0) {
				for (Attach attach : removedAttachments) {
					String fileName = ServerConfig.getInstance()
							.getServerDataPath()
							+ "/" + attach.getName();
					File f = dataFile(fileName);
					if (f != null && f.exists()) {
						f.delete();
					}
				}
			}
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Same flow as removeTicketAttachments but for comment attachments: records first, then files
	 * only on success.
	 */
	public String removeCommentAttachments(ArrayList<Attach> removedAttachments) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);

		if (DaoManager.getInstance().getTicketDao(customerID)
				.removeCommentAttachments(removedAttachments)) {
			if (removedAttachments != null && removedAttachments.size() > 0) {
				for (Attach attach : removedAttachments) {
					String fileName = ServerConfig.getInstance()
							.getServerDataPath()
							+ "/" + attach.getName();
					File f = dataFile(fileName);
					if (f != null && f.exists()) {
						f.delete();
					}
				}
			}
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Removes one comment through the DAO and maps the result to "succeed" or "failed".
	 */
	public String deleteTicketComment(TicketComment ticketComment) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);

		if (DaoManager.getInstance().getTicketDao(customerID)
				.removeTicketComment(ticketComment)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Starts a background export of the tickets matched by the load properties and mails it to the
	 * given address. The method returns "succeed" as soon as the thread is started, and also when
	 * properties are null and no thread is started; errors inside the thread are only logged.
	 */
	public String emailExportedTickets(PagingLoadConfig pagingLoadConfig,
			final String email, final String subject) {
		final User user = getUser();
		final long customerID = getCustomerID(user);
		if (user == null) {
			return null;
		}

		@SuppressWarnings("unchecked")
		final Map<String, Object> props = pagingLoadConfig.getProperties();
		if (props != null) {
			new Thread() {
				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();

					params.put("user", user.getName());
					SimplePagingConfig simplePagingConfig = new SimplePagingConfig();
					simplePagingConfig.setOffset(0);
					// The export reads at most 10000 tickets from offset 0, ignoring the client's
					// paging.
					simplePagingConfig.setLimit(10000);
					simplePagingConfig.setParameters(params);

					List<Ticket> tickets = new ArrayList<Ticket>();
					TicketFilter filter = null;
					TicketSearchCondition condition = null;

					prop2params(params, props);
					filter = (TicketFilter) props.get("ticket_filter");
					condition = (TicketSearchCondition) props.get("condition");

					// A search condition takes precedence over the ticket filter, matching the
					// choice made in getTickets.
					if (condition != null) {
						DaoManager.getInstance().getTicketDao(customerID)
								.searchTickets(simplePagingConfig, tickets,
										condition);
					} else {
						DaoManager.getInstance().getTicketDao(customerID)
								.filterTickets(simplePagingConfig, tickets,
										filter);
					}

					// The zip is written under the server home's temp directory with a fresh
					// numeric ID as its name, and that short name is also used for the mail
					// attachment.
					String shortName = Dao.nextID() + ".zip";
					String fileName = ServerConfig.getInstance()
							.getServerHome()
							+ "/temp/" + shortName;
					try {
						ZipOutputStream zip = new ZipOutputStream(
								new FileOutputStream(fileName));
						ExportServlet.writeTicketsToXls(tickets, zip,
								customerID);
						zip.close();

						// Only the first SMTP setting returned is used; when the list is empty the
						// zip is written but no mail is sent. The flag asks for a different set of
						// settings in the hosted edition than in other installs.
						List<SMTPSettings> smtps = DaoManager.getInstance()
								.getEmailDao(customerID).getSMTPs(
										!CommonServlet.getConfig()
												.isHostedEdition());
						if (smtps.size() > 0) {
							SMTPSettings smtp = smtps.get(0);
							MailSender mailer = new MailSender(smtp);
							MailSender.Attachment attachment = new MailSender.Attachment();
							attachment.setFile(new File(fileName));
							attachment.setName(shortName);
							ArrayList<MailSender.Attachment> files = new ArrayList<MailSender.Attachment>();
							files.add(attachment);
							mailer.sendMail(new String[] { email }, null,
									subject, "",
									"text/plain", files, null);
						}
					} catch (Exception e) {
						_logger.error("error", e);
					}
				}
			}.start();
		}

		return "succeed";
	}

	/**
	 * Lets the client poll cheaply: ids carries the time of the client's last load as its first
	 * value when it has exactly two entries. If that time is positive and not older than the
	 * customer's last ticket update (or no update time is known), the response only echoes the
	 * time with hasNew false; otherwise a full page is loaded and stamped with the current time.
	 * For example last 1000 and update 900 skips the load, while update 1200 reloads.
	 */
	public TicketResponseWrapper getTickets(
			PagingLoadConfig pagingLoadConfig, ArrayList<Long> ids) {
		TicketResponseWrapper response =  new TicketResponseWrapper();
		User user = getUser();
		if (ids.size() == 2) {
			long lastTime = ids.get(0);
			if(lastTime > 0) {
				long customerID = getCustomerID(user);
				Long updateTime = DaoManager.getInstance().getTicketDao(customerID).getTicketWriter().getCustomerTicketUpdateTime();
				if(updateTime == null || lastTime >= updateTime) {
					response.time = lastTime;
					response.hasNew = false;
					return response;
				}
			}
		}
		response.tickets = getTickets(pagingLoadConfig);
		response.time = System.currentTimeMillis();
		return response;
	}

	/**
	 * Loads one page of tickets for the session user, by search condition when the properties hold
	 * one and by ticket filter otherwise. With null properties nothing is queried and an empty
	 * page with total 0 is returned.
	 */
	public PagingLoadResult<ModelTicket> getTickets(
			PagingLoadConfig pagingLoadConfig) {
		User user = getUser();
		if (user == null) {
			return null;
		}

		int start = pagingLoadConfig.getOffset();
		int limit = pagingLoadConfig.getLimit();
		@SuppressWarnings("unchecked")
		Map<String, Object> props = pagingLoadConfig.getProperties();
		Map<String, String> params = new HashMap<String, String>();

		params.put("user", user.getName());
		SimplePagingConfig simplePagingConfig = new SimplePagingConfig();
		simplePagingConfig.setOffset(start);
		simplePagingConfig.setLimit(limit);
		simplePagingConfig.setParameters(params);

		List<Ticket> tickets = new ArrayList<Ticket>();
		TicketSearchCondition condition = null;
		TicketFilter filter = null;
		int total = 0;
		long customerID = getCustomerID(user);

		if (props != null) {
			prop2params(params, props);
			filter = (TicketFilter) props.get("ticket_filter");
			condition = (TicketSearchCondition) props.get("condition");

			if (condition != null) {
				total = DaoManager.getInstance().getTicketDao(customerID)
						.searchTickets(simplePagingConfig, tickets, condition);
			} else {
				total = DaoManager.getInstance().getTicketDao(customerID)
						.filterTickets(simplePagingConfig, tickets, filter);
			}
		}

		List<ModelTicket> mdTickets = new ArrayList<ModelTicket>();
		for (Ticket ticket : tickets) {
			ModelTicket mdTicket = new ModelTicket();
			mdTicket.setTicket(ticket);
			mdTickets.add(mdTicket);
		}
		return new BasePagingLoadResult(mdTickets, start, total);
	}

	/**
	 * Pages ticket categories; forManagement is passed straight to the category DAO to select
	 * which categories are listed.
	 */
	public PagingLoadResult<ModelCategory> getCategories(
			PagingLoadConfig pagingLoadConfig, boolean forManagement) {
		User user = getUser();
		if (user == null) {
			return null;
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> props = pagingLoadConfig.getProperties();
		List<ModelCategory> mdCategories = new ArrayList<ModelCategory>();
		Map<String, String> params = new HashMap<String, String>();
		int start = pagingLoadConfig.getOffset();
		int limit = pagingLoadConfig.getLimit();

		SimplePagingConfig simplePagingConfig = new SimplePagingConfig();
		simplePagingConfig.setOffset(start);
		simplePagingConfig.setLimit(limit);
		simplePagingConfig.setParameters(params);

		prop2params(params, props);
		long customerID = getCustomerID(user);

		List<TicketCategory> categories = new ArrayList<TicketCategory>();
		int total = DaoManager.getInstance().getCategoryDao(customerID)
				.getCategories(simplePagingConfig, categories, forManagement);
		for (TicketCategory category : categories) {
			ModelCategory mdCategory = new ModelCategory();
			mdCategory.setTicketCategory(category);
			mdCategories.add(mdCategory);
		}
		return new BasePagingLoadResult(mdCategories, start, total);
	}

	/**
	 * Stores a category for the caller's customer, forcing the customer ID from the session user,
	 * and returns null if the DAO gives back null or an ID of -1.
	 */
	public TicketCategory addCategory(TicketCategory category) {
		User user = getUser();
		if (user == null) {
			return null;
		}

		long customerID = getCustomerID(user);
		category.setCustomerID(customerID);

		category = DaoManager.getInstance().getCategoryDao(customerID)
				.addCategory(category);
		if (category != null && category.getID() != -1) {
			return category;
		}

		return null;
	}

	/**
	 * Edits a category under the caller's customer ID, with the same null-on-failure rule as
	 * addCategory.
	 */
	public TicketCategory editCategory(TicketCategory category) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);

		category.setCustomerID(customerID);

		category = DaoManager.getInstance().getCategoryDao(customerID)
				.editCategory(category);
		if (category != null && category.getID() != -1) {
			return category;
		}
		return null;
	}

	/**
	 * Removes a batch of categories; a missing user or an empty or null list returns "failed"
	 * without touching the DAO.
	 */
	public String removeCategory(ArrayList<TicketCategory> categories) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}

		if (categories == null || categories.size() == 0) {
			return "failed";
		}

		long customerID = getCustomerID(user);
		boolean succeed = DaoManager.getInstance().getCategoryDao(customerID)
				.removeCategories(categories);
		return succeed ? "succeed" : "failed";
	}

	/**
	 * Loads a ticket without its comments.
	 */
	public Ticket getTicket(long id) {
		return getTicket(id, false);
	}

	/**
	 * Loads a ticket for the session user, with or without comments, or returns null when there is
	 * no user.
	 */
	public Ticket getTicket(long id, boolean includingComments) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);

		return DaoManager.getInstance().getTicketDao(customerID).getTicket(id,
				user, includingComments);
	}

	/**
	 * Public entry that always asks for comments without the whole content.
	 */
	public ArrayList<ModelComment> getAllTicketComments(long id) {
		return getAllTicketComments(id, false);
	}

	/**
	 * Wraps each of a ticket's comments in a ModelComment; a null list from the DAO gives an empty
	 * result rather than null.
	 */
	private ArrayList<ModelComment> getAllTicketComments(long id,
			boolean wholeComment) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);

		List<TicketComment> comments = DaoManager.getInstance().getTicketDao(
				customerID).getAllTicketComments(id, user, wholeComment);
		ArrayList<ModelComment> mdComments = new ArrayList<ModelComment>();
		if (comments != null) {
			for (TicketComment comment : comments) {
				ModelComment md = new ModelComment();
				md.setTicketComment(comment);
				mdComments.add(md);
			}
		}

		return mdComments;
	}

	/**
	 * Pages custom attribute definitions for the caller's customer and wraps each in a
	 * ModelCustomAttribute.
	 */
	public PagingLoadResult<ModelCustomAttribute> getCustomAttributes(
			PagingLoadConfig pagingLoadConfig) {
		User user = getUser();
		if (user == null) {
			return null;
		}

		int start = pagingLoadConfig.getOffset();
		int limit = pagingLoadConfig.getLimit();

		Map<String, String> params = new HashMap<String, String>();
		@SuppressWarnings("unchecked")
		Map<String, Object> props = pagingLoadConfig.getProperties();
		prop2params(params, props);
		SimplePagingConfig simplePagingConfig = new SimplePagingConfig();
		simplePagingConfig.setOffset(start);
		simplePagingConfig.setLimit(limit);
		simplePagingConfig.setParameters(params);

		long customerID = getCustomerID(user);

		List<ModelCustomAttribute> mdCustomAttributes = new ArrayList<ModelCustomAttribute>();
		List<CustomAttribute> customAttributes = new ArrayList<CustomAttribute>();
		int total = DaoManager.getInstance().getTicketDao(customerID)
				.getCustomAttributes(simplePagingConfig, customAttributes);
		if (customAttributes != null && customAttributes.size() > 0) {
			for (CustomAttribute attr : customAttributes) {
				ModelCustomAttribute mdCustomAttribute = new ModelCustomAttribute();
				mdCustomAttribute.setCustomAttribute(attr);
				mdCustomAttributes.add(mdCustomAttribute);
			}

		}

		return new BasePagingLoadResult(mdCustomAttributes, start, total);
	}

	/**
	 * Non-end users get the broader attribute list: the flag is true for every role except
	 * ROLE_ENDUSER.
	 */
	public ArrayList<CustomAttribute> getAllCustomAttributes() {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);

		return DaoManager.getInstance().getTicketDao(customerID)
				.getAllCustomAttributes(user.getRole() != User.ROLE_ENDUSER);
	}

	/**
	 * Deletes one custom attribute definition and reports "succeed" or "failed".
	 */
	public String removeCustomAttribute(CustomAttribute attribute) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);
		boolean removed = DaoManager.getInstance().getTicketDao(customerID)
				.removeCustomAttribute(attribute);
		return removed ? "succeed" : "failed";
	}

	/**
	 * Marks the given tickets as spam through the DAO and reports the result.
	 */
	public String reportSpams(ArrayList<Ticket> tickets) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);

		if(DaoManager.getInstance().getTicketDao(customerID).reportSpams(tickets)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Sets a mark on a batch of tickets and may turn each ticket's sender into a stored end user.
	 * The mark written for the whole batch is the one on the last ticket in the list, and a ticket
	 * without a creator contributes creator ID 0.
	 */
	public String updateMark(final ArrayList<Ticket> tickets) {
		System.currentTimeMillis();
		User tech = getUser();
		if (tech == null) {
			return "failed";
		}
		long customerID = getCustomerIDFromSession();

		int size = tickets.size();
		long[] ticketIDs = new long[size];
		long[] creatorIDs = new long[size];
		String[] subjects = new String[size];
		int index = 0;
		short markAs = 0;
		for (Ticket ticket : tickets) {
			markAs = ticket.getMarkAs();
			ticketIDs[index] = ticket.getID();
			subjects[index] = ticket.getSubject();
			if(ticket.getCreator() != null) {
				creatorIDs[index] = ticket.getCreator().getId();
			}
			ticket.setMarkAs(markAs);

			// Only tickets not marked as non-tickets whose creator has a negative ID, that is a
			// creator without a stored record, get a user looked up or created from the sender
			// address.
			if(ticket.getMarkAs() != Ticket.MARK_AS_NON_TICKET && ticket.getCreator() != null && ticket.getCreator().getId() < 0) {
				try {
					ticket.setCustomerID(customerID);
					long customerId = customerID;
					String email = ticket.getFrom();
					User user = DaoManager.getInstance().getUserDao(customerId).getUser(email, true);
					if(user == null) {
						// No user owns the address, so a new end user is built from the ticket and
						// stored with the session user as the one who added it.
						user = createUser(ticket);
						user = DaoManager.getInstance().getUserDao(customerId).addUser(user, tech);
					} else {
						// an unverified address is taken from its user and given to a new user
						UserEmail userEmail = user.getEmail(email);
						// When the existing user's address is verified, that user is kept and its
						// ID becomes the creator; a new user is created only if deleting the
						// unverified address succeeds.
						if(userEmail != null && !userEmail.isVerified()) {
							if(DaoManager.getInstance().getUserDao(customerId).deleteUserEmail(userEmail)) {
								user = createUser(ticket);
								user = DaoManager.getInstance().getUserDao(customerId).addUser(user, tech);
							}
						}
					}
					creatorIDs[index] = user.getId();
				} catch(Exception e) {
					_logger.error("", e);
				}
			}
			index ++;
		}

		boolean updated = DaoManager.getInstance().getTicketDao(customerID).updateMarks(ticketIDs, creatorIDs, markAs, subjects, tech);
		if(updated) {
			// Re-indexing of every ticket in the batch runs on a separate thread and only when the
			// DAO update succeeded; the reply does not wait for it.
			new Thread() {
				public void run() {
					for(Ticket t : tickets) {
						TicketFile.index(t);
					}
				}
			}.start();
		}

		return updated ? "succeed" : "failed";
	}

	/**
	 * Builds an unsaved end user from the ticket's sender address, using the address as name and
	 * only email, the customer's organizations for the address's domain, and a random password.
	 * The domain is the text after the first "@", so an address without "@" throws.
	 */
	private User createUser(Ticket ticket) throws Exception {
		User user = new User();
		user.setName(ticket.getFrom());
		UserEmail ue = new UserEmail();
		ue.setEmail(ticket.getFrom());
		user.addEmail(ue);
		user.setCustomerID(ticket.getCustomerID());

		List<Organization> organizations = DaoManager.getInstance().getCustomerDao().getOrganizations(ticket.getCustomerID(), ticket.getFrom().split("@")[1]);
		if(organizations != null && organizations.size() > 0) {
			user.setOrganizations(organizations);
		}

		if(ticket.getFrom() != null) {
			// The display name is the first two whitespace-separated words of the sender text; for
			// example "ann lee smith" gives "ann lee" and a single word gives just that word.
			String[] nameParts = StringUtils.split(ticket.getFrom());
			String displayName = "";
			if(nameParts.length > 0) {
				displayName += nameParts[0];
			}
			if(nameParts.length > 1) {
				displayName += (" " + nameParts[1]);
			}
			user.setDisplayName(displayName);
		}
		user.setRole(User.ROLE_ENDUSER);
		String tempPwd = ServerUtils.generateRandomPassword();
		user.setPlainPassword(tempPwd);
		// The stored password is the MD5 digest of the random password as lower-case hex, two
		// characters per byte; a byte such as 0x0a becomes "0a" thanks to the padding below, so
		// the result is always 32 characters.
		MessageDigest digest = java.security.MessageDigest
				.getInstance("MD5");
		byte[] messageDigest = digest.digest(tempPwd.getBytes());
		StringBuffer hexString = new StringBuffer();
		for (byte b : messageDigest) {
			String hex = Integer.toHexString(0xFF & b);
			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}
		user.setPassword(hexString.toString());
		return user;
	}

	/**
	 * Empties the tickets with the given mark for the session's customer and, when the customer
	 * has no storage available, asks the customer DAO to recompute disk usage.
	 */
	public String empty(short mark) {
		long customerID = getCustomerIDFromSession();
		boolean succeed = DaoManager.getInstance().getTicketDao(customerID).empty(mark);
		if( ! TicketFile.storageAvailable(customerID)) {
			DaoManager.getInstance().getCustomerDao().updateCustomerDiskUsage(customerID);
		}
		return succeed ? "succeed" : "failed";
	}

	/**
	 * Deletes tickets, and also their senders when deleteSpamersAsWell is set; disk usage is
	 * recomputed only after a successful delete and only when storage is not available.
	 */
	public String deleteTickets(ArrayList<Ticket> tickets, boolean deleteSpamersAsWell) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);

		if(DaoManager.getInstance().getTicketDao(customerID).deleteTickets(tickets, deleteSpamersAsWell, user)) {
			if( ! TicketFile.storageAvailable(customerID)) {
				DaoManager.getInstance().getCustomerDao().updateCustomerDiskUsage(customerID);
			}
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Pages the sub-categories of the category whose ID is given in the "categoryID" property;
	 * without it the ID passed to the DAO is -1. A value that is not a whole number makes
	 * Long.parseLong throw.
	 */
	public PagingLoadResult<ModelCategory> getSubCategories(
			PagingLoadConfig pagingLoadConfig, boolean forManagement) {
		User user = getUser();
		if (user == null) {
			return null;
		}

		int start = pagingLoadConfig.getOffset();
		int limit = pagingLoadConfig.getLimit();

		Map<String, String> params = new HashMap<String, String>();
		@SuppressWarnings("unchecked")
		Map<String, Object> props = pagingLoadConfig.getProperties();
		prop2params(params, props);
		SimplePagingConfig simplePagingConfig = new SimplePagingConfig();
		simplePagingConfig.setOffset(start);
		simplePagingConfig.setLimit(limit);
		simplePagingConfig.setParameters(params);

		Object categoryValue = props.get("categoryID");
		long categoryID = -1;
		if (categoryValue != null) {
			categoryID = Long.parseLong(String.valueOf(categoryValue));
		}

		List<TicketSubCategory> categories = new ArrayList<TicketSubCategory>();
		List<ModelCategory> mds = new ArrayList<ModelCategory>();
		long customerID = getCustomerID(user);
		int total = DaoManager.getInstance().getCategoryDao(customerID)
				.getSubCategories(categoryID, simplePagingConfig, categories,
						forManagement);
		if (categories != null && categories.size() > 0) {
			for (TicketSubCategory subCategory : categories) {
				ModelCategory md = new ModelCategory();
				md.setTicketCategory(subCategory);
				mds.add(md);
			}
		}

		return new BasePagingLoadResult(mds, start, total);
	}

	/**
	 * Stores a sub-category and returns it, or null when the DAO gives back null or an ID of -1.
	 */
	public TicketSubCategory addSubCategory(TicketSubCategory category) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);

		category = DaoManager.getInstance().getCategoryDao(customerID)
				.addSubCategory(category);
		if (category != null && category.getID() != -1) {
			return category;
		}

		return null;
	}

	/**
	 * Edits a sub-category with the same null-on-failure rule as addSubCategory.
	 */
	public TicketSubCategory editSubCategory(TicketSubCategory category) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);

		category = DaoManager.getInstance().getCategoryDao(customerID)
				.editSubCategory(category);
		if (category != null && category.getID() != -1) {
			return category;
		}
		return null;
	}

	/**
	 * Returns the change history the DAO keeps for the ticket.
	 */
	public ArrayList<TicketHistory> getTicketHistory(Ticket ticket) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);

		return DaoManager.getInstance().getTicketDao(customerID)
				.getTicketHistory(ticket);
	}

	/**
	 * Pages tickets whose request type is 1, optionally narrowed to subjects containing the
	 * "query" parameter. For example query "disk" yields both a SUBJECT CONTAINS "disk" condition
	 * and the REQUEST_TYPE IS 1 condition.
	 */
	public PagingLoadResult<ModelTicket> getProblems(
			PagingLoadConfig pagingLoadConfig) {
		User user = getUser();
		if (user == null) {
			return null;
		}

		int start = pagingLoadConfig.getOffset();
		int limit = pagingLoadConfig.getLimit();

		List<Ticket> tickets = new ArrayList<Ticket>();
		List<ModelTicket> mdTickets = new ArrayList<ModelTicket>();

		@SuppressWarnings("unchecked")
		Map<String, Object> props = pagingLoadConfig.getProperties();
		Map<String, String> params = new HashMap<String, String>();
		prop2params(params, props);

		SimplePagingConfig simplePagingConfig = new SimplePagingConfig();
		simplePagingConfig.setOffset(start);
		simplePagingConfig.setLimit(limit);
		simplePagingConfig.setParameters(params);
		List<Condition> conditions = new ArrayList<Condition>();
		if (params.get("query") != null) {
			Condition.StringCondition condition = new Condition.StringCondition();
			condition.setProperty(Ticket.Property.SUBJECT);
			condition.setValue(params.get("query"));
			condition.setComparator(Condition.Comparator.CONTAINS);
			conditions.add(condition);
		}

		TicketSearchCondition condition = new TicketSearchCondition();
		condition.setConditions(conditions);
		Condition.NumberCondition typeCondition = new Condition.NumberCondition();
		typeCondition.setProperty(Ticket.Property.REQUEST_TYPE);
		typeCondition.setComparator(Condition.Comparator.IS);
		typeCondition.setValue((short) 1);
		conditions.add(typeCondition);

		long customerID = getCustomerID(user);

		int total = DaoManager.getInstance().getTicketDao(customerID)
				.searchTickets(simplePagingConfig, tickets, condition);
		if (tickets != null && tickets.size() > 0) {
			for (Ticket ticket : tickets) {
				ModelTicket mdTicket = new ModelTicket();
				mdTicket.setTicket(ticket);
				mdTickets.add(mdTicket);
			}
		}

		return new BasePagingLoadResult(mdTickets, start, total);
	}

	/**
	 * Returns every ticket type of the caller's customer without paging.
	 */
	public ArrayList<TicketType> getTicketTypes() {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerId = getCustomerID(user);
		return DaoManager.getInstance().getTicketDao(customerId)
				.getTicketTypes();
	}

	/**
	 * Pages ticket types; a "customerID" parameter, when present, replaces the session user's
	 * customer ID for the lookup.
	 */
	public PagingLoadResult<ModelTicketType> getTicketTypes(
			PagingLoadConfig pagingLoadConfig) {
		User user = getUser();
		if (user == null) {
			return null;
		}

		Map<String, String> params = new HashMap<String, String>();
		@SuppressWarnings("unchecked")
		Map<String, Object> props = pagingLoadConfig.getProperties();
		prop2params(params, props);

		int start = pagingLoadConfig.getOffset();
		int limit = pagingLoadConfig.getLimit();
		SimplePagingConfig simplePagingConfig = new SimplePagingConfig();
		simplePagingConfig.setOffset(start);
		simplePagingConfig.setLimit(limit);
		simplePagingConfig.setParameters(params);

		long customerID = getCustomerID(user);
		if (params.get("customerID") != null) {
			customerID = Long.parseLong(params.get("customerID"));
		}

		List<TicketType> types = new ArrayList<TicketType>();
		List<ModelTicketType> mdTypes = new ArrayList<ModelTicketType>();
		int total = DaoManager.getInstance().getTicketDao(customerID)
				.getTicketTypes(simplePagingConfig, types);
		if (types != null && types.size() > 0) {
			for (TicketType type : types) {
				ModelTicketType mdType = new ModelTicketType();
				mdType.setTicketType(type);
				mdTypes.add(mdType);
			}
		}

		return new BasePagingLoadResult(mdTypes, start, total);
	}

	/**
	 * A ticket type with no positive customer ID is assigned the caller's customer before being
	 * stored.
	 */
	public TicketType addTicketType(TicketType ticketType) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		if (ticketType.getCustomerID() <= 0) {
			long customerID = getCustomerID(user);
			ticketType.setCustomerID(customerID);
		}
		long customerID = getCustomerID(user);
		return DaoManager.getInstance().getTicketDao(customerID)
				.addTicketType(ticketType);
	}

	/**
	 * Deletes a ticket type by its ID and reports "succeed" or "failed".
	 */
	public String deleteTicketType(TicketType ticketType) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);

		if (DaoManager.getInstance().getTicketDao(customerID).deleteTicketType(
				ticketType.getID())) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Static lookup of all ticket types a user can see, for callers that already know the customer
	 * ID.
	 */
	public static List<TicketType> getAllTicketTypes(long customerID, User user) {
		return DaoManager.getInstance().getTicketDao(customerID)
				.getAllTicketTypes(user);
	}

	/**
	 * Returns the DAO's summary form of a ticket, or null when there is no session user.
	 */
	public Ticket getTicketSummary(long ticketID) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);
		return DaoManager.getInstance().getTicketDao(customerID)
				.getTicketSummary(ticketID);
	}

	/**
	 * Loads a problem ticket; when none is found an empty Ticket is returned instead of null, so
	 * the client always gets an object.
	 */
	public Ticket getProblem(long id) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);

		Ticket ticket = DaoManager.getInstance().getTicketDao(customerID)
				.getProblem(id, user);
		if (ticket == null) {
			ticket = new Ticket();
		}
		return ticket;
	}

	/**
	 * Pages the tickets linked to a problem, using whatever identifying parameters the client put
	 * in the load properties.
	 */
	public PagingLoadResult<ModelTicket> getLinkedTickets(
			PagingLoadConfig pagingLoadConfig) {
		User user = getUser();
		if (user == null) {
			return null;
		}

		int start = pagingLoadConfig.getOffset();
		int limit = pagingLoadConfig.getLimit();

		Map<String, String> params = new HashMap<String, String>();
		@SuppressWarnings("unchecked")
		Map<String, Object> props = pagingLoadConfig.getProperties();
		prop2params(params, props);

		SimplePagingConfig simplePagingConfig = new SimplePagingConfig();
		simplePagingConfig.setOffset(start);
		simplePagingConfig.setLimit(limit);
		simplePagingConfig.setParameters(params);

		List<Ticket> tickets = new ArrayList<Ticket>();
		List<ModelTicket> mdTickets = new ArrayList<ModelTicket>();
		long customerID = getCustomerID(user);
		int total = DaoManager.getInstance().getTicketDao(customerID)
				.getLinkedTickets(simplePagingConfig, tickets);
		for (Ticket ticket : tickets) {
			ModelTicket mdTicket = new ModelTicket();
			mdTicket.setTicket(ticket);
			mdTickets.add(mdTicket);
		}

		return new BasePagingLoadResult(mdTickets, start, total);
	}

	/**
	 * Links the given ticket to a problem through the DAO and reports "succeed" or "failed".
	 */
	public String linkToProblem(Ticket ticket) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);
		if (DaoManager.getInstance().getTicketDao(customerID).linkToProblem(
				ticket, user)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Removes the ticket's link to its problem and reports the outcome.
	 */
	public String detachProblem(Ticket ticket) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);
		if (DaoManager.getInstance().getTicketDao(customerID).detachProblem(
				ticket, user)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Removes one sub-category through the category DAO.
	 */
	public String removeSubCategory(TicketSubCategory tc) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}

		long customerID = getCustomerID(user);
		if (DaoManager.getInstance().getCategoryDao(customerID)
				.removeSubCategory(tc)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Stores a custom attribute definition under the caller's customer ID.
	 */
	public CustomAttribute addCustomAttribute(CustomAttribute attribute)
			throws Exception {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);
		attribute.setCustomerID(customerID);
		return DaoManager.getInstance().getTicketDao(customerID)
				.addCustomAttribute(attribute);
	}

	/**
	 * Updates a custom attribute definition, forcing the caller's customer ID first.
	 */
	public CustomAttribute updateCustomAttribute(CustomAttribute attribute)
			throws Exception {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);
		attribute.setCustomerID(customerID);
		return DaoManager.getInstance().getTicketDao(customerID)
				.updateCustomAttribute(attribute);
	}

	/**
	 * Writes the customer-wide general notification rules first, then stores the ticket
	 * notification rules and returns the DAO's result string. Uses the session's customer ID
	 * without checking for a user.
	 */
	public String storeNotificationRules(NotificationRules rules) {
		long customerID = getCustomerIDFromSession();
		rules.setCustomerID(customerID);

		//general notification rules
		DaoManager.getInstance().getCustomerDao().updateGeneralNotificationRule(rules);

		return DaoManager.getInstance().getTicketDao(customerID)
				.storeNotificationRules(rules);
	}

	/**
	 * Reads the ticket notification rules and fills in the three general notification lists by
	 * kind: 0 for password reset, 1 for account registration and 2 for added user emails.
	 */
	public NotificationRules getNotificationRules() {
		NotificationRules rules = DaoManager.getInstance().getTicketDao(
				getCustomerIDFromSession()).getNotificationRules();
		long customerID = getCustomerIDFromSession();
		rules.setResetPasswordNotifications(DaoManager.getInstance().getCustomerDao().getGeneralNotifications(customerID, 0));
		rules.setAccountRegisterNotifications(DaoManager.getInstance().getCustomerDao().getGeneralNotifications(customerID, 1));
		rules.setUserAddEmailNotifications(DaoManager.getInstance().getCustomerDao().getGeneralNotifications(customerID, 2));

		return rules;
	}

	/**
	 * Lists the tickets an SLA rule applies to. The rule ID must belong to an SLARule, otherwise
	 * the cast throws; the result always reports start 0 and a total equal to the number of rows
	 * returned.
	 */
	public PagingLoadResult<ModelTicket> getSLATickets(
			PagingLoadConfig pagingLoadConfig, long slaRuleID) {
		long customerID = getCustomerIDFromSession();
		SLARule rule = (SLARule) DaoManager.getInstance().getTicketDao(
				customerID).getTicketRuler().getTicketRule(slaRuleID);
		SimplePagingConfig config = new SimplePagingConfig();
		config.setLimit(pagingLoadConfig.getLimit());
		config.setOffset(pagingLoadConfig.getOffset());
		Map<String, String> params = new HashMap<String, String>();
		prop2params(params, pagingLoadConfig.getProperties());
		config.setParameters(params);
		List<Ticket> tickets = DaoManager.getInstance().getTicketDao(
				customerID).getTicketRuler().getSLATickets(rule, config);
		List<ModelTicket> mdTickets = new ArrayList<ModelTicket>();
		for (Ticket ticket : tickets) {
			ModelTicket mdTicket = new ModelTicket();
			mdTicket.setTicket(ticket);
			mdTickets.add(mdTicket);
		}
		return new BasePagingLoadResult(mdTickets, 0, mdTickets.size());
	}

	/**
	 * Deletes a category or sub-category through the category DAO.
	 */
	public String deleteCategory(TicketCategoryBase ticketCategory) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerId = getCustomerID(user);
		if (DaoManager.getInstance().getCategoryDao(customerId)
				.deleteCategory(ticketCategory)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Activates a category or sub-category through the category DAO.
	 */
	public String activeCategory(TicketCategoryBase ticketCategory) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerId = getCustomerID(user);
		if (DaoManager.getInstance().getCategoryDao(customerId)
				.activeCategory(ticketCategory)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Searches tickets through the Lucene index when the properties hold a search condition, and
	 * falls back to getTickets when they do not. Any exception is logged and gives null.
	 */
	public PagingLoadResult<ModelTicket> advancedSearch(
			PagingLoadConfig pagingLoadConfig) {

		try{
			User user = getUser();
			if (user == null) {
				return null;
			}

			int start = pagingLoadConfig.getOffset();
			int limit = pagingLoadConfig.getLimit();
			Map<String, Object> props = pagingLoadConfig.getProperties();
			Map<String, String> params = new HashMap<String, String>();

			params.put("user", user.getName());
			SimplePagingConfig simplePagingConfig = new SimplePagingConfig();
			simplePagingConfig.setOffset(start);
			simplePagingConfig.setLimit(limit);
			simplePagingConfig.setParameters(params);

			List<Ticket> tickets = new ArrayList<Ticket>();
			TicketSearchCondition condition = null;
			int total = 0;

			if (props != null) {
				prop2params(params, props);

				condition = (TicketSearchCondition) props.get("condition");
				if(condition == null) {
					return getTickets(pagingLoadConfig);
				} else {
					total = luceneSearch(simplePagingConfig, tickets, condition, user);
					// When the condition names a ticket, that ticket is placed first in the page
					// and counted. For example a total of 7 becomes 8; a total of 0 or -1 (the
					// error result of luceneSearch) becomes 1.
					long conditionTicketId = condition.getConditionTicketId();
					if (conditionTicketId != -1) {
						long customerID = getCustomerID(user);
						Ticket ticket = DaoManager.getInstance().getTicketDao(
								customerID).getTicket(conditionTicketId, null);
						if (ticket != null) {
							tickets.add(0, ticket);
							if (total > 0) {
								total ++;
							} else {
								total = 1;
							}
						}
					}
				}
			}

			List<ModelTicket> mdTickets = new ArrayList<ModelTicket>();
			for (Ticket ticket : tickets) {
				ModelTicket mdTicket = new ModelTicket();
				mdTicket.setTicket(ticket);
				mdTickets.add(mdTicket);
			}
			return new BasePagingLoadResult(mdTickets, start, total);
		}catch(Exception e) {
			_logger.error("", e);
			return null;
		}
	}

	/**
	 * Changes the time spent recorded on a comment and returns the DAO's result.
	 */
	public TimeSpent modifyCommentTimeSpend(TimeSpent timeSpent) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerId = getCustomerID(user);
		return DaoManager.getInstance().getTicketDao(customerId)
				.modifyCommentSpendTime(timeSpent);
	}

	/**
	 * Returns the history of time-spent changes for a comment.
	 */
	public ArrayList<TimeSpent> getTimeSpendHistory(TicketComment comment) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerId = getCustomerID(user);
		return DaoManager.getInstance().getTicketDao(customerId)
				.getTimeSpendHistory(comment);
	}

	/**
	 * Creates a ticket from a draft: the customer ID and a new ticket ID are filled in when they
	 * are -1, the draft attachments are copied onto the ticket, and only if the copy succeeds is
	 * the ticket stored through addTicket.
	 */
	public Ticket addTicketFromDraft(ArrayList<Attach> draftAttaches,
			Ticket ticket) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerId = getCustomerID(user);
		if (ticket.getCustomerID() == -1) {
			ticket.setCustomerID(customerId);
		}
		if (ticket.getID() == -1) {
			ticket.setID(Dao.nextID());
		}

		if (TicketFile.copyAttachments(ticket, draftAttaches)) {
			return addTicket(ticket);
		}
		return null;
	}

	/**
	 * Posts a draft reply: rejects a closed ticket with "ticket_closed" before copying any files,
	 * fills in the commenter, copies the draft attachments, and only then calls replyTicket, which
	 * repeats the closed check.
	 */
	public TicketComment replyTicketFromDraft(ArrayList<Attach> draftAttaches,
			TicketComment comment, int mode) throws Exception {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerId = getCustomerID(user);

		if (DaoManager.getInstance().getTicketDao(customerId).ticketClosed(
				comment.getTicketID())) {
			throw new Exception("ticket_closed");
		}
		if (comment.getCommenter() == null) {
			comment.setCommenter(user);
		}
		if (TicketFile.copyAttachments(comment, draftAttaches)) {
			return replyTicket(comment, mode);
		}
		return null;
	}

	/**
	 * Loads one comment by ID, or returns null when there is no session user.
	 */
	public TicketComment getTicketComment(long commentId) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerId = getCustomerID(user);
		return DaoManager.getInstance().getTicketDao(customerId)
				.getTicketComment(commentId);
	}

	/**
	 * Collects the label counts for each ID into a map keyed by label ID.
	 */
	private Map<Long, int[]> getLabelNumTotal(List<Long> ids, TicketFilter filter) {
		Map<Long, int[]> ret = new HashMap<Long, int[]>();
		for(long id : ids) {
			int[] num = getLabelNumTotal(id, filter);
			ret.put(id, num);
		}
		return ret;
	}

	/**
	 * Returns the two-number count array for one label; with no session user it is {0, 0}. The
	 * drafts and sent-mail labels are counted by the user DAO, all other labels by the ticket DAO
	 * with the given filter.
	 */
	private int[] getLabelNumTotal(long labelId, TicketFilter filter) {
		User user = getUser();
		if (user == null) {
			return new int[] { 0, 0 };
		}
		long customerId = getCustomerID(user);

		// -8: drafts, -12: sent mails
		if(labelId == -8L) {
			return DaoManager.getInstance().getUserDao(customerId).getNumDraft(user);
		} else if(labelId == -12L) {
			return DaoManager.getInstance().getUserDao(customerId).getNumSentMails(user);
		}

		return DaoManager.getInstance().getTicketDao(customerId)
				.getLabelNumTotal(user, labelId, filter);
	}

	/**
	 * Runs a ticket rule on a minimum-priority background thread and returns at once, giving the
	 * caller no result or error.
	 */
	public void runRule(final TicketRule rule) {
		User user = getUser();
		if (user == null) {
			return;
		}
		final long customerID = getCustomerID(user);
		Thread t = new Thread(new Runnable() {
			public void run() {
				DaoManager.getInstance().getTicketDao(customerID)
				.getTicketRuler().run(rule);
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Attaches temporary uploads to a ticket that may not be stored yet, giving it a new ID and
	 * the caller's customer when those are -1. Returns the ticket on success or null if the copy
	 * fails.
	 */
	public Ticket moveTempAttachToTicket(Ticket ticket,
			ArrayList<Attach> tempAttaches) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerId = getCustomerID(user);
		if (ticket.getID() == -1) {
			ticket.setID(Dao.nextID());
		}
		if (ticket.getCustomerID() == -1) {
			ticket.setCustomerID(customerId);
		}
		if (TicketFile.copyAttachments(ticket, tempAttaches)) {
			return ticket;
		}
		return null;
	}

	/**
	 * Attaches temporary uploads to a comment, filling in the commenter when missing; returns null
	 * if the copy fails.
	 */
	public TicketComment moveTempAttachToComment(TicketComment comment,
			ArrayList<Attach> tempAttaches) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		if (comment.getCommenter() == null) {
			comment.setCommenter(user);
		}
		if (TicketFile.copyAttachments(comment, tempAttaches)) {
			return comment;
		}
		return null;
	}

	/**
	 * Marks every ticket under a label as read or unread; with no session user it returns null
	 * rather than "failed".
	 */
	public String markFolderAsRead(TicketLabel label, boolean asRead) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerId = getCustomerID(user);

		if(DaoManager.getInstance().getTicketDao(customerId).markFolderAsRead(label, asRead, user)) {
			return "succeed";
		}

		return "failed";
	}

	/**
	 * Closes every ticket under a label for the session user; returns null when there is no user.
	 */
	public String closeAllTickets(TicketLabel label) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerId = getCustomerID(user);
		if(DaoManager.getInstance().getTicketDao(customerId).closeAllTickets(label, user)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Empties the tickets under a label; returns null when there is no user.
	 */
	public String emptyFolder(TicketLabel label) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerId = getCustomerID(user);
		if(DaoManager.getInstance().getTicketDao(customerId).emptyFolder(label)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Closes a list of tickets by setting status 3 on their IDs; an empty or null list or a
	 * missing user gives "failed".
	 */
	public String closeTickets(ArrayList<Ticket> tickets) {
		if (tickets == null || tickets.size() == 0) {
			return "failed";
		}

		User user = getUser();
		if (user == null) {
			return "failed";
		}

		long[] ids = new long[tickets.size()];
		for (int i = 0, n = tickets.size(); i < n; i++) {
			ids[i] = tickets.get(i).getID();
		}
		return updateTicketStatus(ids, (short) 3);
	}

	/**
	 * A negative new status on the comment means no change; otherwise only the comment's ticket
	 * gets the status.
	 */
	private void updateTicketStatus(TicketComment comment, long customerId) {
		if (comment.getNewStatus() >= 0) {
			updateTicketStatus(new long[] { comment.getTicketID() },
					comment.getNewStatus());
		}
	}

	/**
	 * Applies one status to several tickets by wrapping it in a SET_STATUS action marked as coming
	 * from the UI and handing it to the DAO's bulk edit.
	 */
	private String updateTicketStatus(final long[] ids, short newStatus) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);
		TicketsEditCondition condition = new TicketsEditCondition();
		TicketRuleAction action = new TicketRuleAction();
		action.setAction(TicketRuleAction.Action.SET_STATUS);
		TicketStatus status = new TicketStatus();
		status.setID(newStatus);
		action.setValue(status);
		condition.addAction(action);
		condition.setFromUI(true);
		if (DaoManager.getInstance().getTicketDao(customerID).editTickets(ids,
				condition, user)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Resolves a list of tickets by setting status 2 with the name "solved" through the same bulk
	 * edit as updateTicketStatus.
	 */
	public String resolveTickets(ArrayList<Ticket> tickets) {
		if (tickets == null || tickets.size() == 0) {
			return "failed";
		}

		User user = getUser();
		if (user == null) {
			return "failed";
		}

		long customerID = getCustomerID(user);

		long[] ids = new long[tickets.size()];
		for (int i = 0, n = tickets.size(); i < n; i++) {
			ids[i] = tickets.get(i).getID();
		}

		TicketsEditCondition condition = new TicketsEditCondition();
		TicketRuleAction action = new TicketRuleAction();
		action.setAction(TicketRuleAction.Action.SET_STATUS);
		TicketStatus status = new TicketStatus();
		status.setID((short) 2);
		status.setName("solved");
		action.setValue(status);
		condition.addAction(action);
		condition.setFromUI(true);

		if (DaoManager.getInstance().getTicketDao(customerID).editTickets(ids,
				condition, user)) {
			return "succeed";
		}
		return "failed";
	}

	/**
	 * Changes a ticket's creator through the ticket writer and returns the same ticket object that
	 * was passed in.
	 */
	public Ticket changeCreator(Ticket ticket, User newCreator) {
		User user = getUser();
		DaoManager.getInstance().getTicketDao(getCustomerID(user))
				.getTicketWriter().changeCreator(ticket, newCreator, user);
		return ticket;
	}

	/**
	 * Runs the search condition against the customer's Lucene index and fills the list with ticket
	 * summaries for the requested page. Returns the hit count less any hits whose ticket no longer
	 * loads, or -1 after an error; the searcher is closed in every case.
	 */
	private int luceneSearch(SimplePagingConfig simplePagingConfig,
			List<Ticket> tickets, TicketSearchCondition condition, User user) {
		int offset = simplePagingConfig.getOffset();
		int limit = simplePagingConfig.getLimit();
		String sortField = simplePagingConfig.getParameter("sortField");
		String sortDir = simplePagingConfig.getParameter("sortDir");
		Sort sort = null;
		if (sortField != null) {
			// The client's "createDate" column is named "create_date" in the index, and every sort
			// field is compared as a long; "desc" in any letter case gives descending order.
			if ("createDate".equals(sortField)) {
				sortField = "create_date";
			}
			boolean reverse = "desc".equalsIgnoreCase(sortDir);
			sort = new Sort(new SortField(sortField, SortField.LONG, reverse));
		}

		IndexSearcher searcher = null;
		try {
			searcher = Indexer.getTicketIndexer(user.getCustomerID())
					.createSearcher();

			TopDocs docs = Indexer.TicketIndexer.search(searcher, condition, user, sort);
			TicketDao dao = DaoManager.getInstance().getTicketDao(
					user.getCustomerID());
			int total = docs.totalHits;
			// The page end is capped at the number of hits. For example offset 20, limit 10 and 25
			// hits read hits 20 to 24; an offset past the hits reads none.
			int n = Math.min(offset + limit, total);
			for (int j = offset; j < n; j++) {
				ScoreDoc scoreDoc = docs.scoreDocs[j];
				Document doc = searcher.doc(scoreDoc.doc);
				long tid = Long.parseLong(doc.get("id"));
				Ticket ticket = dao.getTicketSummary(tid);
				if (ticket != null) {
					tickets.add(ticket);
				} else {
					// A hit whose ticket summary is null is left out of the page and also taken
					// off the total, so the count matches tickets that can still be loaded.
					total--;
				}
			}
			return total;
		} catch (IOException e) {
			_logger.error("lucene search io", e);
		} catch (Exception e) {
			_logger.error("lucene search", e);
		} finally {
			if (searcher != null) {
				try {
					searcher.close();
				} catch (IOException e) {
					_logger.error("", e);
				}
			}
		}
		return -1;
	}

}
