// Stand-in for the B4A runtime's Map: a wrapped LinkedHashMap (keys keep insertion order).
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

import java.util.LinkedHashMap;

public class Map extends AbsObjectWrapper<java.util.Map<Object, Object>> {

    public void Initialize() {
        setObject(new LinkedHashMap<>());
    }

    public Object Put(Object key, Object value) {
        return getObject().put(key, value);
    }

    public Object GetDefault(Object key, Object defaultValue) {
        return getObject().containsKey(key) ? getObject().get(key) : defaultValue;
    }

    public BA.IterableList Keys() {
        List keys = new List();
        keys.Initialize();
        for (Object key : getObject().keySet()) keys.Add(key);
        return keys;
    }
}
