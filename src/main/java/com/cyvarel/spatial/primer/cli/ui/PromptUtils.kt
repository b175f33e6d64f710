/*
 * Shows interactive CLI prompts: free text and file paths read through a JLine line reader, and
 * single or multiple choice menus driven by arrow keys in raw terminal mode. Each prompt opens its
 * own JLine terminal and closes it before returning, so no terminal state carries over between
 * calls. A predefined value skips prompting and is checked against the options, with a UsageError
 * on mismatch. Menus fall back to the plain prompts promptChoice and promptChoiceMultiple when the
 * terminal is not interactive, the CI variable is set, or JLine fails. Ctrl+C or Ctrl+D become
 * Clikt's Abort.
 */
package com.cyvarel.spatial.primer.cli.ui

import com.github.ajalt.clikt.core.Abort
import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.mordant.terminal.Terminal
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import org.jline.keymap.BindingReader
import org.jline.keymap.KeyMap
import org.jline.reader.Candidate
import org.jline.reader.Completer
import org.jline.reader.LineReader
import org.jline.reader.LineReaderBuilder
import org.jline.reader.ParsedLine
import org.jline.reader.UserInterruptException
import org.jline.reader.impl.completer.FileNameCompleter
import org.jline.terminal.TerminalBuilder
import org.jline.utils.InfoCmp

/**
 * Interactive UI utilities for the CLI wizard.
 */
object PromptUtils {
    /**
     * Marker printed in front of the title of a selection menu.
     */
    private const val SEL_LEADING_CHARACTERS = "[]"

    /**
     * Prompt for a file path with tab-completion.
     * @param baseDir If provided, completion is relative to this directory.
     */
    fun promptPath(
        message: String,
        default: String? = null,
        baseDir: File? = null,
    ): String? {
        // The terminal is opened per call and closed in the finally block, including on abort or
        // error.
        val terminal = TerminalBuilder.builder().build()
        val readerBuilder = LineReaderBuilder.builder().terminal(terminal)

        // The base-directory completer is used only for an existing directory; otherwise the plain
        // FileNameCompleter resolves against the current user.dir.
        if (baseDir != null && baseDir.exists() && baseDir.isDirectory) {
            readerBuilder.completer(BaseDirFileNameCompleter(baseDir))
        } else {
            readerBuilder.completer(FileNameCompleter())
        }

        val reader = readerBuilder.build()
        val prompt = if (default != null) "$message [$default]: " else "$message: "

        // user.dir is a process-wide system property, so it is saved here and written back in
        // finally; any other code reading it meanwhile sees the override.
        val oldUserDir = System.getProperty("user.dir")
        try {
            if (baseDir != null && baseDir.exists() && baseDir.isDirectory) {
                // The override is applied only for a valid baseDir, while the restore runs for any
                // non-null baseDir, which for an invalid one just writes back the same value.
                System.setProperty("user.dir", baseDir.absolutePath)
            }
            // Trimming makes an all-space answer count as empty.
            var preferedResult: String? =
                reader
                    .readLine(prompt)
                    .trim()
            // An empty answer becomes the default if there is one, else null; e.g. pressing Enter
            // at "Output [out.txt]: " returns "out.txt".
            if (preferedResult.isNullOrEmpty() && default != null) {
                preferedResult = default
            } else if (preferedResult.isNullOrEmpty()) {
                preferedResult = null
            }
            return preferedResult
        } catch (_: UserInterruptException) {
            // Ctrl+C is turned into Abort so Clikt ends the command; any other failure, such as
            // end of input, returns null like an empty answer without default.
            throw Abort()
        } catch (_: Exception) {
            return null
        } finally {
            if (baseDir != null) {
                System.setProperty("user.dir", oldUserDir)
            }
            try {
                // A close failure is swallowed so it cannot replace the value or exception already
                // on its way out.
                terminal.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * JLine-backed FileNameCompleter that resolves completion relative to a base directory.
     */
    class BaseDirFileNameCompleter(
        private val baseDir: File,
    ) : Completer {
        /**
         * All completion work is done by the delegate; this class only changes user.dir around
         * each call.
         */
        private val delegate = FileNameCompleter()

        override fun complete(
            reader: LineReader,
            line: ParsedLine,
            candidates: MutableList<Candidate>,
        ) {
            val oldUserDir = System.getProperty("user.dir")
            try {
                // The override lasts only for this completion call and is restored in finally even
                // if the delegate throws.
                System.setProperty("user.dir", baseDir.absolutePath)
                delegate.complete(reader, line, candidates)
            } finally {
                System.setProperty("user.dir", oldUserDir)
            }
        }
    }

    /**
     * Prompt for a single line of text with standard input.
     */
    fun promptText(
        message: String,
        default: String? = null,
    ): String? {
        val terminal = TerminalBuilder.builder().build()
        val reader = LineReaderBuilder.builder().terminal(terminal).build()
        val prompt = if (default != null) "$message [$default]: " else "$message: "

        try {
            var preferedResult: String? =
                reader
                    .readLine(prompt)
                    .trim()
            // Unlike promptPath, an empty answer yields the default directly, which may itself be
            // null.
            if (preferedResult.isNullOrEmpty()) {
                preferedResult = default
            }
            return preferedResult
        } catch (_: UserInterruptException) {
            throw Abort()
        } catch (_: Exception) {
            return null
        } finally {
            try {
                terminal.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Modern arrow-key-based single selection.
     */
    fun promptListSelection(
        text: String,
        options: Collection<String>,
        default: String? = null,
        predefined: String? = null,
        promptFunc: (String, String) -> String? = { t, d -> Terminal().prompt(t, default = d) },
    ): String {
        // A predefined value bypasses the terminal entirely and must match an option exactly.
        if (predefined != null) {
            if (!options.contains(predefined)) {
                throw UsageError("Invalid value '$predefined'. Available options: ${options.joinToString(", ")}")
            }
            return predefined
        }

        val mordantTerm = Terminal()
        // Any value of the CI variable, even an empty one, forces the plain prompt.
        val isNonInteractive =
            !mordantTerm.info.interactive ||
                System.getenv("CI") != null

        if (isNonInteractive) {
            // Fall back to a plain text prompt if not a real TTY or running in CI
            val textFallback = "$text (${options.joinToString("/")})"
            // With no default the first option is offered; with empty options and no default,
            // first() throws NoSuchElementException.
            val defaultFallback = default ?: options.first()
            return promptChoice(textFallback, options, defaultFallback, predefined, promptFunc)
        }

        // Declared outside try so the catch block can restore the terminal mode if setup or
        // reading fails.
        var terminal: org.jline.terminal.Terminal? = null
        var savedAttributes: org.jline.terminal.Attributes? = null
        try {
            terminal = TerminalBuilder.builder().build()
            // The cooked-mode attributes are captured before entering raw mode so Enter, Abort and
            // the catch block can put them back.
            savedAttributes = terminal.attributes
            terminal.enterRawMode()

            val reader = BindingReader(terminal.reader())
            val keys = KeyMap<String>()
            // Arrows are bound both from the terminfo capabilities and from the literal escape
            // sequences, so either form the terminal sends maps to UP or DOWN.
            keys.bind("UP", KeyMap.key(terminal, InfoCmp.Capability.key_up))
            keys.bind("DOWN", KeyMap.key(terminal, InfoCmp.Capability.key_down))
            // Enter is accepted as CR, LF or CRLF so any of these terminal line endings confirms.
            keys.bind("ENTER", "\r", "\n", "\r\n")
            keys.bind("UP", "\u001b[A")
            keys.bind("DOWN", "\u001b[B")
            // The Ctrl+C and Ctrl+D bytes are read as ordinary keys here and mapped to ABORT.
            keys.bind("ABORT", "\u0003", "\u0004")

            val writer = terminal.writer()
            val choicesList = options.toList()
            // A default missing from options gives index -1, clamped to 0; e.g. default "b" in [a,
            // b, c] starts the highlight on index 1.
            var currentOption = if (default != null) choicesList.indexOf(default) else -1
            if (currentOption < 0) currentOption = 0

            // The first draw clears nothing; later redraws move up size + 1 lines, one for the
            // title and one per option.
            printMenu(writer, text, choicesList, currentOption, 0)

            while (true) {
                // A null binding is skipped and the loop keeps reading.
                val op = reader.readBinding(keys) ?: continue
                when (op) {
                    "UP" -> {
                        // Moves up with wrap-around: with 3 options at index 0, (0 - 1 + 3) % 3 =
                        // 2, the last option.
                        currentOption = (currentOption - 1 + choicesList.size) % choicesList.size
                        printMenu(writer, text, choicesList, currentOption, choicesList.size + 1)
                    }
                    "DOWN" -> {
                        // Moves down with wrap-around, so the last option goes back to index 0.
                        currentOption = (currentOption + 1) % choicesList.size
                        printMenu(writer, text, choicesList, currentOption, choicesList.size + 1)
                    }
                    "ENTER" -> {
                        // At most one pending character is drained, such as the LF after a CR, so
                        // it does not leak into the next prompt.
                        try {
                            val nb = terminal.reader()
                            if (nb.ready()) {
                                nb.read()
                            }
                        } catch (_: Exception) {}

                        terminal.attributes = savedAttributes
                        // Clear menu and prompt and print resolved selection
                        writer.print("\u001b[${choicesList.size + 1}A")
                        writer.print("\u001b[J")
                        writer.print("$text: \u001b[36m[${choicesList[currentOption]}]\u001b[0m\n")
                        writer.flush()

                        terminal.close()
                        try {
                            // Resets the controlling tty's line settings through the shell after
                            // JLine is closed; start() does not wait for it, and any failure is
                            // ignored.
                            ProcessBuilder("sh", "-c", "stty icrnl sane < /dev/tty").start()
                        } catch (_: Exception) {}
                        return choicesList[currentOption]
                    }
                    "ABORT" -> {
                        // The Abort thrown here is caught by the catch below, which tries the
                        // restore again and then rethrows it.
                        terminal.attributes = savedAttributes
                        terminal.close()
                        throw Abort()
                    }
                }
            }
        } catch (e: Exception) {
            // Restore and close are attempted only when the terminal was built and its attributes
            // read, and errors here are swallowed.
            try {
                if (terminal != null && savedAttributes != null) {
                    terminal.attributes = savedAttributes
                    terminal.close()
                }
            } catch (_: Exception) {}

            // Abort is rethrown so a cancel is not turned into a fallback prompt.
            if (e is Abort) throw e

            // If interactive JLine mode fails, fall back to a plain text prompt
            val textFallback = "$text (${options.joinToString("/")})"
            val defaultFallback = default ?: options.first()
            // Any other failure in the menu, such as building the terminal, drops to the plain
            // text prompt.
            return promptChoice(textFallback, options, defaultFallback, predefined, promptFunc)
        }
    }

    /**
     * Modern arrow-key-based multiple selection.
     */
    @Throws(IOException::class)
    fun promptMultipleListSelection(
        text: String,
        options: Collection<String>,
        defaults: Collection<String> = emptyList(),
        predefined: Collection<String>? = null,
        promptFunc: (String, String) -> String? = { t, d -> Terminal().prompt(t, default = d) },
    ): List<String> {
        // Every predefined value is checked, and all unknown ones are listed together in the
        // error.
        if (predefined != null) {
            val invalid = predefined.filter { !options.contains(it) }
            if (invalid.isNotEmpty()) {
                throw UsageError("Invalid values ${invalid.joinToString(", ")}. Available options: ${options.joinToString(", ")}")
            }
            // Predefined values come back in their given order, with duplicates kept.
            return predefined.toList()
        }

        val mordantTerm = Terminal()
        val isNonInteractive =
            !mordantTerm.info.interactive ||
                System.getenv("CI") != null

        if (isNonInteractive) {
            val textFallback = "$text (${options.joinToString("/")}, comma separated)"
            // Defaults are offered as one comma-joined string, e.g. [a, c] becomes "a,c".
            val defaultFallback = defaults.joinToString(",")
            return promptChoiceMultiple(textFallback, options, defaultFallback, predefined, promptFunc)
        }

        var terminal: org.jline.terminal.Terminal? = null
        var savedAttributes: org.jline.terminal.Attributes? = null
        try {
            terminal = TerminalBuilder.builder().build()
            savedAttributes = terminal.attributes
            terminal.enterRawMode()

            val reader = BindingReader(terminal.reader())
            val keys = KeyMap<String>()
            keys.bind("UP", KeyMap.key(terminal, InfoCmp.Capability.key_up))
            keys.bind("DOWN", KeyMap.key(terminal, InfoCmp.Capability.key_down))
            keys.bind("ENTER", "\r", "\n", "\r\n")
            keys.bind("SPACE", " ")
            keys.bind("UP", "\u001b[A")
            keys.bind("DOWN", "\u001b[B")
            keys.bind("ABORT", "\u0003", "\u0004")

            val writer = terminal.writer()
            val choicesList = options.toList()
            val selectedIndices = mutableSetOf<Int>()

            // Defaults that are not among the options are silently dropped.
            defaults.forEach { option ->
                val idx = choicesList.indexOf(option)
                if (idx >= 0) selectedIndices.add(idx)
            }

            // The cursor always starts on the first option, whatever the defaults are.
            var currentOption = 0
            printMultipleMenu(writer, text, choicesList, selectedIndices, currentOption, 0)

            while (true) {
                val op = reader.readBinding(keys) ?: continue
                when (op) {
                    "UP" -> {
                        currentOption = (currentOption - 1 + choicesList.size) % choicesList.size
                        printMultipleMenu(writer, text, choicesList, selectedIndices, currentOption, choicesList.size + 1)
                    }
                    "DOWN" -> {
                        currentOption = (currentOption + 1) % choicesList.size
                        printMultipleMenu(writer, text, choicesList, selectedIndices, currentOption, choicesList.size + 1)
                    }
                    "SPACE" -> {
                        // Space toggles the option under the cursor in or out of the selection.
                        if (selectedIndices.contains(currentOption)) {
                            selectedIndices.remove(currentOption)
                        } else {
                            selectedIndices.add(currentOption)
                        }
                        printMultipleMenu(writer, text, choicesList, selectedIndices, currentOption, choicesList.size + 1)
                    }
                    "ENTER" -> {
                        try {
                            val nb = terminal.reader()
                            if (nb.ready()) {
                                nb.read()
                            }
                        } catch (_: Exception) {}

                        terminal.attributes = savedAttributes
                        // The result follows the set's insertion order, not option order; e.g.
                        // default c, then selecting a, returns [c, a].
                        val selected = selectedIndices.map { choicesList[it] }
                        // Clear menu and prompt and print resolved selection
                        writer.print("\u001b[${choicesList.size + 1}A")
                        writer.print("\u001b[J")
                        // An empty selection prints "[]" and returns an empty list.
                        writer.print("$text: \u001b[36m[${selected.joinToString(", ")}]\u001b[0m\n")
                        writer.flush()
                        terminal.close()
                        try {
                            ProcessBuilder("sh", "-c", "stty icrnl sane < /dev/tty").start()
                        } catch (_: Exception) {}
                        return selected
                    }
                    "ABORT" -> {
                        terminal.attributes = savedAttributes
                        terminal.close()
                        throw Abort()
                    }
                }
            }
        } catch (e: Exception) {
            try {
                if (terminal != null && savedAttributes != null) {
                    terminal.attributes = savedAttributes
                    terminal.close()
                }
            } catch (_: Exception) {}

            if (e is Abort) throw e

            // If interactive JLine mode fails, fall back to a plain text prompt
            val textFallback = "$text (${options.joinToString("/")}, comma separated)"
            val defaultFallback = defaults.joinToString(",")
            return promptChoiceMultiple(textFallback, options, defaultFallback, predefined, promptFunc)
        }
    }

    /**
     * Parses a comma-separated answer into option names and checks each one against the choices.
     */
    private fun promptChoiceMultiple(
        text: String,
        choices: Collection<String>,
        default: String,
        predefined: Collection<String>? = null,
        promptFunc: (String, String) -> String? = { t, d -> Terminal().prompt(t, default = d) },
    ): List<String> {
        if (predefined != null) {
            val invalid = predefined.filter { !choices.contains(it) }
            if (invalid.isNotEmpty()) {
                throw UsageError("Invalid values ${invalid.joinToString(", ")}. Available options: ${choices.joinToString(", ")}")
            }
            return predefined.toList()
        }

        // In CI no prompt is shown; the default string is split and returned without being checked
        // against choices.
        if (System.getenv("CI") != null) {
            return default.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        }
        // A null reply from promptFunc counts as accepting the default.
        val selected = promptFunc(text, default) ?: default
        // A blank answer also produces an empty list further down, since every item is filtered
        // out.
        if (selected.isBlank() && default.isBlank()) {
            return emptyList()
        }
        // Splits, trims and drops empty pieces; e.g. " a, ,b " becomes [a, b].
        val items = selected.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val invalid = items.filter { !choices.contains(it) }
        return if (invalid.isEmpty()) {
            items
        } else {
            // One unknown item rejects the whole answer; the method does not prompt again itself.
            throw UsageError("Invalid values ${invalid.joinToString(", ")}. Please try again. Available options: ${choices.joinToString(", ")}")
        }
    }

    /**
     * Helper to prompt user for a choice among options.
     */
    fun promptChoice(
        text: String,
        options: Collection<String>,
        default: String,
        predefined: String? = null,
        promptFunc: (String, String) -> String? = { t, d -> Terminal().prompt(t, default = d) },
    ): String {
        if (predefined != null) {
            if (!options.contains(predefined)) {
                throw UsageError("Invalid value '$predefined'. Available options: ${options.joinToString(", ")}")
            }
            return predefined
        }
        // A null reply from promptFunc counts as accepting the default.
        val selected = promptFunc(text, default) ?: default

        // The match is exact and case-sensitive.
        if (options.contains(selected)) {
            return selected
        } else {
            // Handle non-interactive environments (e.g., CI)
            if (System.getenv("CI") != null) {
                // In CI an invalid answer becomes the default if it is valid, else the first
                // option, else the default unchanged even though it is not an option.
                return if (options.contains(default)) {
                    default
                } else if (options.isNotEmpty()) {
                    options.first()
                } else {
                    default
                }
            }
            // Use UsageError so Clikt handles the error message cleanly
            throw UsageError("Invalid value '$selected'. Please try again. Available options: ${options.joinToString(", ")}")
        }
    }

    /**
     * Draws the single-choice menu. clearLines must equal the number of lines from the previous
     * draw so the redraw overwrites it in place.
     */
    private fun printMenu(
        writer: PrintWriter,
        title: String,
        choices: List<String>,
        currentOption: Int,
        clearLines: Int,
    ) {
        if (clearLines > 0) {
            // Moves the cursor up clearLines rows, then erases from there to the end of the
            // screen.
            writer.print("\u001b[${clearLines}A")
            writer.print("\u001b[J")
        }
        val optionLabel = "$SEL_LEADING_CHARACTERS $title"
        // Each line ends in CR LF, so the cursor returns to column 0 and each line counts as one
        // row for the next clear.
        writer.print("$optionLabel\r\n")
        choices.forEachIndexed { index, choice ->
            if (index == currentOption) {
                // The current row is cyan with a "> " marker; other rows get two spaces so the
                // labels stay aligned.
                writer.print("\u001b[36m> $choice\u001b[0m\r\n")
            } else {
                writer.print("  $choice\r\n")
            }
        }
        writer.flush()
    }

    /**
     * Draws the checkbox menu with the same clearing rule as printMenu: the title line plus one
     * line per choice.
     */
    private fun printMultipleMenu(
        writer: PrintWriter,
        title: String,
        choices: List<String>,
        selectedIndices: Set<Int>,
        currentOption: Int,
        clearLines: Int,
    ) {
        if (clearLines > 0) {
            writer.print("\u001b[${clearLines}A")
            writer.print("\u001b[J")
        }
        val optionLabel = "$SEL_LEADING_CHARACTERS $title (Use Space to select, Enter to confirm)"
        writer.print("$optionLabel\r\n")
        choices.forEachIndexed { index, choice ->
            val isSelected = selectedIndices.contains(index)
            val isCurrent = index == currentOption
            // Selection and cursor are independent, so a row can be current and unchecked, e.g. ">
            // [ ] b".
            val prefix = if (isSelected) "[x]" else "[ ]"
            if (isCurrent) {
                writer.print("\u001b[36m> $prefix $choice\u001b[0m\r\n")
            } else {
                writer.print("  $prefix $choice\r\n")
            }
        }
        writer.flush()
    }
}
