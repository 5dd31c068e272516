package tordarex.sampl.sema;

/**
 * Supplies the directories searched for files named by include, model and data commands.
 */
public interface IncludeDirProvider {
	/**
	 * Returns the directories separated by "\n". Null or an empty string means the working
	 * directory is used.
	 */
	String getIncludes();
}
