/*
 * Exposes an FAQ's question and answer as GXT bean model properties. setFAQ must be called before
 * either getter reads the wrapped object.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.FAQ;

import java.io.Serializable;

public class ModelFAQ implements Serializable, BeanModelTag {
	private FAQ	_faq;

	public ModelFAQ() {

	}

	public void setFAQ(FAQ faq) {
		this._faq = faq;
	}

	public FAQ getFAQ() {
		return this._faq;
	}

	public String getQuestion() {
		return this._faq.getQuestion();
	}

	public String getAnswer() {
		return this._faq.getAnswer();
	}
}
