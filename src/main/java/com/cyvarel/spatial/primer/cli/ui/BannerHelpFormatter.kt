package com.cyvarel.spatial.primer.cli.ui

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.output.HelpFormatter
import com.cyvarel.spatial.primer.cli.context.GlobalContext

class BannerHelpFormatter(private val delegate: HelpFormatter) : HelpFormatter {
  override fun formatHelp(
    error: UsageError?,
    prolog: String,
    epilog: String,
    parameters: List<HelpFormatter.ParameterHelp>,
    programName: String
  ): String {
    // Hide the generate-completion subcommand from the help output
    val filteredParams = parameters.filter {
      !(it is HelpFormatter.ParameterHelp.Subcommand && it.name == "generate-completion")
    }

    // Filtering happens before delegation, so the delegate never sees the hidden subcommand; the
    // error, prolog, epilog and program name pass through unchanged.
    val delegatedHelp = delegate.formatHelp(error, prolog, epilog, filteredParams, programName)

    if (GlobalContext.isJsonMode) {
      return delegatedHelp
    }

    if (Banner.hasPrinted) {
      return delegatedHelp
    }

    return Banner.rendered() + "\n" + delegatedHelp
  }
}
