package oracle.dbtools.plugin.api.routes;

/** The path template a request matched. */
public interface PathTemplateMatch {

    /** The matched template's name. */
    String name();
}
