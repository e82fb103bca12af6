package com.elmetia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A reply's list under key, each item an instance of itemClass.
 */
public class ListResult extends SimpleResult
{
    public final String key;
    public final Class itemClass;
    public final List<Object> items = new ArrayList<Object>();

    public ListResult(String key, Class itemClass) {
        this.key = key;
        this.itemClass = itemClass;
    }
}
