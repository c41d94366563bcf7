/*
 * Converts a service into a grid row of display name, localized action, localized start mode and
 * description. Two models are equal when their services share a name, whatever their other fields
 * hold.
 */
package com.allarel.web.client.inventory.model;

import com.common.client.ui.CommonConstants;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.common.Service;
import com.extjs.gxt.ui.client.data.BaseModel;

public class ServiceModel extends BaseModel {
	public static final String DISPLAY_FIELD = "displayName";
	public static final String ACTION = "action";
	public static final String START_MODE = "startMode";
	public static final String DESCRIPTION = "description";
	
	private Service _service;
	
	public ServiceModel(Service service) {
		_service = service;
		set(DISPLAY_FIELD,_service.getDisplayName());
		set(ACTION, getAction(_service.getAction()));
		set(START_MODE, getStartMode(_service.getStartMode()));
		set(DESCRIPTION,getDescription(_service));
	}
	
	private String getDescription(Service service) {
	  // A null description is stored as an empty string, so this column never holds null.
	  if(service.getDescription() == null) return "" ;
		return service.getDescription();
  }

	private String getAction(int actionCode){
		// Code 0 maps to start text, 1 to the shared stop text from the common constants, and
		// anything else to unknown.
		switch(actionCode){
		case 0: 
			return AppGlobal.getConstants().start();
		case 1: 
			return CommonConstants.INSTANCE.stop();
		default:
			return AppGlobal.getConstants().unknown();
		}
	}
	@Override
	public boolean equals(Object obj){
	  if(!(obj instanceof ServiceModel)){
	    return false;
	  }
	  ServiceModel compareModel = (ServiceModel)obj;
	  return _service.getName().equals(compareModel.getService().getName());
	}
	private String getStartMode(int modeCode){
		// Codes 0, 1 and 2 map to auto, manual and disabled, and any other code shows unknown.
		switch(modeCode){
		case 0:
			return AppGlobal.getConstants().auto();
		case 1:
			return AppGlobal.getConstants().manual();
		case 2:
			return AppGlobal.getConstants().disabled();
		default:
			return AppGlobal.getConstants().unknown();
		}
	}
	
	public Service getService() {
		return _service;
	}
}
