package oracle.dbtools.url.mapping;

/** Maps a URL prefix to what serves it; a request's mapping is its {@code URLMapping} service. */
public interface URLMapping {
}
