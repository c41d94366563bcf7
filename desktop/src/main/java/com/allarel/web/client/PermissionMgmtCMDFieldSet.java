/*
 * Builds a fieldset where the user picks Deny or Allow and, under Allow, ticks full control,
 * modify, read or write, then reports the choice as a list of permission codes. The constructor
 * creates the widgets in init, adds them in buildUI, and then fires a Change event by hand. That
 * event lets the radio listener hide the checkbox panel while Deny, the default, is selected.
 * Checkbox listeners keep the four boxes consistent: ticking a broader right ticks the narrower
 * ones, and unticking a narrower one clears the broader ones. getSelectedValue reads the radios
 * and boxes at call time, and hasValue is true whenever that list is non-empty.
 */
package com.allarel.web.client;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;

import java.util.ArrayList;
import java.util.List;

public class PermissionMgmtCMDFieldSet extends FieldSet
{
    /**
     * Holds the two radios; its value decides between the fixed deny code and the checkbox codes.
     */
    private RadioGroup _radioGroup = new RadioGroup();
    private Radio      _allowRadio = new Radio();
    private Radio      _denyRadio = new Radio();
    /**
     * Kept in the order full control, modify, read, write; getSelectedValue scans it in this
     * order, so the broadest ticked right wins.
     */
    private List<SimpleCheckBox<Integer>> _checkBoxList = new ArrayList<SimpleCheckBox<Integer>>();
    private SimpleCheckBox<Integer> _allowFullControl;
    private SimpleCheckBox<Integer> _allowModify;
    private SimpleCheckBox<Integer> _allowRead;
    private SimpleCheckBox<Integer> _allowWrite;
    
    /**
     * Holds one row of label, colon and checkbox per right; it is visible only while Allow is
     * selected.
     */
    private ContentPanel _checkBoxPanel = new ContentPanel();
    
    public PermissionMgmtCMDFieldSet()
    {
        setHeadingHtml(AppGlobal.getConstants().settings());
        setVisible(true);
        init();
        buildUI();   
        layout();
    }
    
    private void buildUI()
    {
        add(_radioGroup);
        add(_checkBoxPanel);
        // The radio listener only runs on events, so without this the panel would stay visible
        // under the default Deny until the user clicks a radio.
        _radioGroup.fireEvent(Events.Change, new FieldEvent(_radioGroup));
    }
    
    /**
     * The stored code is what getSelectedValue returns when this box is the first ticked one.
     */
    private SimpleCheckBox<Integer> createSimpleCheckBox(Integer content)
    {
        SimpleCheckBox<Integer> returnObj = new SimpleCheckBox<Integer>();
        returnObj.setContent(content);
        returnObj.setHeight(20);
        
        return returnObj;
    }
    
    private void init()
    {
        _allowRadio.setBoxLabel(AppGlobal.getConstants().allow());
        _denyRadio.setBoxLabel(AppGlobal.getConstants().deny());
        // Deny is the starting choice, so a fresh fieldset yields [11] and hasValue is true with
        // no clicks.
        _denyRadio.setValue(true);
        
        _radioGroup.add(_denyRadio);
        _radioGroup.add(_allowRadio);
        
        _radioGroup.addListener(Events.Change, new Listener<FieldEvent>()
        {
            public void handleEvent(FieldEvent event)
            {
                // Compares by reference, since the group returns one of its own Radio objects; a
                // null value, with nothing selected, hides the panel like Deny.
                if(_allowRadio == _radioGroup.getValue())
                {
                    _checkBoxPanel.setVisible(true);
                }
                else
                {
                    _checkBoxPanel.setVisible(false);
                }
                // Re-lays out the fieldset so the panel's space is added or removed after the
                // visibility change.
                layout();
            }
            
        });
        
        // permission codes: 10 full control, 8 modify, 4 read, 6 write
        _allowFullControl = createSimpleCheckBox(Integer.valueOf(10));
        _allowModify = createSimpleCheckBox(Integer.valueOf(8));
        _allowRead = createSimpleCheckBox(Integer.valueOf(4));
        _allowWrite = createSimpleCheckBox(Integer.valueOf(6));
        
        _checkBoxList.add(_allowFullControl);
        _checkBoxList.add(_allowModify);
        _checkBoxList.add(_allowRead);
        _checkBoxList.add(_allowWrite);
        
        // Must run after the four boxes are created, since both calls use those fields.
        initCheckBoxPanelContent();
        initEvents();
    }
    
    private void initEvents()
    {
        _allowFullControl.addListener(Events.Change, new Listener<FieldEvent>()
        {
                public void handleEvent(FieldEvent event)
                {
                    // Ticking full control implies every narrower right; unticking it leaves the
                    // other boxes as they are.
                    if(_allowFullControl.getValue())
                    {
                        _allowModify.setValue(true);
                        _allowRead.setValue(true);
                        _allowWrite.setValue(true);
                    }
                }
        });
        
        _allowModify.addListener(Events.Change, new Listener<FieldEvent>(){

            public void handleEvent(FieldEvent event)
            {
                // Modify implies read and write; losing modify also means full control no longer
                // holds.
                if(_allowModify.getValue())
                {
                    _allowRead.setValue(true);
                    _allowWrite.setValue(true);
                }
                else
                {
                    _allowFullControl.setValue(false);
                }
            }
            
        });
        
        _allowRead.addListener(Events.Change, new Listener<FieldEvent>()
        {

            public void handleEvent(FieldEvent event)
            {
                // Without read, neither modify nor full control can hold; the write listener below
                // applies the same rule.
                if(!_allowRead.getValue())
                {
                    _allowFullControl.setValue(false);
                    _allowModify.setValue(false);
                }
            }
            
        });
        
        _allowWrite.addListener(Events.Change, new Listener<FieldEvent>()
        {
            public void handleEvent(FieldEvent event)
            {
                if(!_allowWrite.getValue())
                {
                    _allowFullControl.setValue(false);
                    _allowModify.setValue(false);
                }
            }
            
        });
    }
    
    private LabelField createLabelField(String label)
    {
        LabelField labelField = new LabelField(label);
        labelField.setAutoWidth(true);
        labelField.setBorders(false);
        
        return labelField;
    }
    
    private void initCheckBoxPanelContent()
    {
        // Three columns, so each label, colon and checkbox added below fills exactly one row.
        TableLayout layout = new TableLayout(3);
        layout.setCellSpacing(10);
        layout.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
        _checkBoxPanel.setHeaderVisible(false);
        _checkBoxPanel.setBodyBorder(false);
        _checkBoxPanel.setLayout(layout);
        
        // full control
        _checkBoxPanel.add(createLabelField(AppGlobal.getConstants().full_control()));
        _checkBoxPanel.add(createLabelField(":"));
        _checkBoxPanel.add(_allowFullControl);
        
        // modify
        _checkBoxPanel.add(createLabelField(AppGlobal.getConstants().modify()));
        _checkBoxPanel.add(createLabelField(":"));
        _checkBoxPanel.add(_allowModify);
        
        // read
        _checkBoxPanel.add(createLabelField(AppGlobal.getConstants().read()));
        _checkBoxPanel.add(createLabelField(":"));
        _checkBoxPanel.add(_allowRead);
        
        // write
        _checkBoxPanel.add(createLabelField(AppGlobal.getConstants().write()));
        _checkBoxPanel.add(createLabelField(":"));
        _checkBoxPanel.add(_allowWrite);
    }
    
    public boolean hasValue()
    {
        // Builds the full list on each call; under Deny this is always true, and under Allow only
        // when a box is ticked.
        return getSelectedValue().size() > 0;
    }
    
    /**
     * Allow: the first checked permission in list order.
     * Deny: 11 (deny full control).
     * 
     * @return
     */
    public List<Integer> getSelectedValue()
    {
        // Example: under Allow with modify, read and write ticked, the loop stops at modify and
        // returns [8]; under Allow with nothing ticked, the list stays empty.
        List<Integer> list = new ArrayList<Integer>();
        Radio selectedRadio = _radioGroup.getValue();
        if(_allowRadio == selectedRadio)
        {
            for(SimpleCheckBox<Integer> scb : _checkBoxList)
            {
                if(scb.getValue())
                {
                    list.add(scb.getContent());
                    // Stops at the first hit, so the list never holds more than one code.
                    break;
                }
            }
        }
        else if(_denyRadio == selectedRadio)
        {
            list.add(Integer.valueOf(11));
        }
        
        return list;
    }
}
