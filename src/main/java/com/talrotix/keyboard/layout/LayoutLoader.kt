package com.talrotix.keyboard.layout

import android.content.res.AssetManager
import com.talrotix.keyboard.engine.Alphabet
import org.json.JSONObject

/**
 * Reads a layout file: `{"script", "locale", "nativeAccents", "fixedArrangement", "keys": [...]}`, each key
 * `{"id", "type", "label", "output", "x", "y", "w", "h", "hint", "alternates"}` with `type` a [KeyType] name;
 * `label` defaults to `output`, `output` to "". The layout's name is the file's, without `.json`.
 * A missing or broken file throws.
 */
object LayoutLoader {

    fun load(assets: AssetManager, path: String): KeyboardLayout {
        val text = assets.open(path).use { it.readBytes().toString(Charsets.UTF_8) }
        return parse(path.substringAfterLast('/').removeSuffix(".json"), JSONObject(text))
    }

    private fun parse(name: String, json: JSONObject): KeyboardLayout {
        val alphabet = Alphabet.forScript(json.optString("script", "latin"))
        val array = json.getJSONArray("keys")
        val keys = (0 until array.length()).map { i ->
            val k = array.getJSONObject(i)
            val output = k.optString("output", "")
            val alternates = k.optJSONArray("alternates")
            Key(
                id = k.getString("id"),
                type = KeyType.valueOf(k.getString("type")),
                label = k.optString("label", output),
                output = output,
                x = k.getDouble("x").toFloat(),
                y = k.getDouble("y").toFloat(),
                w = k.getDouble("w").toFloat(),
                h = k.getDouble("h").toFloat(),
                hint = if (k.isNull("hint")) null else k.getString("hint"),
                alternates = alternates?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
                alphabet = alphabet,
            )
        }
        return KeyboardLayout(
            name, json.optString("locale", ""), keys,
            json.optBoolean("nativeAccents", false), json.optBoolean("fixedArrangement", false), alphabet,
        )
    }
}
