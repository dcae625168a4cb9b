package oracle.json.common;

import jakarta.json.Json;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParserFactory;

/**
 * Stands in for the vendor JSON library's JsonFactoryProvider: hands out the jakarta.json
 * generator and parser factories (parsson) with default settings.
 */
public class JsonFactoryProvider {

    private final JsonGeneratorFactory generatorFactory = Json.createGeneratorFactory(null);
    private final JsonParserFactory parserFactory = Json.createParserFactory(null);

    public JsonGeneratorFactory getGeneratorFactory() {
        return generatorFactory;
    }

    public JsonParserFactory getParserFactory() {
        return parserFactory;
    }
}
