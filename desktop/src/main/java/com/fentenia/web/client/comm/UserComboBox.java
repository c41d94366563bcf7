/*
 * Lets the user choose one user from a paged, type-ahead list loaded from the user service, with
 * an extra first row that stands for all users. Each load request is tagged with a roles filter
 * before it goes to the server, and the reader inserts the placeholder row into every page it
 * returns. getUser and setUser map between that placeholder and null, so callers see null for the
 * all-users choice.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserComboBox extends BeanModelComboBox<ModelUser> {
	private static final int PAGE_LIMIT = 10;
	
	public UserComboBox() {
		setDisplayField("userName");
		setTriggerAction(ComboBox.TriggerAction.ALL);
		// Ten users per request; with the placeholder added, a page shows up to eleven rows.
		setPageSize(PAGE_LIMIT);
		setMinChars(1);
		setForceSelection(true);
		
		RpcProxy<BasePagingLoadResult<ModelUser>> proxy = new RpcProxy<BasePagingLoadResult<ModelUser>>() {
			protected void load(Object loadConfig,
					AsyncCallback<BasePagingLoadResult<ModelUser>> asyncCallback) {
				BasePagingLoadConfig config = (BasePagingLoadConfig)loadConfig;
				
				Map<String, Object> params = config.getProperties();
				if (params == null) {
					params = new HashMap<String, Object>();
				}
				// Set on every load, replacing any earlier "roles" value; the map is created first
				// when the config has no properties yet.
				params.put("roles", "1,2");
				config.setProperties(params);
				ServiceProvider.getInstance().getUserService().getUsers(config, AppGlobal.getAsyncCallback(asyncCallback));
			}
		};

		BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader() {
			@Override
			public ListLoadResult<ModelData> read(Object config, Object data) {
				// The server result is converted before the base reader sees it, so the
				// placeholder becomes a bean row like any other.
				BasePagingLoadResult<ModelData> pm = getLoadResult((BasePagingLoadResult<ModelUser>)data);
				return super.read(config, pm);
			}
		});
		
		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
		setStore(store);
	}
	
	// prepends the "all users" entry to the loaded page
	protected BasePagingLoadResult<ModelData> getLoadResult(BasePagingLoadResult<ModelUser> result) {
		List<ModelUser> rst = result.getData();
		
		ModelUser md = new ModelUser();
		md.setUser(getEmptyUser());
		
		List<ModelUser> l = new ArrayList<ModelUser>();
		l.add(md);
		
		l.addAll(rst);
		
		// Offset and total length pass through unchanged, so paging counts leave out the extra
		// row.
		return new BasePagingLoadResult(l, result.getOffset(), result.getTotalLength());
	}
	
	protected User getEmptyUser() {
		EmptyUser u = new EmptyUser();
		u.setName(AppGlobal.getAppConstants().allUser());
		return u;
	}
	
	/**
	 * Returns null when the placeholder is selected, detected by its type rather than by its name.
	 */
	public User getUser() {
		ModelUser md = getBeanValue();
		
		if (md.getUser() instanceof EmptyUser) {
			return null;
		}
		
		return md.getUser();
	}
	
	public void setUser(User user) {
		ModelUser md = new ModelUser();
		
		// null selects the placeholder, so setUser(getUser()) restores the all-users choice.
		if (user == null) {
			user = getEmptyUser();
		}
		
		md.setUser(user);
		setBeanValue(md);
	}
	
	// marks the placeholder entry that stands for no user selection
	class EmptyUser extends User {
		
	}
}
