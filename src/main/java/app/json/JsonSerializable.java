package app.json;

import org.json.JSONObject;

/**
 * An object that writes itself as a JSONObject. JsonBuilder and JsonArrayConverter call it for
 * values of this type.
 */
public interface JsonSerializable {

    JSONObject toJson();
}
