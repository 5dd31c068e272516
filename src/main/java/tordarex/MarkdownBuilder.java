package tordarex;

import java.util.ArrayList;
import java.util.List;

/**
 * Accumulates hover and completion text; with markdown off, the same calls produce plain text
 * without fences, hashes or backticks.
 */
public class MarkdownBuilder {
    private final StringBuilder sb = new StringBuilder();
    private final boolean markdown;

    public MarkdownBuilder() {
        this(true);
    }

    public MarkdownBuilder(boolean markdown) {
        this.markdown = markdown;
    }

    /**
     * Adds a code block with the given code and language.
     *
     * @param code the code as a String
     * @param language the language of the code block (e.g., "java", "python", etc.)
     * @return the MarkdownBuilder instance for chaining
     */
    public MarkdownBuilder addCodeTitle(String code, String language) {
        if (markdown) {
            sb.append("```");
            if (language != null && !language.isEmpty()) {
                sb.append(language);
            }
            sb.append("\n").append(code).append("\n```").append("\n\n");
        } else {
            sb.append(code).append("\n\n");
        }
        return this;
    }

    /**
     * Adds a title with the specified level.
     *
     * @param text  the title text
     * @param level the title level (1 for #, 2 for ##, etc.)
     * @return the MarkdownBuilder instance for chaining
     */
    public MarkdownBuilder addTitle(String text, int level) {
        if (markdown) {
            // Level 2 gives "## text"; a level of 0 or less leaves only the leading space.
            for (int i = 0; i < level; i++) {
                sb.append("#");
            }
            sb.append(" ");
        }
        sb.append(text).append("\n");
        return this;
    }

    /**
     * Adds a paragraph of text.
     *
     * @param text the paragraph text
     * @return the MarkdownBuilder instance for chaining
     */
    public MarkdownBuilder addParagraph(String text) {
        sb.append(text).append("\n\n");
        return this;
    }

    /**
     * Adds a line showing the given measure unit.
     *
     * @param unit the unit as a String
     * @return the MarkdownBuilder instance for chaining
     */
    public MarkdownBuilder addUnit(String unit) {
        if (markdown) {
            sb.append("**Unit:** `").append(unit).append("`").append("\n\n");
        } else {
            sb.append("Unit: ").append(unit).append("\n\n");
        }
        return this;
    }

    /**
     * Adds inline code.
     *
     * @param code the inline code as a String
     * @return the MarkdownBuilder instance for chaining
     */
    public MarkdownBuilder addCode(String code) {
        if(markdown) {
            sb.append("`").append(code).append("`");
        } else {
            sb.append(code);
        }
        return this;
    }

    /**
     * Adds a bullet list.
     *
     * @param items an array of list items as Strings
     * @return the MarkdownBuilder instance for chaining
     */
    public MarkdownBuilder addList(String[] items) {
        for (String item : items) {
            sb.append("- ").append(item).append("\n");
        }
        sb.append("\n");
        return this;
    }

    /**
     * Finalizes and returns the built Markdown or plain text string.
     *
     * @return the complete Markdown or plain text String
     */
    public String build() {
        // Trimming drops the trailing blank lines each block appends, so the result never ends
        // with "\n\n".
        return sb.toString().trim();
    }

    // --- Table support ---

    private String[] tableHeaders = null;
    private List<String[]> tableRows = null;

    /**
     * Starts building a table (Markdown or plain text).
     * @param headers the column headers
     */
    public MarkdownBuilder startTable(String... headers) {
        // Starting a new table discards rows of a table that was started but not ended.
        this.tableHeaders = headers;
        this.tableRows = new ArrayList<>();
        return this;
    }

    /**
     * Adds a row to the table.
     * @param cells the cell values
     */
    public MarkdownBuilder addTableRow(String... cells) {
        // Rows are only accepted between startTable and endTable.
        if (this.tableRows == null) {
            throw new IllegalStateException("Call startTable() before addTableRow().");
        }
        this.tableRows.add(cells);
        return this;
    }

    /**
     * Ends the current table and appends it to the builder.
     */
    public MarkdownBuilder endTable() {
        // Without a started table this call adds nothing.
        if (this.tableRows == null) return this;
        if (markdown) {
            // Markdown table
            StringBuilder table = new StringBuilder();
            // Header row
            for (String h : tableHeaders) {
                // Cells are trimmed; the separator row has one column per header, independent of
                // row lengths.
                table.append("|").append(h.trim()).append(" ");
            }
            table.append("|\n");
            // Separator row
            for (int i = 0; i < tableHeaders.length; i++) {
                table.append("|---");
            }
            table.append("|\n");
            // Data rows
            for (String[] row : tableRows) {
                for (String cell : row) {
                    table.append("|").append(cell.trim()).append(" ");
                }
                table.append("|\n");
            }
            sb.append(table).append("\n");
        } else {
            // Nicely aligned plain text table
            // Find max length in first column for padding
            int firstColumnWidth = tableHeaders[0].length();
            for (String[] row : tableRows) {
                // Example: header "Name" and rows "x" and "longname" give width 8, so "x" is
                // padded to 8 characters before the three-space gap.
                firstColumnWidth = Math.max(firstColumnWidth, row[0].length());
            }
            // Header
            sb.append(padRight(tableHeaders[0], firstColumnWidth)).append(otherColumns(tableHeaders)).append("\n");
            // Data rows
            for (String[] row : tableRows) {
                sb.append(padRight(row[0], firstColumnWidth)).append(otherColumns(row)).append("\n");
            }
            sb.append("\n");
        }
        // Reset for next table
        this.tableRows = null;
        this.tableHeaders = null;
        return this;
    }

    /**
     * The cells after the first, each after a three-space gap; "" for a one-column row.
     */
    private static String otherColumns(String[] cells) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < cells.length; i++) sb.append("   ").append(cells[i]);
        return sb.toString();
    }

    /**
     * Pads with spaces up to n characters; strings already n or longer are returned unchanged.
     */
    private static String padRight(String s, int n) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n) sb.append(' ');
        return sb.toString();
    }
}
