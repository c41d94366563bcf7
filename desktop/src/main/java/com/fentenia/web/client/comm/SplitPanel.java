/*
 * Lays out a main panel and a secondary container in a BorderLayout, with the secondary on the
 * edge given by SplitAlignment and a clickable bar between the two. The secondary container has
 * its own BorderLayout: the bar sits on the edge facing the main panel and the secondary widget
 * fills its center. Clicking the bar collapses the secondary region to the bar's thickness and
 * restores it on the next click. The field size remembers what to restore, and the bar's CSS class
 * switches between collapse and expand styles.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

public class SplitPanel extends ContentPanel {
  public static enum SplitAlignment {
    BOTTOM,
    TOP,
    LEFT,
    RIGHT
  }
  /**
   * Thickness in pixels of the bar, and also the size the secondary region shrinks to when
   * collapsed.
   */
  protected final static int splitbarSize = 10;
  protected Label splitbar;
  protected ContentPanel _main;
  protected LayoutContainer _secondaryContainer;
  /**
   * At first this is the fraction passed to the constructor, which BorderLayoutData reads as a
   * share of the panel. After the first collapse it holds the pixel size saved just before
   * collapsing.
   */
  private float size = .6f;
  private Widget _secondaryWidget;
  private SplitAlignment _alignment = SplitAlignment.BOTTOM;
  
  /**
   * Layout data of the secondary region in the outer layout; collapse and expand work by changing
   * its size and re-running the layout.
   */
  BorderLayoutData secondaryData;
  
  public SplitPanel() {
    this(SplitAlignment.BOTTOM) ;
  }
  
  public SplitPanel(SplitAlignment alignment) {
    this(alignment, .6f) ;
  }
  public SplitPanel(SplitAlignment alignment, float size) {
    this.size = size;
    setHeaderVisible(false);
    setLayout(new BorderLayout());
    _alignment = alignment;
    
    _secondaryContainer = new LayoutContainer(new BorderLayout());
    
    splitbar = new Label();
    final String splitterStyle = getSplitterStyle(true);
    splitbar.setStyleName(splitterStyle);
    switch (alignment) {
      case LEFT:
      case RIGHT:
        splitbar.setWidth("" + splitbarSize);
        break;
      case BOTTOM:
      case TOP:
        splitbar.setHeight("" + splitbarSize);
        break;
      }
    
    // secondary data
    switch (alignment) {
      case BOTTOM:
        secondaryData = new BorderLayoutData(Style.LayoutRegion.SOUTH, size);
        break;
      case TOP:
        secondaryData = new BorderLayoutData(Style.LayoutRegion.NORTH, size);
        break;
      case LEFT:
        secondaryData = new BorderLayoutData(Style.LayoutRegion.WEST, size);
        break;
      case RIGHT:
        secondaryData = new BorderLayoutData(Style.LayoutRegion.EAST, size);
        break;
      }
    
    // splitbar data
    BorderLayoutData layoutData = null;
    // The bar goes on the side of the secondary container facing the main panel. For example,
    // BOTTOM puts the container SOUTH and the bar at its NORTH edge.
    switch (alignment) {
      case BOTTOM:
        layoutData = new BorderLayoutData(Style.LayoutRegion.NORTH, splitbarSize);
        break;
      case TOP:
        layoutData = new BorderLayoutData(Style.LayoutRegion.SOUTH, splitbarSize);
        break;
      case LEFT:
        layoutData = new BorderLayoutData(Style.LayoutRegion.EAST, splitbarSize);
        break;
      case RIGHT:
        layoutData = new BorderLayoutData(Style.LayoutRegion.WEST, splitbarSize);
        break;
      }
    _secondaryContainer.add(splitbar, layoutData);

    secondaryData.setMargins(new Margins(0));
    // Split is enabled so the user can also drag the region edge, besides clicking the bar.
    secondaryData.setSplit(true);
    
    splitbar.addClickHandler(new ClickHandler() {
      public void onClick(ClickEvent event) {
        clickOnSplitBar();
      }
    });

    _main = new ContentPanel(new FitLayout());
    _main.setHeaderVisible(false);
    _main.setBorders(false);
    _main.setBodyBorder(false);
    
    BorderLayoutData mainData = new BorderLayoutData(Style.LayoutRegion.CENTER);
    mainData.setMargins(new Margins(0));
    add(_main, mainData);

    // After any resize that leaves the secondary container taller than the bar, the bar style is
    // reset to the collapse style so it matches an open region. The check reads the height for
    // every alignment.
    _secondaryContainer.addListener(Events.Resize, new Listener<ComponentEvent>() {
      public void handleEvent(ComponentEvent be) {
        int h = _secondaryContainer.getHeight();
        if (h > splitbarSize && !splitterStyle.equals(splitbar.getStyleName())) {
          splitbar.setStyleName(splitterStyle);
        }
      }

    });
    
    add(_secondaryContainer, secondaryData);
  }
  
  /**
   * Returns "x-splitter-bar " plus an alignment-specific class; for example, BOTTOM with
   * collapse=true gives "x-splitter-bar b-splitter-collapse-bar".
   */
  private String getSplitterStyle(boolean collapse) {
    String styleName = "splitter-collapse-bar";
    switch (_alignment) {
      case BOTTOM:
        styleName = collapse? "b-splitter-collapse-bar" : "b-splitter-expand-bar";
        break;
      case TOP:
        styleName = collapse? "t-splitter-collapse-bar" : "t-splitter-expand-bar";
        break; 
      case LEFT:
        styleName = collapse? "l-splitter-collapse-bar" : "l-splitter-expand-bar";
        break;
      case RIGHT:
        styleName = collapse? "r-splitter-collapse-bar" : "r-splitter-expand-bar";
        break;
    }
    
    return "x-splitter-bar " + styleName;
  }
  
  /**
   * Changes only the layout data; the new size appears on the next layout pass.
   */
  public void setSecondarySize(float sz) {
    size = sz;
    secondaryData.setSize(size);
  }
  
  public void setMainWidget(Widget widget) {
    _main.removeAll();
    if (widget != null) {
      _main.add(widget);
    }
  }
  
  public void setSecondaryWidget(Widget widget) {
    if (_secondaryWidget != null) {
      _secondaryContainer.remove(_secondaryWidget);
    }
    
    _secondaryWidget = widget;
    if (widget != null) {
      BorderLayoutData centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);
      _secondaryContainer.add(widget, centerData);
      // layout() is called so that a widget added after the container is rendered gets displayed.
      _secondaryContainer.layout();
    }
  }

  public ContentPanel getTopPanel() {
    return _main;
  }
  
  public LayoutContainer getSecondaryContainer() {
    return _secondaryContainer;
  }
  
  private int getSecondarySize() {
    switch (_alignment) {
    case BOTTOM:
    case TOP:
      return _secondaryContainer.getHeight();
    case LEFT:
    case RIGHT:
      return _secondaryContainer.getWidth();
    }
    return 0;
  }

  /**
   * A region larger than twice the bar counts as open: its pixel size is saved and the region
   * shrinks to the bar. Otherwise the saved size is restored. Example: a 300-pixel bottom region
   * collapses to 10, and the next click restores 300.
   */
  private void clickOnSplitBar() {
    BorderLayout layout = (BorderLayout)getLayout();
    
    int secondarySize = getSecondarySize();
    if (secondarySize > splitbarSize * 2) {
      size = secondarySize;
      
      secondaryData.setSize(splitbarSize);
      splitbar.setStyleName(getSplitterStyle(false));
      // For LEFT and TOP alignments the secondary widget is also hidden while collapsed and shown
      // again on expand.
      if (hideRequired() && _secondaryWidget != null) {
        _secondaryWidget.setVisible(false);
      }
    } else {
      secondaryData.setSize(size);
      splitbar.setStyleName(getSplitterStyle(true));
      if (hideRequired() && _secondaryWidget != null) {
        _secondaryWidget.setVisible(true);
      }
    }
    layout.layout();
  }
  
  private boolean hideRequired() {
    return _alignment == SplitAlignment.LEFT || _alignment == SplitAlignment.TOP;
  }
  
  /**
   * Only expands: it acts when the region is collapsed to exactly the bar size and does nothing
   * when the region is open.
   */
  public void toggleSecondary() {
    int secondarySize = getSecondarySize();
    if (secondarySize == splitbarSize) {
      clickOnSplitBar();
    }
  }
}
