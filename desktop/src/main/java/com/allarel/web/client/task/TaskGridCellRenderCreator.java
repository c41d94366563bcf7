/*
 * Builds the HTML shown in status cells. Each renderer takes an integer status code and a status
 * text from its row and hands them to createGridCellStatus. That method picks an icon and a color
 * from the two code tables below.
 */
package com.allarel.web.client.task;

import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;

public class TaskGridCellRenderCreator {
	public static GridCellRenderer<BaseModel> createTaskGridCellStatusRender(){
		return new GridCellRenderer<BaseModel>() {  
            public String render(BaseModel baseModel, String property, ColumnData config, final int rowIndex, final int colIndex,  
                    ListStore<BaseModel> store, Grid<BaseModel> grid) {  
            	// The cast assumes the grid's store holds TaskDetailsInfoModel rows; any other
            	// BaseModel throws ClassCastException.
            	TaskDetailsInfoModel model=(TaskDetailsInfoModel) baseModel;
            	
            	return createGridCellStatus(model.getTask4Agent().getStatus(),model.getStatusDescription());
            }
		};
	}
	
	public static String createGridCellStatus(int curStatus, String statusText){
		if(statusText==null)
			statusText="";
		
		// Two non-breaking spaces follow the icon even when the code has no icon. Status 2 with
		// text "Failed" gives a red span holding failed.gif, the spaces and the word Failed. Code
		// 1 gives a black span with only the spaces and the text.
		String img=getStatusImgUrl(curStatus)+"&nbsp;&nbsp;";
		StringBuilder sb=new StringBuilder();
		sb.append("<span class=\"task-status\" style=\"color:");
		sb.append(getStatusStyle(curStatus))
		.append("\" ");
		sb.append(">");
		
		sb.append(img)
		.append(statusText);
	
		sb.append("</span>");
		return sb.toString();
	}
	
	public static GridCellRenderer<BeanModel> createDeployGridCellStatusRender(){
		return new GridCellRenderer<BeanModel>(){

			@Override
			public String render(BeanModel beanModel, String property,
					ColumnData config, int rowIndex, int colIndex,
					ListStore<BeanModel> store, Grid<BeanModel> grid) {
				// The wrapped bean must be a DeployModel. The code comes from its deployment, and
				// the text comes from its own getStatus.
				DeployModel tm=(DeployModel) beanModel.getBean();
				return createGridCellStatus(tm.getDeployment().getStatus(), tm.getStatus());
			}
			
		};			
	}
	
	// Maps a numeric task status code to its status icon; unknown codes get none.
	public static String getStatusImgUrl(int curStatus){
		String imgUrl="";
		switch(curStatus){
		case 0:
			imgUrl="<img src=\""+"./img/task/ready.gif\"></img>";
			break;
		case 2:
			imgUrl="<img src=\""+"./img/task/failed.gif\"></img>";
			break;
		case 3:
			imgUrl="<img src=\""+"./img/task/executed.gif\"></img>";
			break;
		case 5:
			imgUrl="<img src=\""+"./img/task/progress.gif\"></img>";
			break;
		// Codes 3 and 6 share the executed icon, so only their colors tell them apart.
		case 6:
			imgUrl="<img src=\""+"./img/task/executed.gif\"></img>";
			break;
		}
		return imgUrl;
	}
	
	// Maps a numeric task status code to its text color; unknown codes are black.
	public static String getStatusStyle(int status){
		String style="black";
		switch(status){
		case 0:
			style="blue";
			break;
		case 5:
			style="rgb(19,100,141)";
			break;
		case 6:
			style="rgb(100,225,190)";
			break;
		case 2:
			style="red";
			break;				
		case 3:
			style="green";
			break;
		}
		return style;
	}
}
