/*
 * Tree node model for the folder tree: the name is held as a property and shown through toString,
 * while the path and the children flag come from the wrapped FileBean. The root flag is set by the
 * caller. Instances made with the empty constructor have no bean, so they cannot answer getPath or
 * hasChidren.
 */
package com.allarel.web.client;

import com.allarel.files.FileBean;
import com.extjs.gxt.ui.client.data.BaseModelData;

public class FileTreeModel extends BaseModelData {
	private FileBean _bean;
	private boolean root;
	public FileTreeModel() {}
	
	public FileTreeModel(FileBean bean) {
		_bean = bean;
		set("name", bean.getName());
	}

	public String getName() {
		return get("name");
	}
	
	public String toString() {
		return get("name");
	}

	public String getPath() {
		return _bean.getPath();
	}

	public boolean hasChidren() {
		return _bean.hasChildren();
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}
	
}
