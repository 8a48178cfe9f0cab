package app.json;

import org.json.JSONArray;

/**
 * An object that writes itself as a JSONArray. JsonBuilder and JsonArrayConverter call it for
 * values of this type (after JsonSerializable).
 */
public interface JsonArraySerializable {

    JSONArray toJson();
}
