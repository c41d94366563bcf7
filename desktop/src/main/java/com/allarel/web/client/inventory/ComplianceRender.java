/*
 * Renders a software row's license status cell from its customer software info: a dash when the
 * license count is negative, otherwise over-licensed, under-licensed or ok from comparing the
 * license count with the count, wrapped in red when the expiry date has passed.
 */
package com.allarel.web.client.inventory;

import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.inventory.model.SoftwareModel;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.DateWrapper;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;

import java.util.Date;

class ComplianceRender<M extends ModelData> implements GridCellRenderer<M> {

	@Override
	
	public Object render(M model, String property, ColumnData config, int rowIndex,
			int colIndex, ListStore<M> store, Grid<M> grid) {
		
		CustomerSoftwareInfo info=((SoftwareModel)model).getCustomerSoftwareInfo();
		Date d=info.getExpiryDate();
		
		boolean isExpired=false;
		
		// Midnight at the start of today, so an expiry on any earlier day counts as expired, while
		// any time today does not.
		DateWrapper wrapper=new DateWrapper();
		wrapper=wrapper.clearTime();
		long time=wrapper.getTime();
		
		if(d!=null && d.getTime()<time) isExpired=true;
		
		long license_cnt=info.getLicenseCount();
		
		if(license_cnt<0){
			return  "-";
		}
		
		// License count minus count; for example 10 and 12 give -2, under-licensed, 12 and 10 give
		// 2, over-licensed, and equal values give 0, ok.
		long compliance=info.getLicenseCount()-info.getCount();
		
		if(compliance>0){
			if(isExpired){
				return  "<font color=\"red\">"+AppGlobal.getConstants().over_licensed()+"</font>";
			}
			
			return AppGlobal.getConstants().over_licensed();
		}else if(compliance<0){
			if(isExpired){
				return  "<font color=\"red\">"+AppGlobal.getConstants().under_licensed()+"</font>";
			}
			
			return AppGlobal.getConstants().under_licensed();
		}else{
			if(isExpired){
				return  "<font color=\"red\">"+AppGlobal.getConstants().ok()+"</font>";
			}
			
			return AppGlobal.getConstants().ok();
		}
	}

}
