/*
 * Implements data interfaces as dynamic proxies over one JSONObject. create wraps the object, and
 * invoke routes each call by kind. Default methods run their own bodies, Object methods use
 * identity and the JSON, getContent reads the typed contents array, setters put a value, and every
 * other call becomes a read passed through convert.
 */
package com.zalnovio.app.pages.data;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads app.json's data through the data interfaces: getX()/isX() return the value under "x" as the
 * method's type (data interfaces as such views, other types through Gson), setX(v) stores it, and
 * IPageData.getContent(i) returns the page's "contents"[i] as its content type.
 */
public final class JsonData implements InvocationHandler {

    private static final Gson GSON = new Gson();
    private final Class<?> mType;
    private final JSONObject mJson;

    private JsonData(Class<?> type, JSONObject json) {
        mType = type;
        mJson = json;
    }

    public static <T> T create(Class<T> type, JSONObject json) {
        if (json == null) {
            // A missing object gives null instead of a proxy; this is how absent nested objects
            // become null.
            return null;
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new JsonData(type, json)));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        } else if (method.getDeclaringClass() == Object.class) {
            // equals compares proxy identity, while hashCode and toString come from the wrapped
            // JSON.
            return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? mJson.hashCode() : mJson.toString();
        } else if (name.equals("getContent") && args != null) {
            JSONArray contents = mJson.optJSONArray("contents");
            // contentType finds the type argument given to IPageData, for example
            // ICustomPageContent for ICustomPageData; an index past the end yields null.
            return contents == null ? null : create((Class<?>) contentType(mType), contents.optJSONObject((Integer) args[0]));
        } else if (name.startsWith("set") && args != null && args.length == 1) {
            // JSONObject.wrap turns collections, maps and arrays into their JSON forms; other
            // values are stored as given.
            mJson.put(key(name, 3), JSONObject.wrap(args[0]) != null ? JSONObject.wrap(args[0]) : args[0]);
            return null;
        }
        return convert(mJson.opt(key(name, name.startsWith("is") ? 2 : 3)), method.getReturnType(), method.getGenericReturnType());
    }

    private static String key(String methodName, int prefix) {
        // Drops the get, set or is prefix and lowercases the next letter: getItemId reads itemId
        // and isRtl reads rtl.
        return Character.toLowerCase(methodName.charAt(prefix)) + methodName.substring(prefix + 1);
    }

    private static Type contentType(Type type) {
        for (Type parent : ((Class<?>) type).getGenericInterfaces()) {
            if (parent instanceof ParameterizedType && ((ParameterizedType) parent).getRawType() == IPageData.class) {
                return ((ParameterizedType) parent).getActualTypeArguments()[0];
            }
            // Recurses through raw parent interfaces, so a type that extends IPageData only
            // indirectly is found too; the result is null when there is none.
            Type found = contentType(parent instanceof ParameterizedType ? ((ParameterizedType) parent).getRawType() : parent);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type, Type genericType) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            if (!type.isPrimitive()) return null;
            // A missing value gives null for an object, false for a boolean, and zero for a
            // numeric primitive, which Gson parses from "0" into the type.
            return type == boolean.class ? Boolean.FALSE : GSON.fromJson("0", type);
        }
        // Primitive classes never match isInstance, so primitive getters go to Gson below; for
        // example, layout 2 becomes the int 2.
        if (type.isInstance(value)) return value;
        if (type == String.class) return value.toString();
        // A nested object comes back as a view over the same JSONObject, so setters on it change
        // the parent's data.
        if (type.isInterface() && value instanceof JSONObject && type != List.class) return create(type, (JSONObject) value);
        if (type == List.class && value instanceof JSONArray && genericType instanceof ParameterizedType) {
            Type item = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            if (item instanceof Class && ((Class<?>) item).isInterface()) {
                List<Object> list = new ArrayList<>();
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    list.add(create((Class<?>) item, array.getJSONObject(i)));
                }
                return list;
            }
        }
        return GSON.fromJson(value.toString(), genericType);
    }
}
