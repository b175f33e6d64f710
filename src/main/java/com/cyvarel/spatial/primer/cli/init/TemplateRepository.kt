/*
 * Reports which templates exist for each SDK type of a template version by scanning
 * TemplateManager's storage directory, with a built-in table as fallback. getTemplates fills a
 * per-version cache on the first request. A top-level folder holding filelist.txt is a flat
 * template whose type is inferred from its name; any other folder is an SDK group whose template
 * subfolders are listed under the group's name. The public queries read the cached map and consult
 * the built-in table for types or names the scan lacked.
 */
package com.cyvarel.spatial.primer.cli.init

import com.cyvarel.spatial.primer.cli.template.TemplateManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * 模板仓库
 * - 从本地模板存储目录扫描可用模板
 * - 缓存结果以避免重复文件系统访问
 */
object TemplateRepository {

    /** 扫描时不应视为 SDK 类型的特殊目录名称 */
    private val EXCLUDED_FOLDERS = setOf("app", "lib", "module", "project", "gradle")

    /** 在找不到本地模板时使用的回退硬编码模板 */
    private val hardcodedTemplates = mapOf(
        "primer" to listOf("planar", "volumetric", "stage"),
        "spatial" to listOf("planar", "volumetric", "stage"),
        "android" to listOf("compose")
    )

    /** 按版本缓存已加载的模板 */
    private val cache = mutableMapOf<String, Map<String, List<String>>>()

    /**
     * 从磁盘或缓存获取模板。
     *
     * @param minorVersion 模板版本（如 "0.11"）
     * @return sdkType 到可用模板名称的映射
     */
    private fun getTemplates(minorVersion: String = "0.11"): Map<String, List<String>> {
        // The result, fallback included, is kept per version for the life of the process, so
        // templates extracted later are not seen by later calls with the same version.
        return cache.getOrPut(minorVersion) {
            val templatesMap = mutableMapOf<String, MutableList<String>>()

            try {
                val templateStorageBase = TemplateManager.getTemplateStorageDir(minorVersion)

                // 检查模板目录是否存在，如果不存在则使用回退
                if (!Files.exists(templateStorageBase) || !Files.isDirectory(templateStorageBase)) {
                    return@getOrPut hardcodedTemplates
                }

                // 扫描模板目录结构
                scanTemplates(templateStorageBase, templatesMap)
            } catch (_: Exception) {
                // 如果任何操作失败，使用回退
                return@getOrPut hardcodedTemplates
            }

            // 如果未找到本地模板，使用回退
            if (templatesMap.isEmpty()) {
                // A scan that found folders but no recognizable templates also falls back, so this
                // function never returns an empty map.
                hardcodedTemplates
            } else {
                // 将列表去重并排序
                templatesMap.mapValues { (_, templates) ->
                    templates.distinct().sorted()
                }
            }
        }
    }

    /**
     * 扫描模板目录结构：
     * 支持两种布局：
     * 1) 扁平布局：{minor}/{templateName}/filelist.txt
     *    - 通过命名约定推断 SDK 类型
     * 2) SDK 分组布局：{minor}/{sdkType}/{templateName}/filelist.txt
     */
    private fun scanTemplates(basePath: Path, templatesMap: MutableMap<String, MutableList<String>>) {
        if (!Files.exists(basePath) || !Files.isDirectory(basePath)) {
            return
        }

        // use closes the directory stream from Files.list; the exclusion set applies only at this
        // top level, not inside SDK group folders.
        Files.list(basePath).use { entries ->
            entries
                .filter { Files.isDirectory(it) && !EXCLUDED_FOLDERS.contains(it.name) }
                .forEach { entry ->
                    if (isTemplateRoot(entry)) {
                        addFlatTemplate(entry.name, templatesMap)
                    } else {
                        // A folder without filelist.txt is treated as an SDK group even if it
                        // holds no templates, in which case it adds nothing.
                        scanSdkGroupedTemplates(entry, templatesMap)
                    }
                }
        }
    }

    /**
     * 检查目录是否是包含 filelist.txt 的模板根目录。
     */
    private fun isTemplateRoot(path: Path): Boolean {
        val filelist = path.resolve("filelist.txt")
        return Files.exists(filelist)
    }

    /**
     * 通过名称约定将扁平模板目录添加到映射中：
     * - "compose"：属于 android 类型
     * - 模板以 "-editor" 结尾：属于 spatial 类型
     * - 匹配已知的 primer 类型："planar", "volumetric", "stage"
     */
    private fun addFlatTemplate(templateName: String, templatesMap: MutableMap<String, MutableList<String>>) {
        val sdkType = inferSdkType(templateName)
        if (sdkType != null) {
            templatesMap.getOrPut(sdkType) { mutableListOf() }.add(templateName)
        }
    }

    /**
     * 从模板名称推断 SDK 类型：
     * - "compose" -> "android"
     * - "*-editor" -> "spatial"
     * - "planar" / "volumetric" / "stage" -> "primer"
     * - 其他 -> null（无法推断）
     */
    private fun inferSdkType(templateName: String): String? {
        // Checks run in order, and unrecognized flat names return null, so they are dropped rather
        // than listed.
        return when {
            templateName == "compose" -> "android"
            templateName.endsWith("-editor") -> "spatial"
            templateName in setOf("planar", "volumetric", "stage") -> "primer"
            else -> null
        }
    }

    /**
     * 扫描一个 SDK 组目录以获取其模板。
     */
    private fun scanSdkGroupedTemplates(sdkPath: Path, templatesMap: MutableMap<String, MutableList<String>>) {
        val sdkType = sdkPath.name
        Files.list(sdkPath).use { templateDirs ->
            templateDirs
                .filter { Files.isDirectory(it) && isTemplateRoot(it) }
                .forEach { templatePath ->
                    templatesMap.getOrPut(sdkType) { mutableListOf() }.add(templatePath.name)
                }
        }
    }

    /** 获取可用 SDK 类型（primer, spatial, android 等） */
    fun getAvailableSdkTypes(minorVersion: String = "0.11"): Set<String> {
        val templates = getTemplates(minorVersion)
        return if (templates.isEmpty()) hardcodedTemplates.keys else templates.keys
    }

    /** 获取特定 SDK 类型的可用模板 */
    fun getTemplatesForSdk(sdkType: String, minorVersion: String = "0.11"): List<String> {
        // The scanned list is used first, and the built-in one only when the scan had no entry for
        // the type. For example, if the scan found only android, primer still yields planar,
        // volumetric and stage.
        return getTemplates(minorVersion)[sdkType] ?: hardcodedTemplates[sdkType] ?: emptyList()
    }

    /** 验证 SDK 类型和模板模式组合是否有效 */
    fun isValid(sdkType: String, templateMode: String, minorVersion: String = "0.11"): Boolean {
        val templates = getTemplates(minorVersion)
        // A name is accepted if either the scanned or the built-in list has it, so built-in names
        // stay valid even when they are absent on disk.
        return templates[sdkType]?.contains(templateMode) == true ||
               hardcodedTemplates[sdkType]?.contains(templateMode) == true
    }

    /** 获取所有可能的组合（sdkType/template） */
    fun getAllCombinations(minorVersion: String = "0.11"): List<String> {
        val templates = getTemplates(minorVersion)
        // Unlike isValid, this uses only the cached map; for example, {primer=[planar, stage]}
        // gives primer/planar and primer/stage.
        return templates.flatMap { (sdk, modes) ->
            modes.map { mode -> "$sdk/$mode" }
        }
    }
}
