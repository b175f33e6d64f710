/*
 * Fetches the split settings over HTTP once, caches them in memory, and returns them whole or for
 * one region. getConfig picks a URL by channel, finds the ai_split_config string in the response,
 * strips its backticks, takes its ai_split object and passes that text to
 * AiSplitTccParser.parseSafely. A network error, a non-200 reply or a parse error leaves that text
 * null, so the parser returns a default config. getCurrentRegionConfig calls getConfig, then picks
 * the region entry that matches the channel.
 */
package com.cyvarel.spatial.primer.cli.icon.tcc

import java.net.HttpURLConnection
import java.net.URL
import com.cyvarel.spatial.primer.cli.utils.VendorUrl
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object AiSplitTccManager {
    private val INTERNAL_TCC_URL = ""
    private const val CN_TCC_URL = "https://settings-cn.example/service/settings/v3/?app=1&aid=APP_ID&caller_name=spatial_plugin&ai_split_config=true"
    private const val GLOBAL_TCC_URL = "https://settings-global.example/service/settings/v3/?app=1&aid=APP_ID&caller_name=spatial_plugin&ai_split_config=true"
    /**
     * Set on the first getConfig call, even to a default after a failure, and returned unchanged
     * on every later call, whatever channel is passed then.
     */
    private var cachedConfig: AiSplitTccConfig? = null

    /**
     * Unknown keys and lenient syntax are accepted, so extra fields in the response or in the
     * embedded string do not make parsing fail.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * 根据当前环境加载对应的 TCC 配置
     */
    fun getConfig(channel: String): AiSplitTccConfig {
        if (cachedConfig == null) {
            var targetJsonStr: String? = null
            
            // Any channel other than "global", matched case-insensitively, uses the CN address.
            val fetchUrl = when (channel.lowercase()) {
                "internal" -> CN_TCC_URL
                "global" -> GLOBAL_TCC_URL
                else -> CN_TCC_URL
            }

            try {
                val url = URL(VendorUrl.resolve(fetchUrl))
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.requestMethod = "GET"

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseStr = conn.inputStream.bufferedReader().use { it.readText() }
                    val rootObj = json.parseToJsonElement(responseStr).jsonObject
                    
                    val dataObj = rootObj["data"]?.jsonObject
                    val settingsObj = dataObj?.get("settings")?.jsonObject
                    
                    // 先在 settings 中查找 ai_split_config，找不到再查 data 层
                    val aiSplitConfigElement = settingsObj?.get("ai_split_config") ?: dataObj?.get("ai_split_config")
                    
                    if (aiSplitConfigElement != null) {
                        // ai_split_config 是字符串，去掉反引号和首尾空白后再解析
                        val aiSplitConfigStr = aiSplitConfigElement.jsonPrimitive.content
                        // For example `{"ai_split":{...}}` wrapped in backticks becomes
                        // {"ai_split":{...}}, which extractAiSplitObject then parses.
                        val cleanStr = aiSplitConfigStr.replace("`", "").trim()
                        
                        // 从 cleanStr 中取出 ai_split 节点
                        targetJsonStr = extractAiSplitObject(cleanStr)
                    }
                }
            } catch (e: Exception) {
                // 无法连接或解析时，退回默认配置
            }

            // 解析为配置，失败或为空时得到默认配置
            cachedConfig = AiSplitTccParser.parseSafely(targetJsonStr)
        }
        return cachedConfig!!
    }

    /**
     * 抽取 ai_split_config 中 ai_split 节点的内容，
     * 不存在该节点或无法解析时返回 null
     */
    private fun extractAiSplitObject(jsonStr: String?): String? {
        if (jsonStr.isNullOrBlank()) return null
        return try {
            val element = json.parseToJsonElement(jsonStr).jsonObject
            // Only the ai_split value is re-serialized, so the parser sees region_config and
            // timeout_ms at its top level; the result is null when the key is absent.
            element["ai_split"]?.toString()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 根据当前环境与特定 region，获取对应的特定 TCC 参数
     */
    fun getCurrentRegionConfig(channel: String): RegionSpecificConfig {
        val fullConfig = getConfig(channel)
        val regionKey = when (channel.lowercase()) {
            "internal" -> "cn"
            "global" -> "global"
            else -> "cn"
        }
        // A channel whose region key has no entry gets a default RegionSpecificConfig instead of
        // null.
        return fullConfig.regionConfig[regionKey] ?: RegionSpecificConfig()
    }
}
