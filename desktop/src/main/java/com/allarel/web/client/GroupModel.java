/*
 * Wraps a Group as grid row data, copying its name and member count into the name and members
 * properties the columns read, and keeps the Group itself.
 */
package com.allarel.web.client;

import com.allarel.web.common.Group;
import com.extjs.gxt.ui.client.data.BaseModel;

import java.io.Serializable;

public class GroupModel<T extends Serializable> extends BaseModel {

    private Group<T> _group;

    public GroupModel(Group<T> group) {
        set("name", group.getName());
        set("members", group.getMembersCount());
        _group = group;
    }

    public Group<T> getGroup() {
        return _group;
    }

}
