/*
 * Reads a JSON array field as a list of trimmed, non-blank strings, through a public wrapper over
 * a private helper.
 */
package app.cloud;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import tools.jackson.databind.JsonNode;

/** JSON-node string helpers. */
public final class JsonStrings {

    /** Trimmed, non-blank strings of the array field {@code key}; empty when the field is missing or not an array. */
    private static List<String> readStringList(JsonNode node, String key) {
        JsonNode value = node.get(key);
        List<JsonNode> items = null;
        if (value != null && value.isArray()) {
            // Copies the array node's elements into a list.
            items = CollectionsKt.toList(value);
        }
        if (items == null) {
            // A missing or non-array field makes the loop run zero times.
            items = CollectionsKt.emptyList();
        }
        List<String> result = new ArrayList<>();
        for (JsonNode item : items) {
            String text = item.asString();
            // For example, "  a " becomes "a", while "   " trims to empty and is dropped.
            String trimmed = text != null ? StringsKt.trim((CharSequence) text).toString() : null;
            if (trimmed != null && !StringsKt.isBlank(trimmed)) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Public entry point that delegates to the private helper.
     */
    public static final List<String> getStringList(JsonNode node, String key) {
        return readStringList(node, key);
    }
}
