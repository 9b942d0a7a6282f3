/*
 * Serializable key-value bag: all data lives in one untyped HashMap, read with getInfo and written
 * with saveInfo, addInfo or setInfoMap. getInfoMap, addInfo, getInfo, saveInfo and removeInfo each
 * cope with a null map, since setInfoMap may store one.
 */
package com.solvolio.health.Doc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 封装的信息查询基类，即该基类下所有的信息都是可以被查询，不需要get set
 */
public class BaseInfo implements Serializable{
    /**
     * 存储基本信息的Map。把所有的使用的信息存储在这个Map中，用get通过key查询出信息
     */
    private Map infoMap = new HashMap();

    public Map getInfoMap() {
        if (infoMap == null) {
            infoMap = new HashMap();
        }
        return infoMap;
    }

    public void setInfoMap(Map infoMap) {
        this.infoMap = infoMap;
    }

    /**
     * 添加保存的信息，这里用Map保存方式，多个添加会覆盖
     */
    public void addInfo(BaseInfo addInfo) {
        if (infoMap == null) {
            // When this map is null, the other object's map is adopted itself, so both objects
            // then share one instance and later changes show in both.
            this.infoMap = addInfo.getInfoMap();
        } else {
            // putAll lets keys from addInfo replace existing ones of the same name.
            this.infoMap.putAll(addInfo.getInfoMap());
        }
    }

    /**
     * 查询信息
     */
    public Object getInfo(String key) {
        // A missing key and a key mapped to null both give null.
        if (infoMap == null || !infoMap.containsKey(key)) {
            return null;
        } else {
            return infoMap.get(key);
        }
    }

    /**
     * 保存对象信息，也可以用添加，重复的key是覆盖
     */
    public void saveInfo(String key,Object info) {
        if (infoMap == null) {
            infoMap = new HashMap();
        }
        infoMap.put(key,info);
    }

    /**
     * 删除信息
     */
    public void removeInfo(String key) {
        if (infoMap != null) {
            if (infoMap.containsKey(key)) {
                infoMap.remove(key);
            }
        }
    }

    @Override
    public String toString() {
        String ret = "BaseInfo [infoMap=";
        // Entries are appended with no separator between them, as key:k,vaulev for each key k and
        // value v.
        for (Object key : infoMap.keySet()) {
           ret = ret + "key:" + key + ",vaule" + infoMap.get(key);
        }
        ret = ret + "]";
        return ret;
    }
}
