package dev.lorlatro.mods

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * Accepts `authors` in more than one JSON shape, detected by the shape itself:
 *
 * - a single element that is not an array is treated as a one-element array;
 * - a primitive such as `"bunny"` becomes `{"name": "bunny"}`;
 * - any other element passes through unchanged.
 *
 * Every field but `name` has a default, so no other normalization is needed.
 */
object AuthorListSerializer : JsonTransformingSerializer<List<Author>>(ListSerializer(Author.serializer())) {
    /**
     * Only decoding is reshaped; encoding always writes a plain array of author objects, so a file
     * saved back may differ in shape from the one read.
     */
    override fun transformDeserialize(element: JsonElement): JsonElement {
        val array = if (element is JsonArray) element else JsonArray(listOf(element))
        // For example, `"bunny"` becomes `[{"name": "bunny"}]`.
        return JsonArray(array.map { entry -> if (entry is JsonPrimitive) JsonObject(mapOf("name" to entry)) else entry })
    }
}
