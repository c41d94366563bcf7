/*
 * Builds a side panel of check boxes whose checked values become a TicketFilter for a ticket list.
 * The constructor lays out type, status and priority groups, plus an assignment group unless the
 * user is a technician limited to the assigned view. "Apply" calls doFilter(), which builds a
 * filter through getFilter and hands it to the abstract doFilter(TicketFilter) a subclass
 * supplies; "Show all" hands over null instead. Each group reader returns null when nothing in its
 * group is checked, so that criterion stays unset on the filter. When the assignment group is
 * skipped its fields stay null, and every method that reads them checks for that first.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.TicketFilter;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;

import java.util.ArrayList;
import java.util.List;

public abstract class TicketFilterPanel extends ContentPanel {
	/**
	 * Each group holds only SimpleCheckBox children, and each box's simple value is the code sent
	 * in the filter; _assignGroup stays null when the assigned view leaves that group out.
	 */
	private LayoutContainer _typeGroup, _statusGroup, _priorityGroup, _assignGroup;
	/**
	 * Kept as a field so setAssignToSuper and getFilter can reach it directly; it is null exactly
	 * when _assignGroup is.
	 */
	private SimpleCheckBox _chkAssignToSuper;
	
	public TicketFilterPanel()
	{
		setStyleName("ticket-filter-panel");
		setBorders(false);
		setBodyBorder(false);
		setHeadingHtml(AppGlobal.getAppConstants().advancedFilter());
		setIconStyle("icon-filter");
		setScrollMode(Style.Scroll.AUTO);
				
		HorizontalPanel hp = new HorizontalPanel();
		hp.setStyleName("filter-buttons-panel");
		hp.setTableWidth("100%");
		
		// The second argument true makes the anchor treat its text as HTML, so the span wrapper
		// renders as markup rather than literal text.
		Anchor btnAll = new Anchor("<span class=\"c\">"+AppGlobal.getAppConstants().showAll()+"</span>", true);
		btnAll.setStyleName("lnk-show-all lnk-filter-button");
		btnAll.addClickHandler(new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) {
				// Hands the subclass null rather than a built filter, so it gets no criteria at
				// all, unlike btnApply, which always passes a TicketFilter.
				doFilter(null);
			}
		});
		TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
		// Two 50% cells push Show all to the left edge and Apply filter to the right edge of the
		// bar.
		td.setWidth("50%"); 
		hp.add(btnAll, td);
		
		Anchor btnApply = new Anchor("<span class=\"c\">"+AppGlobal.getAppConstants().applyFilter()+"</span>", true);
		btnApply.setStyleName("lnk-apply-filter lnk-filter-button");
		btnApply.addClickHandler(new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) {
				doFilter();
			}
		});
		td = new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE);
		td.setWidth("50%");
		hp.add(btnApply, td);
		
		setTopComponent(hp);
		
		_typeGroup = new LayoutContainer();
		// The short cast matters: getTypes casts each checked value back to Short, so an int value
		// here would fail with ClassCastException when the filter is built.
		SimpleCheckBox chkRequest = new SimpleCheckBox((short) 0);
		chkRequest.setBoxLabel(AppGlobal.getAppConstants().typeRequest());
		_typeGroup.add((Widget) chkRequest);
		SimpleCheckBox chkProblem = new SimpleCheckBox((short) 1);
		chkProblem.setBoxLabel(AppGlobal.getAppConstants().typeProblem());
		_typeGroup.add((Widget) chkProblem);
		
		ContentPanel typePanel = new ContentPanel();
		typePanel.setHeadingHtml(AppGlobal.getAppConstants().filterByType());
		typePanel.setStyleName("filter-by-panel");
		typePanel.setFrame(true);
		typePanel.add((Widget) _typeGroup);
		this.add(typePanel);
		
		_statusGroup = new LayoutContainer();
		SimpleCheckBox chkOpen = new SimpleCheckBox((short) 0);
		chkOpen.setBoxLabel(AppGlobal.getAppConstants().statusOpen());
		_statusGroup.add((Widget) chkOpen);
		// Status boxes are not shown in value order (Open 0, Closed 3, Solved 2, On hold 1), and
		// getStatuses reports them in display order, so checking Closed and On hold gives {3, 1}.
		SimpleCheckBox chkClosed = new SimpleCheckBox((short) 3);
		chkClosed.setBoxLabel(AppGlobal.getAppConstants().statusClosed());
		_statusGroup.add((Widget) chkClosed);
		SimpleCheckBox chkSolved = new SimpleCheckBox((short) 2);
		chkSolved.setBoxLabel(AppGlobal.getAppConstants().statusSolved());
		_statusGroup.add((Widget) chkSolved);
		SimpleCheckBox chkOnHold = new SimpleCheckBox((short) 1);
		chkOnHold.setBoxLabel(AppGlobal.getAppConstants().statusOnhold());
		_statusGroup.add((Widget) chkOnHold);
		
		ContentPanel statusPanel = new ContentPanel();
		statusPanel.setHeadingHtml(AppGlobal.getAppConstants().filterByStatus());
		statusPanel.setStyleName("filter-by-panel");
		statusPanel.setFrame(true);
		statusPanel.add((Widget) _statusGroup);
		this.add(statusPanel);

		_priorityGroup = new LayoutContainer();
		SimpleCheckBox chkLow = new SimpleCheckBox((short) 0);
		// Each label comes from getPriorityLabel with the same code the box carries, so label and
		// value stay in step.
		chkLow.setBoxLabel(AppGlobal.getPriorityLabel((short) 0));
		_priorityGroup.add((Widget) chkLow);
		SimpleCheckBox chkMedium = new SimpleCheckBox((short) 1);
		chkMedium.setBoxLabel(AppGlobal.getPriorityLabel((short) 1));
		_priorityGroup.add((Widget) chkMedium);
		SimpleCheckBox chkHigh = new SimpleCheckBox((short) 2);
		chkHigh.setBoxLabel(AppGlobal.getPriorityLabel((short) 2));
		_priorityGroup.add((Widget) chkHigh);
		SimpleCheckBox chkUrgent = new SimpleCheckBox((short) 3);
		chkUrgent.setBoxLabel(AppGlobal.getPriorityLabel((short) 3));
		_priorityGroup.add((Widget) chkUrgent);
		
		ContentPanel priorityPanel = new ContentPanel();
		priorityPanel.setHeadingHtml(AppGlobal.getAppConstants().filterByPriority());
		priorityPanel.setStyleName("filter-by-panel");
		priorityPanel.setFrame(true);
		priorityPanel.add((Widget) _priorityGroup);
		this.add(priorityPanel);

		// not add assign filter group for assigned view
		if ( ! AppGlobal.isTechnician() || AppGlobal.getTechPermission() == null
				|| AppGlobal.getTechPermission().getPermissionView() == null ||
				AppGlobal.getTechPermission().getPermissionView().getView() != PrefTechnician.PrefPermission.View.ASSIGNED)
		{
			// Reached for non-technicians, and for technicians whose permission, or its view, is
			// missing or is not ASSIGNED.
			_assignGroup = new LayoutContainer();
			// Carries the current User object itself, which getAssigns copies into the filter
			// unchanged.
			SimpleCheckBox chkAssignToMe = new SimpleCheckBox(AppGlobal.getCurrentUser());
			chkAssignToMe.setBoxLabel(AppGlobal.getAppConstants().txtAssignedToMe());
			_assignGroup.add((Widget) chkAssignToMe);
			// The null value marks "not assigned"; getAssigns keeps null entries, so checking this
			// box puts a null element into the assigns array.
			SimpleCheckBox chkNotAssigned = new SimpleCheckBox(null);
			chkNotAssigned.setBoxLabel(AppGlobal.getAppConstants().txtNotAssigned());
			_assignGroup.add((Widget) chkNotAssigned);
			// Its value is an Integer, not a User, so getAssigns skips it and getFilter reports it
			// through setSuper instead.
			_chkAssignToSuper = new SimpleCheckBox(1);
			_chkAssignToSuper.setBoxLabel("Assigned to Super");
			_assignGroup.add((Widget) _chkAssignToSuper);
		
			ContentPanel assignPanel = new ContentPanel();
			assignPanel.setFrame(true);
			assignPanel.setHeadingHtml(AppGlobal.getAppConstants().filterByAssignTo());
			assignPanel.setStyleName("filter-by-panel");
			assignPanel.add((Widget) _assignGroup);
			this.add(assignPanel);
		}
	}
	
	/**
	 * Does nothing when the assignment group was not built.
	 */
	public void setAssignToSuper(boolean assignToSuper)
	{
		if ( _chkAssignToSuper != null )
			_chkAssignToSuper.setValue(assignToSuper);
	}
	
	/**
	 * Reads the check boxes at call time and passes the result to the subclass's doFilter.
	 */
	public void doFilter()
	{
		doFilter(getFilter());
	}
	
	public abstract void doFilter(TicketFilter filter);

	/**
	 * Types, statuses, priorities and assigns are each set only when at least one box in that
	 * group is checked; the super flag is always set, false when its box is absent.
	 */
	public TicketFilter getFilter()
	{
		TicketFilter filter = new TicketFilter();
		
		short[] types = getTypes();
		if ( types != null )
			filter.setTypes(types);

		short[] statuses = getStatuses();
		if ( statuses != null )
			filter.setStatues(statuses);
		
		short[] priorities = getPriorities();
		if ( priorities != null )
			filter.setPriorities(priorities);
		
		User[] assigns = getAssigns();
		if ( assigns != null )
			filter.setAssigns(assigns);
		
		// the assign group is absent for the assigned view
		filter.setSuper(_chkAssignToSuper != null && _chkAssignToSuper.getValue());
		
		return filter;
	}
	
	/**
	 * Walks the group's children in display order collecting checked values and returns null
	 * instead of an empty array, so the caller can skip it; with both boxes checked the result is
	 * {0, 1}.
	 */
	private short[] getTypes()
	{
		List<Component> fields = _typeGroup.getItems();
		List<Short> types = new ArrayList<Short>();
		for (Component field : fields) 
		{
			if (field instanceof SimpleCheckBox) 
			{
				if ( ((SimpleCheckBox)field).getValue() )
				{
					Short type = (Short) ((SimpleCheckBox)field).getSimpleValue();
					types.add(type);
				}
			}
		}
		if ( types.size() > 0 )
		{
			short[] typeArr = new short[types.size()];
			for (int i=0, n=types.size(); i<n; i++)
				typeArr[i] = types.get(i);
			return typeArr;
		}
		return null;
	}
	
	/**
	 * Same walk as getTypes over the status group; the cast to Short and unboxing to short rely on
	 * every status box carrying a short value.
	 */
	private short[] getStatuses()
	{
		List<Component> fields = _statusGroup.getItems();
		List<Short> statuses = new ArrayList<Short>();
		for (Component field : fields) 
		{
			if (field instanceof SimpleCheckBox) 
			{
				if ( ((SimpleCheckBox)field).getValue() )
				{
					short type = (Short) ((SimpleCheckBox)field).getSimpleValue();
					statuses.add(type);
				}
			}
		}
		if ( statuses.size() > 0 )
		{
			short[] statusArr = new short[statuses.size()];
			for (int i=0, n=statuses.size(); i<n; i++)
				statusArr[i] = statuses.get(i);
			return statusArr;
		}
		return null;
	}

	/**
	 * Same walk over the priority group; checking Medium and Urgent gives {1, 3}.
	 */
	private short[] getPriorities()
	{
		List<Component> fields = _priorityGroup.getItems();
		List<Short> priorities = new ArrayList<Short>();
		for (Component field : fields) 
		{
			if (field instanceof SimpleCheckBox) 
			{
				if ( ((SimpleCheckBox)field).getValue() )
				{
					short type = (Short) ((SimpleCheckBox)field).getSimpleValue();
					priorities.add(type);
				}
			}
		}
		if ( priorities.size() > 0 )
		{
			short[] priorityArr = new short[priorities.size()];
			for (int i=0, n=priorities.size(); i<n; i++)
				priorityArr[i] = priorities.get(i);
			return priorityArr;
		}
		return null;
	}
	
	/**
	 * Returns null at once when the assignment group was not built, so getFilter leaves assigns
	 * unset.
	 */
	private User[] getAssigns()
	{
		if ( _assignGroup == null )
			return null;
		
		List<Component> fields = _assignGroup.getItems();
		List<User> assigns = new ArrayList<User>();
		for (Component field : fields) 
		{
			if (field instanceof SimpleCheckBox) 
			{
				if ( ((SimpleCheckBox)field).getValue() )
				{
					Object o= ((SimpleCheckBox)field).getSimpleValue();
					// Non-null values that are not User, such as the Integer on the super box, are
					// skipped; null passes this test and is kept as the not-assigned marker.
					if ( o!=null && !(o instanceof User))
						continue;
					assigns.add((User)o);
				}
			}
		}
		if ( assigns.size() > 0 )
		{
			User[] techArr = new User[assigns.size()];
			for (int i=0, n=assigns.size(); i<n; i++)
				techArr[i] = assigns.get(i);
			return techArr;
		}
		return null;
	}
	
}
