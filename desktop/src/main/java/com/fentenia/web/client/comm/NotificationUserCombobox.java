/*
 * Combo box for choosing a notification recipient. It pages users from the user service ten at a
 * time, filtered by a roles parameter, and places requester and assignee placeholder entries at
 * the head of every page. Selection is forced to entries in the list. getUser and setUser convert
 * between User and the ModelUser bean the combo holds.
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

public class NotificationUserCombobox extends BeanModelComboBox<ModelUser> {
	private final static int PAGE_LIMIT = 10;

	public NotificationUserCombobox() {
		setDisplayField("userName");
		setTriggerAction(ComboBox.TriggerAction.ALL);
		setPageSize(PAGE_LIMIT);
		setMinChars(1);
		setForceSelection(true);
		RpcProxy<ListLoadResult<ModelData>> proxy = new RpcProxy<ListLoadResult<ModelData>>() {

			@Override
			protected void load(Object o, AsyncCallback asyncCallback) {
				BasePagingLoadConfig config = (BasePagingLoadConfig) o;
				// The load config's properties carry the query to the server. Roles "1,2" is added
				// on every request, and a new map is created if the config has none.
				Map<String, Object> params = config.getProperties();
				if (params == null) {
					params = new HashMap<String, Object>();
				}
				params.put("roles", "1,2");
				config.setProperties(params);
				ServiceProvider.getInstance().getUserService()
						.getUsers(config,AppGlobal.<BasePagingLoadResult<User>>getAsyncCallback(asyncCallback));
			}
		};

		// Prepends the requester and assignee placeholders to every loaded page
		BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader() {

			public ListLoadResult<ModelData> read(Object config, Object data) {
				BasePagingLoadResult<ModelUser> result = (BasePagingLoadResult<ModelUser>) data;
				List<ModelUser> rst = result.getData();
				List<ModelUser> l = new ArrayList<ModelUser>();
				ModelUser requesterModel = new ModelUser();
				requesterModel.setUser(User.REQUESTER);
				l.add(requesterModel);

				ModelUser assigneeModel = new ModelUser();
				assigneeModel.setUser(User.ASSIGNEE);
				l.add(assigneeModel);
				l.addAll(rst);
				// Offset and total length are copied unchanged from the server result, so the
				// total does not count the two added placeholder entries.
				BasePagingLoadResult pm = new BasePagingLoadResult(l,result.getOffset(),result.getTotalLength());
				return super.read(config, pm);
			}
		});

		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

		setStore(store);
	}

	public User getUser() {
		// Returns null when nothing is selected, since the bean value is then null.
		ModelUser md = getBeanValue();
		return md == null ? null : md.getUser();
	}

	public void setUser(User user) {
		// Each call creates a new ModelUser wrapper, which the combo shows through its userName
		// display field.
		ModelUser md = new ModelUser();
		md.setUser(user);
		setBeanValue(md);
	}
}
