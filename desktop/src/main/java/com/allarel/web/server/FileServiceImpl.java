package com.allarel.web.server;

import com.allarel.files.FileBean;
import com.allarel.server.DaoManager;
import com.allarel.server.SyncCall;
import com.allarel.server.Synchronized2AgentCallBase;
import com.allarel.server.servlets.cometd.DesktopService;
import com.allarel.web.client.FileListLoadConfig;
import com.allarel.web.client.FileService;
import com.allarel.web.client.FileTreeModel;
import com.allarel.web.client.UploadProgress;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.Response;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class FileServiceImpl extends RemoteServiceBase implements FileService {

		private boolean isOwnAgent(long agentID) {
			try {
				AgentInfo agent = DaoManager.getInstance().getAgentDao(getCustomerID()).getAgent(agentID);
				return agent != null && agent.getCustomerID() == getCustomerID();
			} catch (SQLException e) {
				return false;
			}
		}

		public List<FileBean> getRoots(final AgentInfo agent) {
			if (!isOwnAgent(agent.getAgentID())) {
				return null;
			}
			final String id = Synchronized2AgentCallBase.INSTANCE.generateID();
			SyncCall call = new SyncCall() {

				@Override
				public void preWait() {
					Map msg = new HashMap<String, String>();
					msg.put("action", "getRoots");
					Set<String> targets = new HashSet<String>();
					targets.add(agent.getAgentID() + "");
					msg.put("callID", id);
					DesktopService.sendMessage(msg, targets, null);
				}

				@Override
				protected void postWait(Object value) {

				}
			};
			Synchronized2AgentCallBase.INSTANCE.waitForReturn(id, call, 30 * 1000);
			Object result = call.getResult();
			if (result instanceof List) {
				return (List) result;
			}
			return null;
		}

		@Override
		public Response listFiles(final FileListLoadConfig config) {
			if (!isOwnAgent(config.getAgentInfo().getAgentID())) {
				return null;
			}
			final String id = Synchronized2AgentCallBase.INSTANCE.generateID();
			SyncCall call = new SyncCall() {
				@Override
				public void preWait() {
					AgentInfo agent = config.getAgentInfo();
					String path = config.getPath();
					Map msg = new HashMap<String, String>();
					msg.put("action", "listFiles");
					msg.put("path", path);
					Set<String> targets = new HashSet<String>();
					targets.add(agent.getAgentID() + "");
					msg.put("callID", id);
					DesktopService.sendMessage(msg, targets, null);
				}

				@Override
				protected void postWait(Object value) {

				}
			};
			Synchronized2AgentCallBase.INSTANCE.waitForReturn(id, call, 30 * 1000);
			Object result = call.getResult();
			if (result instanceof Response) {
				return (Response) result;
			}
			return null;

		}

		@Override
		public Response rename(final AgentInfo agent, final String src, final String dest) {
			if (!isOwnAgent(agent.getAgentID())) {
				return null;
			}
			final String id = Synchronized2AgentCallBase.INSTANCE.generateID();
			SyncCall call = new SyncCall() {

				@Override
				public void preWait() {
					Map msg = new HashMap<String, String>();
					msg.put("action", "rename");
					msg.put("src", src);
					msg.put("dest", dest);
					Set<String> targets = new HashSet<String>();
					targets.add(agent.getAgentID() + "");
					msg.put("callID", id);
					DesktopService.sendMessage(msg, targets, null);

				}

				@Override
				protected void postWait(Object value) {
				}
			};
			Synchronized2AgentCallBase.INSTANCE.waitForReturn(id, call, 30 * 1000);
			return (Response) call.getResult();
		}

		@Override
		public Response move2Dir(final AgentInfo agent, final String src, final String dir) {
			if (!isOwnAgent(agent.getAgentID())) {
				return null;
			}
			final String id = Synchronized2AgentCallBase.INSTANCE.generateID();
			SyncCall call = new SyncCall() {

				@Override
				public void preWait() {
					Map msg = new HashMap<String, String>();
					msg.put("action", "move");
					msg.put("src", src);
					msg.put("dir", dir);
					Set<String> targets = new HashSet<String>();
					targets.add(agent.getAgentID() + "");
					msg.put("callID", id);
					DesktopService.sendMessage(msg, targets, null);
				}

				@Override
				protected void postWait(Object value) {
				}
			};
			Synchronized2AgentCallBase.INSTANCE.waitForReturn(id, call, 30 * 1000);
			return (Response) call.getResult();
		}

		@Override
		public Response deleteFile(final AgentInfo agent, final String path) {
			if (!isOwnAgent(agent.getAgentID())) {
				return null;
			}
			final String id = Synchronized2AgentCallBase.INSTANCE.generateID();
			SyncCall call = new SyncCall() {

				@Override
				public void preWait() {
					Map msg = new HashMap<String, String>();
					msg.put("action", "deleteFile");
					msg.put("path", path);
					Set<String> targets = new HashSet<String>();
					targets.add(agent.getAgentID() + "");
					msg.put("callID", id);
					DesktopService.sendMessage(msg, targets, null);
				}

				@Override
				protected void postWait(Object value) {

				}
			};
			Synchronized2AgentCallBase.INSTANCE.waitForReturn(id, call, 30 * 1000);
			return (Response) call.getResult();
		}

		@Override
		public Response mkdir(final AgentInfo agent, final String path) {
			if (!isOwnAgent(agent.getAgentID())) {
				return null;
			}
			final String id = Synchronized2AgentCallBase.INSTANCE.generateID();
			SyncCall call = new SyncCall() {

				@Override
				public void preWait() {
					Map msg = new HashMap<String, String>();
					msg.put("action", "mkdir");
					msg.put("path", path);
					Set<String> targets = new HashSet<String>();
					targets.add(agent.getAgentID() + "");
					msg.put("callID", id);
					DesktopService.sendMessage(msg, targets, null);
				}

				@Override
				protected void postWait(Object value) {

				}
			};
			Synchronized2AgentCallBase.INSTANCE.waitForReturn(id, call, 30 * 1000);
			return (Response) call.getResult();
		}

		@Override
		public List<FileTreeModel> getFolders(final AgentInfo agent, final String dir, final boolean isRoot) {
			if (!isOwnAgent(agent.getAgentID())) {
				return null;
			}
			final String id = Synchronized2AgentCallBase.INSTANCE.generateID();
			SyncCall call = new SyncCall() {

				@Override
				public void preWait() {
					Map msg = new HashMap<String, String>();
					msg.put("action", "getFolders");
					msg.put("path", dir);
					msg.put("root", String.valueOf(isRoot));
					Set<String> targets = new HashSet<String>();
					targets.add(agent.getAgentID() + "");
					msg.put("callID", id);
					DesktopService.sendMessage(msg, targets, null);
				}

				@Override
				protected void postWait(Object value) {

				}
			};
			Synchronized2AgentCallBase.INSTANCE.waitForReturn(id, call, 30 * 1000);
			Object result = call.getResult();
			if (result instanceof List) {
				List<FileBean> beans = (List<FileBean>) result;
				List<FileTreeModel> models = new ArrayList<FileTreeModel>();
				for (FileBean bean : beans) {
					models.add(new FileTreeModel(bean));
				}
				return models;
			}
			return null;
		}

		@Override
		public List<String> fileExists(final long agentID, final String dir, final List<String> files) {
			if (!isOwnAgent(agentID)) {
				return null;
			}
			final String id = Synchronized2AgentCallBase.INSTANCE.generateID();
			SyncCall call = new SyncCall() {

				@Override
				public void preWait() {
					Map msg = new HashMap<String, String>();
					msg.put("action", "checkFiles");
					msg.put("dir", dir);
					msg.put("files", StringUtils.join(files, ','));
					Set<String> targets = new HashSet<String>();
					targets.add(agentID + "");
					msg.put("callID", id);
					DesktopService.sendMessage(msg, targets, null);
				}

				@Override
				protected void postWait(Object value) {

				}
			};
			Synchronized2AgentCallBase.INSTANCE.waitForReturn(id, call, 30 * 1000);
			Object result = call.getResult();
			if (result instanceof String[]) {
				String[] fs = (String[]) result;
				return Arrays.asList(fs);
			}
			return null;
		}

		@Override
		public UploadProgress getUploadProgress() {
			return (UploadProgress) (getThreadLocalRequest().getSession(false).getAttribute("pregress"));
		}
	}
