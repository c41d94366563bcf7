package com.fentenia.data;

/**
 * Marks the classes that fill the tokens of a canned reply (subject, description, category,
 * requester, assignee and so on) with the values of a ticket.
 */
public interface CannedReplyTokens {
}
