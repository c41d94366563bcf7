/*
 * Wraps a chart so that registered listeners run around its export: every BEFORE_EXPORT listener
 * in registration order, then the chart writes to the stream, then every AFTER_EXPORT listener. If
 * the chart's export throws, the after-listeners are skipped.
 */
package com.allarel.server.chart;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChartExportProxy implements IChartExporter {
	
	public static class ListenerType {
		public final static short BEFORE_EXPORT = 1;
		public final static short AFTER_EXPORT  = 2;
	}
	
	private InventoryChart _chart;
	/**
	 * The constructor's init call seeds one empty list per listener type, and addListener depends
	 * on those lists.
	 */
	private HashMap<Short, List<ExportActionListener>> _listenerList = new HashMap<Short, List<ExportActionListener>>();
	
	private void init() {
		_listenerList.put(ListenerType.BEFORE_EXPORT, new ArrayList<ExportActionListener>());
		_listenerList.put(ListenerType.AFTER_EXPORT, new ArrayList<ExportActionListener>());
	}
	
	public ChartExportProxy(InventoryChart chart) {
		init();
		_chart = chart;
	}

	@Override
	public void export(OutputStream out) throws IOException {
		for (ExportActionListener actionListener : _listenerList.get(ListenerType.BEFORE_EXPORT)) {
			actionListener.action();
		}
		
		_chart.export(out);
		
		for (ExportActionListener actionListener : _listenerList.get(ListenerType.AFTER_EXPORT)) {
			actionListener.action();
		}
	}
	
	/**
	 * Add a listener which listens the Export action.
	 * 
	 * @param type the type of the listener. See {@link ChartExportProxy.ListenerType}
	 * @param actionListener the listener
	 */
	public void addListener(Short type, ExportActionListener actionListener){
		// Only the two ListenerType values have lists; any other type finds none and throws
		// NullPointerException.
		_listenerList.get(type).add(actionListener);
	}
	
	public interface ExportActionListener {
		public void action();
	}

}
