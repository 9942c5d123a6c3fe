package com.seltetor.sdk;

import java.util.List;
import java.util.Map;

/**
 * One parsed answer: a single model (getObj), a list of models (getList) or a map of models keyed
 * by name (getMap), whichever the call's answer is.
 */
public class ModelResult {

    /**
     * BaseAPI sets one of the three and leaves the others null; obj is null too for an empty
     * answer.
     */
    private final Object obj;
    private final List list;
    private final Map map;

    ModelResult(Object obj, List list, Map map) {
        this.obj = obj;
        this.list = list;
        this.map = map;
    }

    public Object getObj() {
        return obj;
    }

    public List getList() {
        return list;
    }

    public Map getMap() {
        return map;
    }
}
