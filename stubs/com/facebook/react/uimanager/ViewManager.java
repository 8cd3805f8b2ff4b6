/* Stand-in for React Native's ViewManager: makes the native view of a JS component, sets its
 * @ReactProp props and takes its commands. createView and updateProperties are what the host
 * calls; props are set through the annotated setters, then onAfterUpdateTransaction runs once. */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    protected void onAfterUpdateTransaction(T view) {
    }

    public void onDropViewInstance(T view) {
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    /** Host side. */
    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /** Host side: one update transaction with the props JS set. */
    public void updateProperties(T view, ReadableMap props) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop == null || !props.hasKey(prop.name())) {
                continue;
            }
            try {
                method.invoke(this, view, propValue(method.getParameterTypes()[1], prop, props));
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException("Error while updating prop " + prop.name(), e);
            }
        }
        onAfterUpdateTransaction(view);
    }

    private static Object propValue(Class<?> type, ReactProp prop, ReadableMap props) {
        String name = prop.name();
        boolean isNull = props.isNull(name);
        if (type == boolean.class) {
            return isNull ? prop.defaultBoolean() : props.getBoolean(name);
        } else if (type == int.class) {
            return isNull ? prop.defaultInt() : props.getInt(name);
        } else if (type == float.class) {
            return isNull ? prop.defaultFloat() : (float) props.getDouble(name);
        } else if (isNull) {
            return null;
        } else if (type == String.class) {
            return props.getString(name);
        }
        return props.getMap(name);
    }
}
