package com.cyvarel.spatial.primer.cli.icon.tcc

import kotlinx.serialization.json.Json

object AiSplitTccParser {
    /**
     * 安全地解析可能来自 TCC 的字符串。
     * 如果字符串为空或无效 (例如 "{}" 或非法格式)，都返回默认配置。
     */
    fun parseSafely(jsonString: String?): AiSplitTccConfig {
        // Null or blank input returns defaults without logging.
        if (jsonString.isNullOrBlank()) {
            return AiSplitTccConfig()
        }

        return try {
            // Unknown keys are ignored and absent fields take their defaults, so "{}" yields the
            // default config.
            json.decodeFromString(AiSplitTccConfig.serializer(), jsonString)
        } catch (e: Exception) {
            println("Failed to parse TCC JSON. Returning default AiSplitTccConfig. Error: ${e.message}")
            AiSplitTccConfig() // Return default on error
        }
    }

    // Configure Json parser to be lenient with unknown keys and format variances
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
}
