/*
 * Builds two lookup tables at class load, one in Markdown and one plain, that map an identifier (a
 * command, option or function name) to a list of help texts, and serves them through getHelp and
 * getAllHelp. buildHelpMap fills a map in a fixed order: hand-written command entries, a compact
 * command table, the option groups, sum and prod, then the function groups. Option and function
 * rows pass through addHelps, which gives a key one entry per syntax row followed by a "See also"
 * block; CreateTable renders that block as a table of the row's whole group. All text goes through
 * MarkdownBuilder with the same markdown flag, and plainDescription removes "**" bold markers for
 * the plain variant.
 */
package tordarex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class HelpProvider {
  /**
   * Markdown output keeps the text as is; plain output removes every "**", so "The reporting
   * threshold for **presolve_eps** changes" becomes "The reporting threshold for presolve_eps
   * changes". Other characters, such as the Unicode symbols in the random-function formulas, pass
   * through in both modes.
   */
  private static String plainDescription(String text, boolean markdown) {
    return markdown ? text : text.replace("**", "");
  }

  /**
   * Registers help for built-in functions from three groups of rows, each row being { key, syntax,
   * description }. One see-also text, made of all three group tables, is shared by every function
   * key, so help for "abs" also carries the random and string function tables. Runs last in
   * buildHelpMap, after sum and prod were put.
   */
  private static void addFunctionsHelps(Map<String, List<String>> map, boolean markdown) {
    // Some keys repeat where a function has several forms: "ctime", "round" and "trunc" each
    // appear twice, and addHelps collects both forms under one key in the order listed here.
    String[][] arithmeticFunctions = {
        { "abs", "abs(x)", "Returns the absolute value of x." },
        { "acos", "acos(x)", "Returns the arc cosine of x." },
        { "acosh", "acosh(x)", "Returns the inverse hyberbolic cosine of x." },
        { "alias", "alias(v)", "Alias of model entity v." },
        { "asin", "asin(x)", "Returns the arc sine of x." },
        { "asinh", "asinh(x)", "Returns the inverse hyberbolic sine of x." },
        { "atan", "atan(x)", "Returns the arc tangent of x." },
        { "atan2", "atan2(x,y)", "Returns the inverse tangent (tan^-1(y/x))." },
        { "atanh", "atanh(x)", "Returns the inverse hyperbolic tangent of x." },
        { "ceil", "ceil(x)", "Returns the smallest integer greater than or equal to x." },
        { "ctime", "ctime", "Current time as string." },
        { "ctime", "ctime(t)", "Time t as string." },
        { "cos", "cos(x)", "Returns the cosine of x (in radians)." },
        { "exp", "exp(x)", "Returns e raised to the power of x." },
        { "floor", "floor(x)", "Returns the largest integer less than or equal to x." },
        { "log", "log(x)", "Returns the natural logarithm of x." },
        { "log10", "log10(x)", "Returns the  logarithm in base 10 of x." },
        { "max", "max(x1, x2, ...)", "Returns the maximum value among its arguments." },
        { "min", "min(x1, x2, ...)", "Returns the minimum value among its arguments." },
        { "precision", "precision(x,n)", "Returns x rounded to n significant decimal digits." },
        { "round", "round(x,n)", "Returns x rounded to n digits past decimal point." },
        { "round", "round(x)", "Returns x rounded to an integer." },
        { "sin", "sin(x)", "Returns the sine of x (in radians)." },
        { "sinh", "sinh(x)", "Returns the hyperbolic sine of x (in radians)." },
        { "sqrt", "sqrt(x)", "Returns the square root of x." },
        { "tan", "tan(x)", "Returns the tangent of x (in radians)." },
        { "tanh", "tanh(x)", "Returns the hyperbolic tangent of x (in radians)." },
        { "time", "time()", "Returns the current time in seconds." },
        { "trunc", "trunc(x,n)", "Returns x truncated to n digits past decimal point." },
        { "trunc", "trunc(x)", "Returns x truncated to an integer." } };
    // These descriptions are density or distribution formulas with Unicode characters and no "**",
    // so plain and Markdown outputs show the same description text.
    String[][] randomFunctions = {
        { "Beta", "Beta(a, b)", "density(x) = x^{a-1}(1-x)^{b-1}/(Γ(a)Γ(b)/Γ(a+b)),  x in [0, 1]" },
        { "Cauchy", "Cauchy()", "density(x) = 1/(π(1+x²))" },
        { "Exponential", "Exponential()", "density(x) = e^{-x},  x > 0" },
        { "Gamma", "Gamma(a)", "density(x) = x^{a-1}e^{-x} / Γ(a),  x ≥ 0,  a > 0" },
        { "Irand224", "Irand224()", "integer uniform on [0, 2²⁴)" },
        { "Normal", "Normal(μ, σ)", "normal distribution with mean μ, variance σ" },
        { "Normal01", "Normal01()", "normal distribution with mean 0, variance 1" },
        { "Poisson", "Poisson(μ)", "probability(k) = e^{-μ}μ^k/k!,  k = 0, 1, ..." },
        { "Uniform", "Uniform(m, n)", "uniform on [m, n)" },
        { "Uniform01", "Uniform01()", "uniform on [0, 1)" } };
    // Keys in this group are whole syntax strings such as "substr(s, m, n)" or "s & t", so a
    // lookup must pass that exact text, not the bare function name.
    String[][] stringFunctions = {
        { "s & t", "s & t", "concatenate strings s and t" },
        { "num(s)", "num(s)",
            "convert string s to number; error if stripping leading and trailing white space does not yield a valid decimal number" },
        { "num0(s)", "num0(s)",
            "strip leading white space, and interpret as much as possible of s as a number, but do not raise error" },
        { "ichar(s)", "ichar(s)", "Unicode value of the first character in string s" },
        { "char(n)", "char(n)", "string representation of character n; inverse of ichar" },
        { "length(s)", "length(s)", "length of string s" },
        { "substr(s, m, n)", "substr(s, m, n)",
            "n character substring of s starting at position m; if n omitted, rest of string" },
        { "sprintf(f, exprlist_opt)", "sprintf(f, exprlist_opt)", "format arguments according to format string fmt" },
        { "match(s, re)", "match(s, re)", "starting position of regular expression re in s, or 0 if not found" },
        { "sub(s, re, repl)", "sub(s, re, repl)",
            "substitute repl for the first occurrence of regular expression re in s" },
        { "gsub(s, re, repl)", "gsub(s, re, repl)",
            "substitute repl for all occurrences of regular expression re in s" } };

    // The see-also text is built once before any key is registered, and this same String becomes
    // the last element of every function key's list; the blank lines keep the three rendered
    // tables apart.
    String seealso = "See also:\n\n";
    seealso += CreateTable(arithmeticFunctions, "Arithmetic functions", "Function", markdown);
    seealso += "\n\n";
    seealso += CreateTable(randomFunctions, "Random functions", "Function", markdown);
    seealso += "\n\n";
    seealso += CreateTable(stringFunctions, "String manipulation functions", "Function", markdown);

    addHelps(map, arithmeticFunctions, seealso, markdown);
    addHelps(map, randomFunctions, seealso, markdown);
    addHelps(map, stringFunctions, seealso, markdown);
  }

  /**
   * Registers help for options in eleven groups. Unlike functions, each group gets its own
   * see-also text because addOptionsHelp is called once per group, so the help for "presolve_eps"
   * ends with the presolve table only.
   */
  private static void addOptionsHelps(Map<String, List<String>> map, boolean markdown) {
    // The syntax column carries the value letter and default, e.g. "display_width n (default 79)",
    // and becomes both the code title of the key's entry and the first cell of the group table.
    String[][] display_command_options = {
        { "display_1col", "display_1col n (default 20)",
            "Whether to display params in one or multiple columns" },
        { "display_eps", "display_eps r (default 0)",
            "The smallest magnitude that should be displayed as nonzero" },
        { "display_max_2d_cols", "display_max_2d_cols n (default 0)",
            "The maximum number of columns in a multiple-column (2-dimensional) param display" },
        { "display_precision", "display_precision n (default 6)",
            "The maximum number of significant digits shown in displayed numbers" },
        { "display_round", "display_round n (default \"\")",
            "The number of digits shown relative to the decimal point in displayed numbers, overriding" },
        { "display_set_1col", "display_set_1col n (default 0)",
            "Whether to display sets in one or multiple columns" },
        { "display_transpose", "display_transpose n (default 0)",
            "Whether to transpose 2-dimensional tables" },
        { "display_width", "display_width n (default 79)",
            "The maximum number of characters in each line of display output" },
        { "gutter_width", "gutter_width n (default 3)",
            "The number of spaces between columns in display output" },
        { "omit_zero_cols", "omit_zero_cols b (default 0)",
            "Whether to omit columns that are all zeros" },
        { "omit_zero_rows", "omit_zero_rows b (default 0)",
            "Whether to omit rows that are all zeros" } };

    // The "\\_display" text is a literal backslash and underscore; plainDescription removes only
    // "**", so the plain output keeps the backslash as well.
    String[][] other_formatting_options = {
        { "csvdisplay_header", "csvdisplay_header b (default 1)",
            "When to display a header line at the beginning out output from the csvdisplay command" },
        { "csvdisplay_precision", "csvdisplay_precision n (default 0)",
            "The number of significant digits in numerical values written by the csvdisplay and \\_display" },
        { "csvdisplay_restrict", "csvdisplay_restrict n (default \"\")",
            "Whether the csvdisplay command issues an error message when asked to display multiple" },
        { "csvdisplay_round", "csvdisplay_round n (default \"\")",
            "The number of digits shown relative to the decimal point in numerical values written by the" },
        { "expand_precision", "expand_precision n (default 0)",
            "The number of significant digits shown in numerical values written by the expand command" },
        { "expand_round", "expand_round n (default \"\")",
            "The number of digits shown relative to the decimal point in coefficients and constants in the" },
        { "format_range_errmsg", "format_range_errmsg s (default \" \")",
            "Out-of-range error indicator for formatted printing" },
        { "MD_precision", "MD_precision n (default 0)",
            "The number of significant digits in numerical values written by AMPL’s -M and -D command-line" },
        { "print_precision", "print_precision n (default 0)",
            "The number of significant digits in numerical values written by the print command" },
        { "print_round", "print_round n (default \"\")",
            "The number of digits shown relative to the decimal point in numerical values written by the" },
        { "print_separator", "print_separator s (default \" \")",
            "The character string that separates values written on each line of print command output" } };

    // Several descriptions here mark an option name with "**", which stays in Markdown output and
    // is stripped by plainDescription for plain output, both in the entry and in the table cell.
    String[][] presolve_options = {
        { "constraint_drop_tol", "constraint_drop_tol r (default 0)",
            "Whether to change presolve behavior to avoid a subtle issue apparently caused by roundoff error" },
        { "infeas_clear", "infeas_clear n (default 1)",
            "Whether to allow a solve or write command to proceed with sending a problem to the solver," },
        { "presolve", "presolve n (default 10)", "Maximum number of passes in AMPL’s presolve phase" },
        { "presolve_assoc", "presolve_assoc n (default 7)",
            "Whether to simplify constants in certain nonlinear contexts during presolve" },
        { "presolve_eps", "presolve_eps r (default 0)", "The presolve feasibility tolerance" },
        { "presolve_epsmax", "presolve_epsmax r (default 1e-5)",
            "The reporting threshold for **presolve_eps** changes" },
        { "presolve_fixeps", "presolve_fixeps r (default 0)", "The presolve fixing tolerance" },
        { "presolve_fixepsmax", "presolve_fixepsmax r (default 1e-5)",
            "The reporting threshold for **presolve_fixeps** changes" },
        { "presolve_inteps", "presolve_inteps r (default 1e-6)", "The presolve integrality tolerance" },
        { "presolve_intepsmax", "presolve_intepsmax r (default 1e-5)",
            "The reporting threshold for **presolve_inteps** changes" },
        { "presolve_logfile", "presolve_logfile s (default \"\")", "Destination for presolve log" },
        { "presolve_warnings", "presolve_warnings n (default 5)", "The presolve message limit" },
        { "project_fixed_vars", "project_fixed_vars n (default 1)",
            "How to handle a variable that is fixed to a value outside of its bounds" },
        { "show_presolve_messages", "show_presolve_messages b (default 1)", "Whether to show presolve messages" },
        { "var_bounds", "var_bounds n (default 1)",
            "Which presolve bounds on variables to send to the solver" } };

    // "auxfiles" and "(solver)_auxfiles" are separate keys with identical syntax and description,
    // so both get the same entry text and the group table lists that syntax twice.
    String[][] solve_options = {
        { "auxfiles", "auxfiles s, (solver)_auxfiles s (default \"\")",
            "List of auxiliary (additional) files of variable or constraint names, to be written when a problem" },
        { "(solver)_auxfiles", "auxfiles s, (solver)_auxfiles s (default \"\")",
            "List of auxiliary (additional) files of variable or constraint names, to be written when a problem" },
        { "dual_initial_guesses", "dual_initial_guesses b (default 1)",
            "Whether to send to the solver the current dual values for the constraints" },
        { "linelim", "linelim b (default 1)",
            "How to handle defined variables whose defining expression is a linear function of other variables" },
        { "nl_comments", "nl_comments b (default 0)",
            "Whether to add comments to the problem files that AMPL writes for solvers" },
        { "nl_permute", "nl_permute n (default 3)",
            "Whether to permute variables and constraints so that solvers see the nonlinear ones first" },
        { "outopt", "outopt s (default \"\")",
            "Argument to the write command, which creates an AMPL problem (" },
        { "output_precision", "output_precision n (default 0)",
            "The maximum number of significant digits that AMPL uses to represent numbers in the problem" },
        { "pl_bigM", "pl_bigM r (default 1e6)",
            "Large constant used in linearizing an AMPL piecewise-linear function of a variable" },
        { "pl_linearize", "pl_linearize b (default 1)",
            "Whether to replace each appearance of the AMPL piecewise-linear operator <<" },
        { "relax_integrality", "relax_integrality b (default 0)",
            "Whether to relax the integrality of variables in the problem" },
        { "reset_initial_guesses", "reset_initial_guesses b (default 0)",
            "Whether to send to the solver the current values of the variables" },
        { "send_statuses", "send_statuses b (default 1)",
            "Whether to send simplex basis status information to the solver" },
        { "send_suffixes", "send_suffixes n (default 3)",
            "Whether to send or receive suffix values when running solvers:" },
        { "solver", "solver s", "The name of the solver to be invoked" },
        { "substout", "substout b (default 0)",
            "Whether to communicate certain constraints as defined variables rather than as explicit constraints" }
    };

    String[][] solve_message_options = {
        { "bad_subscripts", "bad_subscripts n (default 3)", "Limit on number of invalid subscript combinations reported" },
        { "compl_warn", "compl_warn n (default 1)",
            "Whether to warn of non-square systems of complementarity constraints" },
        { "gentimes", "gentimes b (default 0)",
            "Whether to display detailed time and memory statistics for generating individual AMPL model" },
        { "show_stats", "show_stats n (default 0)",
            "Whether to display statistics of the current problem instance" },
        { "show_write_files", "show_write_files n (default 0)",
            "Whether the write command reports the name of the file it writes:" },
        { "solver_msg", "solver_msg b (default 1)",
            "Whether to show the solver’s brief message summarizing its results" },
        { "strict_ineq_warn", "strict_ineq_warn n (default 1)",
            "How to handle > and < constraints" },
        { "times", "times b (default 0)",
            "Whether to display detailed time and memory statistics for the major AMPL execution phases" } };

    // The boundtol rows also wrap option names in "**", handled the same way as in the presolve
    // group.
    String[][] result_options = { { "abs_boundtol", "abs_boundtol r1 (default 0)",
        "Tolerances for whether a constraint eliminated by presolve should be considered active (tight) in" },
        { "rel_boundtol", "rel_boundtol r (default 0)",
            "Relative tolerance for whether a constraint eliminated by presolve should be considered active" },
        { "boundtol_max", "boundtol_max r (default 1e-5)",
            "Whether to report changes to **abs_boundtol** or **rel_boundtol** that would affect the deduced dual" },
        { "show_boundtol", "show_boundtol b (default 1)",
            "Whether to report changes to **abs_boundtol** or **rel_boundtol** that would affect the deduced dual" },

        { "objective_precision", "objective_precision n (default 10)",
            "The maximum number of significant digits shown in the objective value reported by the solver’s" },
        { "solution_precision", "solution_precision n (default \"\")",
            "The maximum number of significant digits in solution values returned by solvers" },
        { "solution_round", "solution_round n (default \"\")",
            "The number of digits relative to the decimal point in solution values returned by solvers," } };

    String[][] execution_options = { { "allow_NaN", "allow_NaN b (default 0)",
        "How to handle numerical evaluation errors (such as division by 0 or log of a negative number) that" },
        { "ampl_include", "ampl_include s (default \".\")",
            "Directory (or folder) where AMPL looks for files referenced in model, data, include, and" },
        { "Cautions", "Cautions n (default 1)", "How to handle caution messages" },
        { "cmdtrace", "cmdtrace b (default 0)", "Whether to display command trace information" },
        { "eexit", "eexit n (default -10)",
            "Number of statement error messages or presolve warnings to show" },
        { "shell_exitcode_max", "shell_exitcode_max n (default 65536)",
            "Threshold shell_exitcode value for aborting compound commands" },
        { "shell_exitignore", "shell_exitignore n (default 0)",
            "Threshold value for suppressing the “exit code _e_ ” message displayed by the AMPL shell" },
        { "single_step", "single_step n (default 0)",
            "Whether to run scripts in single-step mode, which automatically returns control to the command" },
        { "single_step_cmdno", "single_step_cmdno n (default 0)",
            "Command number at which to turn on single-step mode" },
        { "solve_exitcode_max", "solve_exitcode_max n (default 0)",
            "Threshold solve_exitcode value for aborting compound commands" },
        { "stdin_offset", "stdin_offset b (default 0)",
            "Whether to report input offset and command number in error messages for commands, when" } };

    String[][] file_options = { { "log_data", "log_data b (default 0)",
        "Whether statements read in data mode are echoed to the AMPL log file" },
        { "log_file", "log_file s (default \"\")",
            "Name of a log file, to which subsequent AMPL commands and responses to commands are" },
        { "log_model", "log_model b (default 0)",
            "Whether statements read in model mode are echoed to the AMPL log file" },
        { "OPTIONS_IN", "OPTIONS_IN s (default \"\")",
            "Name of a option setting file that AMPL reads and executes at startup" },
        { "OPTIONS_INOUT", "OPTIONS_INOUT s (default \"\")",
            "Name of an option setting file that AMPL reads and executes at startup, and writes at shutdown" },
        { "OPTIONS_OUT", "OPTIONS_OUT s (default \"\")",
            "Name of an option setting file that AMPL writes at shutdown" },
        { "shell_env_file", "shell_env_file s (default \"\")",
            "Name of a file to which a list of current AMPL options and their values is written before execution" },
        { "TMPDIR", "TMPDIR s (default \"\")",
            "Location to which AMPL’s temporary problem (" } };

    String[][] library_options = { { "AMPLFUNC", "AMPLFUNC s (default \"\")",
        "Names of external AMPL function libraries currently in use" },
        { "ampl_funclibs", "ampl_funclibs s (default -)",
            "Names of external AMPL function libraries currently in use" },
        { "ampl_libpath", "ampl_libpath s",
            "Directory/folder in which AMPL looks for external function libraries" },
        { "libmap_32_64", "libmap_32_64 b (default 1)",
            "How libraries are handled when there are 32-bit and 64-bit variants" },
        { "load_funcdcl", "load_funcdcl n (default 0)", "When imported functions are implicitly declared:" } };

    // Each prompt row has an empty description, so each entry paragraph and each Description cell
    // here receives an empty string.
    String[][] prompt_options = {
        { "cmdprompt1", "cmdprompt1 s (default \"%s ampl: \")", "" },
        { "cmdprompt2", "cmdprompt2 s (default \"%s ampl? \")", "" },
        { "dataprompt1", "dataprompt1 s (default \"ampl data: \")", "" },
        { "dataprompt2", "dataprompt2 s (default \"ampl data? \")", "" },
        { "insertprompt", "insertprompt s (default \"<%d>\")", "" },
        { "prompt1", "prompt1 s (default \"ampl: \")", "" },
        { "prompt2", "prompt2 s (default \"ampl? \")", "" } };

    String[][] miscellaneous_options = {
        { "convert_logical_to_algebraic", "convert_logical_to_algebraic b (default 1)",
            "Whether constraints that appear to be logical constraints because they are surrounded by" },
        { "integer_markers", "integer_markers b (default 1)",
            "Whether to mark integer variables in MPS files created by AMPL’s write command" },
        { "lazy", "lazy b (default 0)",
            "Whether to treat = (or :=) in a param statement as equivalent to default, so that values are" },
        { "mpsfile_numwidth", "mpsfile_numwidth n (default 12)",
            "Width of numeric fields in MPS files created by AMPL’s write command" },
        { "outarg_warn", "outarg_warn b (default 1)",
            "Whether to warn of unexpected behavior of output arguments of imported functions" },
        { "randparam_warn", "randparam_warn b (default 1)",
            "Whether to display a warning message when a param statement specifies random" },
        { "randseed", "randseed n (default 1)", "Seed value for AMPL’s random number generator" },
        { "table_debug", "table_debug n (default \"\")",
            "Instructions for writing and reading AMPL text-format database tables, for use in debugging" },
        { "table_debug_template", "table_debug_template s (default \"%.dbtab\")",
            "Instructions for writing and reading AMPL text-format database tables, for use in debugging" },
        { "table_errbreak", "table_errbreak n (default 0)", "How read table and write table commands handle errors" },
        { "version", "version s", "Version description of the AMPL process currently running" } };

    // Groups are registered in this order; a key listed in two groups would keep the first group's
    // see-also block last, with the later entry inserted before it by addHelps.
    addOptionsHelp(map, display_command_options, "Display Command Options", markdown);
    addOptionsHelp(map, other_formatting_options, "Other Formatting Options", markdown);
    addOptionsHelp(map, presolve_options, "Presolve Options", markdown);
    addOptionsHelp(map, solve_options, "Solve Options", markdown);
    addOptionsHelp(map, solve_message_options, "Solve Message Options", markdown);
    addOptionsHelp(map, result_options, "Result Options", markdown);
    addOptionsHelp(map, execution_options, "Execution Options", markdown);
    addOptionsHelp(map, file_options, "File Options", markdown);
    addOptionsHelp(map, library_options, "Library Options", markdown);
    addOptionsHelp(map, prompt_options, "Prompt Options", markdown);
    addOptionsHelp(map, miscellaneous_options, "Miscellaneous Options", markdown);
  }

  /**
   * Builds the see-also text for one option group, a "See also:" line followed by that group's
   * table, then registers each row of the group with that text through addHelps.
   */
  private static void addOptionsHelp(Map<String, List<String>> map, String[][] optionData, String title,
      boolean markdown) {
    String seealso = "See also:\n\n";
    seealso += CreateTable(optionData, title, "Option", markdown);
    addHelps(map, optionData, seealso, markdown);
  }

  /**
   * Renders rows of { key, syntax, description } as a titled two-column table headed by header and
   * "Description", using a level-4 title. The key in row[0] is not used; the syntax string names
   * each row. With markdown on, the syntax is wrapped in backticks, e.g. `abs(x)`; with it off,
   * the syntax is written bare. Rows appear in array order.
   */
  private static String CreateTable(String[][] optionData, String title, String header, boolean markdown) {
    MarkdownBuilder builder = new MarkdownBuilder(markdown);
    builder.addTitle(title, 4);
    builder.startTable(header, "Description");

    for (String[] row : optionData) {
      // row = { identifier, syntax, description }
      String name = markdown ? ("`" + row[1] + "`") : row[1];
      // The description cell goes through plainDescription too, so a plain-mode table carries no
      // "**" markers.
      builder.addTableRow(name, plainDescription(row[2], markdown));
    }

    builder.endTable();

    return builder.build();
  }

  /**
   * Adds one help entry per row under the row's key, a code title of the syntax tagged "ampl" plus
   * a paragraph of the description. A new key gets the two-element list [entry, seealso]. For a
   * known key whose list has more than one element, the entry is inserted before the last one;
   * with "ctime" listed twice this yields [ctime entry, ctime(t) entry, see-also]. A known key
   * whose list has zero or one element gets the entry appended and no see-also block is added.
   */
  private static void addHelps(Map<String, List<String>> map, String[][] optionData, String seealso,
      boolean markdown) {
    for (String[] option : optionData) {
      String description = new MarkdownBuilder(markdown)
          .addCodeTitle(option[1], "ampl")
          .addParagraph(plainDescription(option[2], markdown))
          .build();

      // A key can already be present from an earlier row with the same key in this or another
      // group, or from entries buildHelpMap added before this call.
      if (map.containsKey(option[0])) {
        List<String> l = map.get(option[0]);
        if (l.size() > 1) {
          // Inserting at size() - 1 keeps whatever is currently last in last place; for lists
          // created below that is the see-also text.
          l.add(l.size() - 1, description);
        } else {
          l.add(description);
        }
      } else {
        // Capacity 2 fits the entry plus the see-also text; a later row for the same key grows the
        // list.
        ArrayList<String> contents = new ArrayList<>(2);
        contents.add(description);
        contents.add(seealso);
        map.put(option[0], contents);
      }
    }
  }

  /**
   * Both maps are built during class initialization by running buildHelpMap once per mode, so
   * later calls only read them. Collections.unmodifiableMap blocks put and remove on the map, but
   * the lists it hands out are the ArrayLists built here, not wrapped views.
   */
  private static final Map<String, List<String>> helpMapMarkdown = Collections
      .unmodifiableMap(buildHelpMap(true));
  /**
   * Built with markdown false, so CreateTable leaves syntax without backticks and plainDescription
   * strips "**" from every description.
   */
  private static final Map<String, List<String>> helpMapPlain = Collections
      .unmodifiableMap(buildHelpMap(false));

  /**
   * Fills the map in an order the result depends on: hand-written command entries, commandData,
   * options, then sum and prod, then functions. Entries added earlier to a key stay ahead of later
   * ones, and the put calls for "sum" and "prod" replace whatever list those keys held at that
   * point.
   */
  private static Map<String, List<String>> buildHelpMap(boolean markdown) {
    Map<String, List<String>> map = new HashMap<>();
    // Returns the key's existing list, or creates, stores and returns an empty ArrayList, so
    // repeated calls for "cd" add to one list and its two entries keep the order written.
    Function<String, List<String>> ensureList = key -> map.computeIfAbsent(key,
        k -> new ArrayList<>());

    // Keys written out here may include spaces and placeholders, e.g. "commands <filename>" and
    // "read table", and getHelp matches them only by exact string. These lists get no see-also
    // block.
    ensureList.apply("cd").add(new MarkdownBuilder(markdown)
        .addCodeTitle("cd ", "ampl")
        .addParagraph("Shows the current working directory.")
        .build());

    ensureList.apply("cd").add(new MarkdownBuilder(markdown)
        .addCodeTitle("cd <dirname>", "ampl")
        .addParagraph("Change current working directory to the one specified.")
        .build());

    ensureList.apply("commands <filename>").add(new MarkdownBuilder(markdown)
        .addCodeTitle("commands <filename>", "ampl")
        .addParagraph("Include the file specified.")
        .build());

    ensureList.apply("data").add(new MarkdownBuilder(markdown)
        .addCodeTitle("data", "ampl")
        .addParagraph("Switch to data mode.")
        .build());

    ensureList.apply("data <filename>").add(new MarkdownBuilder(markdown)
        .addCodeTitle("data <filename>", "ampl")
        .addParagraph("Include the data file specified.")
        .build());

    ensureList.apply("display").add(new MarkdownBuilder(markdown)
        .addCodeTitle("display <entity> [<entity> ...]", "ampl")
        .addParagraph(
            "Display the value(s) of one or more model entities (variables, parameters, sets, etc.).")
        .build());

    ensureList.apply("display").add(new MarkdownBuilder(markdown)
        .addCodeTitle("display <expression>", "ampl")
        .addParagraph("Display the value of an arbitrary expression.")
        .build());

    ensureList.apply("include").add(new MarkdownBuilder(markdown)
        .addCodeTitle("include <filename>", "ampl")
        .addParagraph("Include the contents of a file as AMPL code.")
        .build());

    // "include" and "include <filename>" are distinct keys, each holding its own single entry.
    ensureList.apply("include <filename>").add(new MarkdownBuilder(markdown)
        .addCodeTitle("include <filename>", "ampl")
        .addParagraph("Include the file specified.")
        .build());

    ensureList.apply("let").add(new MarkdownBuilder(markdown)
        .addCodeTitle("let <var> := <value>", "ampl")
        .addParagraph("Assign a value to a variable or parameter.")
        .build());

    ensureList.apply("let").add(new MarkdownBuilder(markdown)
        .addCodeTitle("let <indexingexpr>[...] := <expr>", "ampl")
        .addParagraph("Assign a value to an indexed variable or parameter.")
        .build());

    ensureList.apply("model").add(new MarkdownBuilder(markdown)
        .addCodeTitle("model", "ampl")
        .addParagraph("Switch to model mode.")
        .build());

    ensureList.apply("model").add(new MarkdownBuilder(markdown)
        .addCodeTitle("model <filename>", "ampl")
        .addParagraph("Include the model specified.")
        .build());

    ensureList.apply("option").add(new MarkdownBuilder(markdown)
        .addCodeTitle("option <option-name> <value>", "ampl")
        .addParagraph("Set the value of an AMPL option.")
        .build());

    ensureList.apply("option").add(new MarkdownBuilder(markdown)
        .addCodeTitle("option <option-name>;", "ampl")
        .addParagraph("Display the current value of an AMPL option.")
        .build());

    ensureList.apply("print").add(new MarkdownBuilder(markdown)
        .addCodeTitle("print <expression>", "ampl")
        .addParagraph("Print the value of an expression or entity.")
        .build());

    ensureList.apply("printf").add(new MarkdownBuilder(markdown)
        .addCodeTitle("printf <format-string> [, <expr1>, ...]", "ampl")
        .addParagraph("Print formatted output using a format string and expressions.")
        .build());

    ensureList.apply("read").add(new MarkdownBuilder(markdown)
        .addCodeTitle("read <filename>", "ampl")
        .addParagraph("Read AMPL commands or data from a file.")
        .build());

    ensureList.apply("read table").add(new MarkdownBuilder(markdown)
        .addCodeTitle("read table <table-name>", "ampl")
        .addParagraph("Read data from a table into AMPL.")
        .build());

    ensureList.apply("solve").add(new MarkdownBuilder(markdown)
        .addCodeTitle("solve", "ampl")
        .addParagraph("Solve the current model instance using the default solver.")
        .build());

    ensureList.apply("solve").add(new MarkdownBuilder(markdown)
        .addCodeTitle("solve <subproblem>", "ampl")
        .addParagraph("Solve a named subproblem (if defined).")
        .build());

    ensureList.apply("write table").add(new MarkdownBuilder(markdown)
        .addCodeTitle("write table <table-name>", "ampl")
        .addParagraph("Write data from AMPL to a table.")
        .build());

    // Rows are { key, description }, with the key also used as the code title, so these entries
    // show no argument syntax. Keys already filled above, such as "print", "printf", "read" and
    // "solve", get one more entry at the end; "solve" ends with three entries, the two above and
    // then "send current instance to a solver and retrieve solution".
    String[][] commandData = {
        { "call", "invoke imported function" },
        { "check", "perform all check commands" },
        { "close", "close file" },
        { "delete", "delete model entities" },
        { "drop", "drop a constraint or objective" },
        { "end", "end input from current input file" },
        { "environ", "set environment for a problem instance" },
        { "exit", "exit AMPL with status value" },
        { "expand", "show expansion of model entities" },
        { "fix", "freeze a variable at its current value" },
        { "load", "load dynamic function library" },
        { "objective", "select an objective to be optimized" },
        { "print", "print model entities and expressions unformatted" },
        { "printf", "print model entities and expressions formatted" },
        { "problem", "define or switch to a named problem" },
        { "purge", "remove model entities" },
        { "quit", "terminate AMPL" },
        { "read", "take input from a file" },
        { "redeclare", "change declaration of entity" },
        { "reload", "reload dynamic function library" },
        { "remove", "remove file" },
        { "reset", "reset specified entities to their initial state" },
        { "restore", "undo a drop command" },
        { "shell", "temporary escape to operating system to run commands" },
        { "show", "show names of model entities" },
        { "snapshot", "save current state of model entities" },
        { "solexpand", "show expansion as seen by solver" },
        { "solution", "import variable values as if from a solver" },
        { "solve", "send current instance to a solver and retrieve solution" },
        { "update", "allow updating data" },
        { "unfix", "undo a fix command" },
        { "unload", "unload dynamic function library" },
        { "write", "write out a problem instance" },
        { "xref", "show dependencies among entities" },
    };

    // Each pass goes through ensureList, so a new key gets a fresh list and a known key is
    // appended to.
    for (String[] entry : commandData) {
      String key = entry[0];
      String desc = entry[1];
      ensureList.apply(key).add(new MarkdownBuilder(markdown)
          .addCodeTitle(key, "ampl")
          .addParagraph(desc)
          .build());
    }

    // Options come after all commands; any key already present at this point would take the
    // existing-key branch of addHelps instead of getting a fresh [entry, see-also] list.
    addOptionsHelps(map, markdown);

    // "sum" and "prod" each get one entry with a code example after the paragraph and no see-also
    // block; map.put replaces any earlier list under that key rather than appending to it.
    List<String> sumHelp = new ArrayList<>();
    sumHelp.add(new MarkdownBuilder(markdown)
        .addCodeTitle("sum {indexing-expr} expr", "ampl")
        .addParagraph("Returns the sum of the expression over the specified indexing expression.")
        .addCode("sum{i in 1..100} (a[i]+b[i])")
        .build());
    map.put("sum", sumHelp);

    List<String> prodHelp = new ArrayList<>();
    prodHelp.add(new MarkdownBuilder(markdown)
        .addCodeTitle("prod {indexing} expr", "ampl")
        .addParagraph("Returns the product of the expression over the specified set.")
        .addCode("prod{i in 1..100} a[i]")
        .build());
    map.put("prod", prodHelp);

    // Functions come after the sum and prod puts, so a function key equal to "sum" or "prod" would
    // be added to those lists through addHelps rather than replacing them.
    addFunctionsHelps(map, markdown);

    // Returns the mutable HashMap; the static fields wrap it before it is shared.
    return map;
  }

  /**
   * Looks up an identifier in the map for the requested mode and returns its help texts in the
   * order they were added, with the see-also block last for option and function keys. Returns null
   * for an unknown key; every stored list is non-null, so null only means absence. A null
   * identifier also yields null, as HashMap accepts null keys and none is stored. The returned
   * list is the stored one, not a copy.
   */
  public static List<String> getHelp(String identifier, boolean markdown) {
    Map<String, List<String>> map = markdown ? helpMapMarkdown : helpMapPlain;
    if (!map.containsKey(identifier)) {
      return null;
    }
    return map.get(identifier);
  }

  /**
   * Always returns the Markdown map; the plain map is reachable only one key at a time through
   * getHelp.
   */
  public static Map<String, List<String>> getAllHelp() {
    return helpMapMarkdown;
  }
}
