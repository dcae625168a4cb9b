package oracle.json.common;

/**
 * Stands in for the vendor JSON library's DistinctValue, the element type of the document store's
 * distinct results. The callers use no member of it.
 */
public class DistinctValue {
}
