package nds.io;

/**
 * Stand-in for the Portal's plug-in registered under an alias.
 */
public interface AliasPlugin {
	String getAlias();
}
