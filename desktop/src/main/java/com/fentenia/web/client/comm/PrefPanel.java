/*
 * Base for preference panels, holding label and field widths shared by subclass forms.
 * setActionButtons right-aligns the panel's buttons and adds whatever getActionButtons returns, by
 * default one Apply button that calls the subclass's applySettings. Implementations of
 * applySettings can call applyPersonalSettings or applyGlobalSettings, which save the preference
 * objects held by AppGlobal through the preference service and then run the applyCallback hook.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefPersonal;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

public abstract class PrefPanel extends ContentPanel {
	protected static final int labelWidth = 120;
	protected static final int fieldWidth = 250;

	/**
	 * No constructor here calls this, so it must be called for the buttons to appear; a null or
	 * empty array from getActionButtons adds none.
	 */
	public void setActionButtons() {
        setButtonAlign(Style.HorizontalAlignment.RIGHT);  
        Button[] buttons = getActionButtons();
        if (buttons != null && buttons.length > 0) {
	        for (Button button : buttons) {
	            addButton(button);
	        }
        }
	}

	protected Button[] getActionButtons() {
		Button btnApply = new Button(AppGlobal.getAppConstants().apply(), new SelectionListener<ButtonEvent>(){  
			@Override
			public void componentSelected(ButtonEvent event) {
				applySettings();
			}  
	    });  
		
		return new Button[]{btnApply};	
	}
	
	public abstract void applySettings();
	
	protected void applyCallback() {
		// do nothing
	}
	
	protected void applyPersonalSettings(int prefType) {
		ServiceProvider.getInstance().getPrefService().savePrefPersonal(AppGlobal.getPrefPersonal(), prefType, new LogoutCallback<PrefPersonal>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(PrefPersonal prefPersonal) {
				// A null reply counts as a failed save and shows an alert; only a non-null reply
				// runs applyCallback.
				if (prefPersonal == null) {
					AppGlobal.alert(AppGlobal.getAppConstants().applyPreferencesFailed());
				} else {
					applyCallback();
				}
			}
		});
	}
	
	/**
	 * Same flow as applyPersonalSettings, but saves the customer-wide preferences.
	 */
	protected void applyGlobalSettings(int prefType) {
		ServiceProvider.getInstance().getPrefService().savePrefCustomer(AppGlobal.getPrefCustomer(), prefType, new LogoutCallback<PrefGlobal>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(PrefGlobal prefGlobal) {
				if (prefGlobal == null) {
					AppGlobal.alert(AppGlobal.getAppConstants().applyPreferencesFailed());
				} else {
					applyCallback();
				}
			}
		});
	}
}
