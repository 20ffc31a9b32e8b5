/*
 * Fetches a JSON manifest over HTTPS, or HTTP when allowed, and validates it into a DataManifest.
 * fetch reads at most about 2 MiB of text and rejects non-200 responses and insecure redirects.
 * parse checks the schema, format, title, the fixed image size and hash, and the part list before
 * building the result. parse takes any text, such as fetch's result. Failures surface as
 * IllegalArgumentException from require, or as JSONException when a field is missing or has the
 * wrong type.
 */
package com.renrivio.haku_x.apkvision.download

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

internal object ManifestCodec {

    /**
     * Downloads a manifest file as raw text.
     */
    @Throws(IOException::class)
    fun fetch(address: String, allowHttp: Boolean): String {
        val url = URL(address)
        // Only https, or http when allowHttp is set, is accepted, so any other scheme fails before
        // a connection opens.
        require(url.protocol == "https" || (allowHttp && url.protocol == "http")) {
            "Enter an HTTPS manifest URL, or enable HTTP."
        }
        // Addresses with embedded user credentials are refused.
        require(url.userInfo == null)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        try {
            // Reading responseCode sends the request; any status other than 200 fails, and the
            // finally block still disconnects.
            require(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "Manifest server returned HTTP ${connection.responseCode}."
            }
            // connection.url is the address after redirects, so a request that ends on plain http
            // is refused unless allowHttp is set.
            require(connection.url.protocol == "https" || allowHttp) {
                "Insecure redirect refused."
            }
            return connection.inputStream.use { input ->
                val buffer = ByteArray(8_192)
                val output = ByteArrayOutputStream()
                // The loop stops once more than 2,097,152 bytes are buffered, overshooting by at
                // most one 8,192-byte read; a body of exactly that size passes, while 2,097,153
                // bytes fails the check below.
                while (output.size() <= 2_097_152) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                require(output.size() <= 2_097_152) { "Manifest is too large." }
                // The body is decoded as UTF-8 whatever charset the server declares.
                output.toByteArray().toString(Charsets.UTF_8)
            }
        } finally {
            connection.disconnect()
        }
    }

    @Throws(JSONException::class)
    fun parse(text: String): DataManifest {
        val json = JSONObject(text)
        // A missing key throws JSONException here rather than failing the require.
        require(json.getInt("schema") == 1 && json.getString("format") in setOf("raw-concat", "zip-concat")) {
            "Unsupported manifest format."
        }
        require(json.getString("titleId").equals("5553000C", ignoreCase = true)) {
            "This manifest is for a different game."
        }
        val totalSize = json.getLong("totalSize")
        val declaredSha256 = json.getString("sha256").lowercase()
        // For raw-concat the image size and hash fall back to the whole archive, so the joined
        // parts must themselves be the image; for zip-concat they describe the game.iso entry.
        val image = if (json.getString("format") == "zip-concat") json.getJSONObject("image") else null
        val imageSize = image?.getLong("size") ?: totalSize
        val imageSha256 = image?.getString("sha256")?.lowercase() ?: declaredSha256
        if (image != null) require(image.getString("name") == "game.iso") { "Unexpected archive entry." }
        require(
            imageSize == 3_993_370_624L &&
                imageSha256 == "2912be876b3a85b58794d431a2a09a385d4158343b2f2783f9fb745de9eac0b2"
        ) {
            "Manifest does not match the verified Splinter Cell release."
        }
        // The archive must be 1 byte to 32 GiB, and its hash 64 hex characters after lowercasing.
        require(totalSize in 1..(32L shl 30) && declaredSha256.matches(Regex("[0-9a-f]{64}"))) {
            "Invalid archive size or checksum."
        }
        val parts = json.getJSONArray("parts")
        // There must be 1 to 256 parts, and partCount must equal the array length.
        require(parts.length() in 1..256 && json.getInt("partCount") == parts.length()) {
            "Invalid part count."
        }
        val manifestParts = (0 until parts.length()).map {
            val part = parts.getJSONObject(it)
            val urls = part.getJSONArray("urls")
            require(urls.length() in 1..8)
            DataPart(
                size = part.getLong("size"),
                sha256 = part.getString("sha256").lowercase(),
                urls = (0 until urls.length()).map(urls::getString),
            )
        }
        // Part sizes must add up to totalSize, and each must be 1 byte to 512 MiB; for example,
        // four 512 MiB parts require a totalSize of 2,147,483,648.
        require(manifestParts.sumOf { it.size } == totalSize && manifestParts.all {
            it.size in 1..(512L shl 20) && it.sha256.matches(Regex("[0-9a-f]{64}"))
        }) {
            "Invalid part sizes or checksums."
        }
        return DataManifest(json.getString("version"), totalSize, declaredSha256, manifestParts, json.getString("format"), imageSize, imageSha256)
    }
}
