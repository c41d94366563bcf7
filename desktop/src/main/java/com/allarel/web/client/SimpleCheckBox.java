/*
 * Checkbox that carries one value of type T beside its checked state, null until setContent is
 * called.
 */
package com.allarel.web.client;

import com.extjs.gxt.ui.client.widget.form.CheckBox;

public class SimpleCheckBox<T> extends CheckBox {
    private T _content = null;

    public T getContent() {
        return _content;
    }

    public void setContent(T content) {
        this._content = content;
    }
}
