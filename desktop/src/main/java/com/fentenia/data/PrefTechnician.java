/*
 * Technician preferences: a PrefPersonal subtype that adds a PrefPermission bundle, along with
 * nested serializable holders for the startup tab choice and for view, add, edit and delete
 * rights. PrefPermission owns one instance of each rights group. Each group starts with its own
 * defaults, so a new PrefPermission grants every right except updating others' comments. The
 * technician's own _prefPermission starts null until setPrefPermission is called.
 */
package com.fentenia.data;

import java.io.Serializable;

public class PrefTechnician extends PrefPersonal
{
	/**
	 * Null until set, so getPrefPermission on a fresh object returns null rather than a default
	 * bundle.
	 */
	private PrefPermission _prefPermission;

	public void setPrefPermission(PrefPermission prefPermission)
	{
		_prefPermission = prefPermission;
	}

	public PrefPermission getPrefPermission()
	{
		return _prefPermission;
	}

	/**
	 * Startup tab choices for technicians. The constructor presets the inherited _startupTab to
	 * TAB_HOME, so an unconfigured preference opens the home tab.
	 */
	public static class PrefTechStartUpTab extends PrefStartUpTab
	{
		public static final String TAB_HOME = "t_home";
		public static final String TAB_DASHBOARD = "t_dashboard";
		public static final String TAB_USER = "t_user";
		public static final String TAB_TICKET = "t_ticket";
		public static final String TAB_FAQ = "t_faq";
		public static final String TAB_REPORT = "t_report";
		public static final String TAB_PREF = "t_pref";

		public PrefTechStartUpTab()
		{
			_startupTab = TAB_HOME;
		}
	}

	public static class PrefPermission implements Serializable
	{
		private PrefPermissionView permissionView;
		private PrefPermissionAdd permissionAdd;
		private PrefPermissionEdit permissionEdit;
		private PrefPermissionDelete permissionDelete;

		/**
		 * Scope of tickets that may be viewed. Each constant carries a fixed numeric id, exposed
		 * through getId: ALL 0, GROUP 1, ASSIGNED 2.
		 */
		public enum View {
			ALL(0), GROUP(1), ASSIGNED(2);

			private long _id;

			private View(long id)
			{
				_id = id;
			}

			public long getId()
			{
				return _id;
			}
		}

		/**
		 * Builds every rights group at once, so all four getters return non-null objects with
		 * default values until a setter replaces one, possibly with null.
		 */
		public PrefPermission()
		{
			resetPermissions();
		}

		/**
		 * Replaces all four groups with fresh default instances; it is called only from the
		 * constructor.
		 */
		private void resetPermissions()
		{
			permissionView = new PrefPermissionView();
			permissionAdd = new PrefPermissionAdd();
			permissionEdit = new PrefPermissionEdit();
			permissionDelete = new PrefPermissionDelete();
		}

		public void setPermissionView(PrefPermissionView permissionView)
		{
			this.permissionView = permissionView;
		}

		public PrefPermissionView getPermissionView()
		{
			return permissionView;
		}

		public void setPermissionAdd(PrefPermissionAdd permissionAdd)
		{
			this.permissionAdd = permissionAdd;
		}

		public PrefPermissionAdd getPermissionAdd()
		{
			return permissionAdd;
		}

		public void setPermissionEdit(PrefPermissionEdit permissionEdit)
		{
			this.permissionEdit = permissionEdit;
		}

		public PrefPermissionEdit getPermissionEdit()
		{
			return permissionEdit;
		}

		public void setPermissionDelete(PrefPermissionDelete permissionDelete)
		{
			this.permissionDelete = permissionDelete;
		}

		public PrefPermissionDelete getPermissionDelete()
		{
			return permissionDelete;
		}
	}

	/**
	 * Both add rights default to true.
	 */
	public static class PrefPermissionAdd implements Serializable
	{
		private boolean addRequest = true;
		private boolean addProblem = true;

		public void setAddRequest(boolean addRequest)
		{
			this.addRequest = addRequest;
		}

		public boolean canAddRequest()
		{
			return addRequest;
		}

		public void setAddProblem(boolean addProblem)
		{
			this.addProblem = addProblem;
		}

		public boolean canAddProblem()
		{
			return addProblem;
		}
	}

	/**
	 * Edit rights. Every flag defaults to true except updateOthersComment, which starts false, so
	 * editing comments written by others must be granted explicitly.
	 */
	public static class PrefPermissionEdit implements Serializable
	{
		private boolean editTicket = true;
		private boolean resolveTicket = true;
		private boolean closeTicket = true;
		private boolean modifyDueTime = true;
		private boolean updateComment = true;
		private boolean updateOthersComment = false;

		public void setEditTicket(boolean editTicket)
		{
			this.editTicket = editTicket;
		}

		public boolean canEditTicket()
		{
			return editTicket;
		}

		public void setResolveTicket(boolean resolveTicket)
		{
			this.resolveTicket = resolveTicket;
		}

		public boolean canResolveTicket()
		{
			return resolveTicket;
		}

		public void setCloseTicket(boolean closeTicket)
		{
			this.closeTicket = closeTicket;
		}

		public boolean canCloseTicket()
		{
			return closeTicket;
		}

		public void setModifyDueTime(boolean modifyDueTime)
		{
			this.modifyDueTime = modifyDueTime;
		}

		public boolean canModifyDueTime()
		{
			return modifyDueTime;
		}

		public void setUpdateComment(boolean updateComment)
		{
			this.updateComment = updateComment;
		}

		public boolean canUpdateComment()
		{
			return updateComment;
		}

		public void setUpdateOthersComment(boolean updateOthersComment)
		{
			this.updateOthersComment = updateOthersComment;
		}

		public boolean canUpdateOthersComment()
		{
			return updateOthersComment;
		}
	}

	/**
	 * All delete rights default to true, including deleting others' comments, unlike the matching
	 * edit flag.
	 */
	public static class PrefPermissionDelete implements Serializable
	{
		private boolean deleteTicket = true;
		private boolean deleteComment = true;
		private boolean deleteOthersComment = true;

		public void setDeleteTicket(boolean deleteTicket)
		{
			this.deleteTicket = deleteTicket;
		}

		public boolean canDeleteTicket()
		{
			return deleteTicket;
		}

		public void setDeleteComment(boolean deleteComment)
		{
			this.deleteComment = deleteComment;
		}

		public boolean canDeleteComment()
		{
			return deleteComment;
		}

		public void setDeleteOthersComment(boolean deleteOthersComment)
		{
			this.deleteOthersComment = deleteOthersComment;
		}

		public boolean canDeleteOthersComment()
		{
			return deleteOthersComment;
		}
	}

	/**
	 * View rights default to the widest scope, View.ALL, with non-group tickets visible.
	 */
	public static class PrefPermissionView implements Serializable
	{
		/**
		 * Package-private, unlike the other fields, so classes in com.fentenia.data can read and
		 * write it directly.
		 */
		PrefPermission.View view = PrefPermission.View.ALL;
		private boolean viewNonGroupTickets = true;

		public void setView(PrefPermission.View view)
		{
			this.view = view;
		}

		public PrefPermission.View getView()
		{
			return view;
		}

		public void setViewNonGroupTickets(boolean view)
		{
			viewNonGroupTickets = view;
		}

		public boolean canViewNonGroupTickets()
		{
			return viewNonGroupTickets;
		}
	}
}
