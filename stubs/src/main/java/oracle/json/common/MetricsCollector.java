package oracle.json.common;

/**
 * Stands in for the vendor JSON library's MetricsCollector. The callers only create it and hand
 * it to the document store; nothing is collected.
 */
public class MetricsCollector {
}
