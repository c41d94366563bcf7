/*
 * A checkbox that carries an arbitrary object, set at construction and replaceable, alongside its
 * checked state.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.widget.form.CheckBox;

public class SimpleCheckBox extends CheckBox {
   private Object _value;
   public SimpleCheckBox(Object value) {
      _value = value;
   }

   public void setSimpleValue(Object value){
      _value = value;
   }

   public Object getSimpleValue(){
      return _value;
   }
}
