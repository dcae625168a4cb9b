package oracle.dbtools.plugin.api.logging;

/** The log handed to plug-ins; nothing logs through it yet. */
public interface Log {
}
