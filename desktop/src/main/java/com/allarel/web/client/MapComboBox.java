/*
 * Pairs each shown label with a value of any type through two parallel lists, where the value at
 * index i belongs to the label at index i. Both lists and the widget items are filled together,
 * and the selected index maps back to a value.
 */
package com.allarel.web.client;

import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MapComboBox<T> extends SimpleComboBox<String>
{
    private List<T> _contents = new ArrayList<>();
    private List<String> _displayContents = new LinkedList<>();


    public MapComboBox()
    {
        // Only listed labels can be chosen, so the selected index matches a position in both
        // lists.
        this.setForceSelection(true);
        this.setEditable(false);
        this.setTriggerAction(ComboBox.TriggerAction.ALL);
    }

    public boolean isEmpty(){
        return (_contents == null || _contents.size() == 0 || _displayContents == null || _displayContents.size() == 0);
    }
    
    
    public void setContents(List<T> contents, List<String> displayContents) throws Exception
    {
        // Null or unequal lists would break the index pairing, so these throw and keep the old
        // contents.
        if ((contents != null && displayContents != null && contents.size() == displayContents.size()))
        {
            _contents = contents;
            _displayContents = displayContents;
            this.removeAll();
            this.add(displayContents);
        }
        else
        {
            throw new Exception("MapComboBox Contents Error.");
        }
    }

    
    public void addContent(T contentValue,String displayValue){
    	_contents.add(contentValue);
        _displayContents.add(displayValue);
        this.add(displayValue);
    }
    
    
    public void setSelectedValue(T contentValue)
    {
        for (int i = 0; i < _contents.size(); i++)
        {
            if ((_contents.get(i)).equals(contentValue))
            {
                // The first equal value wins, and with no match the selection stays unchanged.
                setSimpleValue(_displayContents.get(i));
                break;
            }
        }
    }

    public T getSelectedValue()
    {
        // Returns null when nothing is loaded or selected, where getSelectedIndex gives -1.
        if (_contents.size()>0 && this.getSelectedIndex()>-1){
            return _contents.get(this.getSelectedIndex());
        }
        else{
            return null;
        }
    }
}
