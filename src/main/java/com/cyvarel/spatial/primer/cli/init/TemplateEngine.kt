/*
 * Loads a named template text and fills it from a context map. openStream looks first in the
 * version's local storage directory, then in the classpath under /templates/, and finally asks
 * TemplateManager to download the templates and looks again. render reads the stream as UTF-8 and
 * passes the text to process. process handles sections, then inverted sections, then variables,
 * and recurses into the bodies of blocks it keeps.
 */
package com.cyvarel.spatial.primer.cli.init

import com.cyvarel.spatial.primer.cli.template.TemplateManager
import java.io.InputStream
import java.nio.file.Files

/**
 * 模板引擎
 * - 从本地模板存储目录读取模板
 * - 从 classpath 资源读取模板（/templates/）
 * - 用上下文渲染占位符
 */
class TemplateEngine {

    /**
     * 根据模板名称返回输入流。
     * 查找顺序：
     * 1) 从本地模板存储目录读取
     * 2) 从 classpath 资源读取（/templates/）
     * 3) 如果模板不可用，下载并提取模板
     *
     * @param templateName 模板名称
     * @param minorVersion 模板版本（如 "0.11"）
     * @return 模板输入流
     */
    fun openStream(templateName: String, minorVersion: String = "0.11"): InputStream {
        // 尝试 1：从本地模板目录读取
        val templateDir = TemplateManager.getTemplateStorageDir(minorVersion)
        val localTemplate = templateDir.resolve(templateName)

        // A local file wins over a bundled resource of the same name, so extracted templates take
        // precedence over the classpath copy.
        if (Files.exists(localTemplate)) {
            return Files.newInputStream(localTemplate)
        }

        // 尝试 2：从 classpath 资源读取
        val resourceStream = this.javaClass.getResourceAsStream("/templates/$templateName")
        if (resourceStream != null) {
            return resourceStream
        }

        // 尝试 3：如果本地和资源均不可用，尝试获取或下载
        try {
            // A download happens only when TemplateManager reports the version missing; if the
            // version is present but this file is absent, control falls through to the final
            // throw.
            if (TemplateManager.isTemplateAvailableLocally(minorVersion).not()) {
                TemplateManager.downloadAndExtractTemplates(minorVersion = minorVersion)
                // 下载后重新尝试读取
                val templatesDir = TemplateManager.getTemplateStorageDir(minorVersion)
                val downloadedTemplate = templatesDir.resolve(templateName)
                if (Files.exists(downloadedTemplate)) {
                    return Files.newInputStream(downloadedTemplate)
                }
            }
        } catch (e: Exception) {
            // 下载失败，抛出错误
            throw IllegalStateException("Template not found: $templateName in $templateDir or resources: ${e.message}", e)
        }

        throw IllegalStateException("Template not found: $templateName in $templateDir or resources")
    }

    /**
     * 渲染模板，将占位符替换为上下文值。
     * @param templateName 模板名称
     * @param context 替换变量
     * @param minorVersion 模板版本（如 "0.11"）
     * @return 渲染后的字符串
     */
    fun render(templateName: String, context: Map<String, Any?>, minorVersion: String = "0.11"): String {
        // use closes the stream before processing begins, and the bytes are decoded as UTF-8
        // regardless of the platform default.
        val template = openStream(templateName, minorVersion).use { it.readBytes().toString(Charsets.UTF_8) }
        return process(template, context)
    }

    /**
     * 处理模板:
     * 1. 处理 {{#section}}...{{/section}} 块
     * 2. 处理 {{^section}}...{{/section}} 反向块
     * 3. 替换 {{variable}} 为值
     */
    internal fun process(template: String, context: Map<String, Any?>): String {
        var result = template

        // 处理章节块: {{#key}}...{{/key}}
        val sectionRegex = Regex("\\{\\{#(\\w+)\\}\\}([\\s\\S]*?)\\{\\{/\\1\\}\\}")
        // The lazy body and the \1 back-reference pair each opening tag with the first closing tag
        // of the same key. For example, with kotlin=true, {{#kotlin}}x{{name}}{{/kotlin}} keeps
        // x{{name}}, and the recursive call fills in the variable.
        result = sectionRegex.replace(result) { matchResult ->
            val key = matchResult.groupValues[1]
            val content = matchResult.groupValues[2]
            val value = context[key]
            if (isTruthy(value)) {
                process(content, context) // 递归处理块内容
            } else {
                ""
            }
        }

        // 处理反向章节: {{^key}}...{{/key}}
        val invertedSectionRegex = Regex("\\{\\{\\^(\\w+)\\}\\}([\\s\\S]*?)\\{\\{/\\1\\}\\}")
        result = invertedSectionRegex.replace(result) { matchResult ->
            val key = matchResult.groupValues[1]
            val content = matchResult.groupValues[2]
            val value = context[key]
            if (!isTruthy(value)) {
                process(content, context) // 递归处理块内容
            } else {
                ""
            }
        }

        // 处理变量: {{variable}}
        val variableRegex = Regex("\\{\\{(\\w+)\\}\\}")
        // Variables are replaced last, so tags inside dropped blocks are never substituted; a
        // missing key or null value becomes an empty string, and a tag with non-word characters
        // such as {{a.b}} is left untouched.
        result = variableRegex.replace(result) { matchResult ->
            val key = matchResult.groupValues[1]
            context[key]?.toString() ?: ""
        }

        return result
    }

    private fun isTruthy(value: Any?): Boolean {
        // Only null, false, empty strings and empty collections are falsy; anything else,
        // including 0 or an empty Map, counts as true.
        return when (value) {
            null -> false
            is Boolean -> value
            is String -> value.isNotEmpty()
            is Collection<*> -> value.isNotEmpty()
            else -> true
        }
    }
}
