/*
 * Turns a CustomAttribute into GXT bean model properties. It maps the numeric type code to a
 * localized label and renders the default value as text according to that same code.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.CustomAttribute;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;
import java.util.Date;

public class ModelCustomAttribute implements Serializable, BeanModelTag {
	private CustomAttribute	_customAttribute;

	public ModelCustomAttribute() {

	}

	public void setCustomAttribute(CustomAttribute customAttribute) {
		this._customAttribute = customAttribute;

	}

	public CustomAttribute getCustomAttribute() {
		return this._customAttribute;
	}

	public String getName() {
		return this._customAttribute.getName();
	}

	/**
	 * Codes 0 to 5 map to their localized type labels. Any other code gives the "unknown" label.
	 */
	public String getType() {
		switch (this._customAttribute.getType()) {
		case 0:
			return AppGlobal.getAppConstants().txtText();
		case 5:
			return AppGlobal.getAppConstants().txtMultiLineText();
		case 1:
			return AppGlobal.getAppConstants().txtNumber();
		case 2:
			return AppGlobal.getAppConstants().txtCurrency();
		case 3:
			return AppGlobal.getAppConstants().txtDate();
		case 4:
			return AppGlobal.getAppConstants().txtEnumeration();
		default:
			return AppGlobal.getAppConstants().unknown();
		}
	}

	/**
	 * For non-date types the default goes through String.valueOf. Type 3 casts the default to Date
	 * and formats it with seconds. A null default or an unlisted type yields an empty string.
	 */
	public  String getDefaultValue() {
		switch ((_customAttribute.getType())) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 5:
			return _customAttribute.getDefaultValue()==null?"":String.valueOf(_customAttribute.getDefaultValue());
		case 3:
			Date d = (Date) _customAttribute.getDefaultValue();
			if(d==null)return "";
			return AppGlobal.formatDate(d, DateFormat.YMD_HMS);
		default:
			return "";
		}
	}

	public boolean getVisibleToUser() {
		return this._customAttribute.isVisibleToUser();
	}
	public boolean getRequired() {
		return this._customAttribute.isRequired();
	}
}
