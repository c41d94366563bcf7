/*
 * Serves label operations for the signed-in user, scoped to that user's customer through the label
 * DAO obtained from DaoManager. Each instance method first resolves the session user and returns
 * null or "failed" when there is none, then derives the customer ID and delegates. Write
 * operations report their outcome as "succeed" or "failed", while the reads return label lists.
 */
package com.fentenia.web.server;

import com.fentenia.data.TicketLabel;
import com.fentenia.data.TicketUserLabel;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.web.client.LabelService;
import com.fentenia.web.client.data.ModelTicketLabel;

import java.util.ArrayList;
import java.util.HashMap;

public class LabelServiceImpl extends RemoteServiceBase implements LabelService {

	public ArrayList<TicketLabel> getLabels() {
		User user = getUser();
		if (user == null) {
			return null;
		}

		long customerID = getCustomerID(user);

		return getLabels(customerID, user);
	}

	/**
	 * Needs no session, and deleteLabel uses its result as the set of labels this user may delete.
	 */
	public static ArrayList<TicketLabel> getLabels(long customerID, User user) {
		return DaoManager.getInstance().getLabelDao(customerID)
				.getLabels(user);
	}

	public String deleteLabel(TicketLabel label) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);
		// only the customer's global labels and the user's own may be deleted
		if (getLabels(customerID, user).contains(label)
				&& DaoManager.getInstance().getLabelDao(customerID)
				.deleteLabel(label)) {
			return "succeed";
		}

		return "failed";
	}

	public TicketLabel addLabel(TicketLabel label) {
		User user = getUser();
		if (user == null) {
			return null;
		}

		// Personal labels are bound to the session user, so any user the client put on the label
		// is replaced before storing.
		if (label instanceof TicketUserLabel) {
			((TicketUserLabel) label).setUser(user);
		}

		long customerID = getCustomerID(user);
		TicketLabel result = DaoManager.getInstance().getLabelDao(customerID)
				.addLabel(label);
		return result;
	}

	@Override
	public String applyLabels(ArrayList<Long> labels, ArrayList<Long> tickets) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}

		long customerID = getCustomerID(user);
		if (DaoManager.getInstance().getLabelDao(customerID)
				.applyLabels(labels, tickets, user)) {
			return "succeed";
		}

		return "failed";
	}

	@Override
	public String sortLabels(HashMap<Long, Short> key2index) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		long customerID = getCustomerID(user);
		if (DaoManager.getInstance().getLabelDao(customerID)
				.sortLabels(key2index)) {
			return "succeed";
		}

		return "failed";
	}

	@Override
	public ArrayList<ModelTicketLabel> getLabels(String userName) {
		User user = getUser();
		if (user == null) {
			return null;
		}

		long customerID = getCustomerID(user);
		ArrayList<TicketLabel> labels = new ArrayList<TicketLabel>();
		// A null userName selects the customer's shared labels, while an unknown user name yields
		// an empty list rather than null.
		if (userName != null) {
			User targetUser = DaoManager.getInstance().getUserDao(customerID)
					.getUser(userName);
			if (targetUser != null) {
				labels.addAll(DaoManager.getInstance().getLabelDao(customerID)
						.getUserLabels(targetUser));
			}
		} else {
			labels.addAll(DaoManager.getInstance().getLabelDao(customerID)
					.getCustomerLabels());
		}

		// Each label is wrapped in a ModelTicketLabel in the same order the DAO returned it.
		ArrayList<ModelTicketLabel> mdLabels = new ArrayList<ModelTicketLabel>();
		for (TicketLabel label : labels) {
			ModelTicketLabel model = new ModelTicketLabel();
			model.setTicketLabel(label);
			mdLabels.add(model);
		}
		return mdLabels;
	}
}
