package oracle.json.common;

/**
 * Stands in for the vendor JSON library's DocumentCodecFactory: the base of factories that hand
 * out DocumentCodecs, holding the JSON factory provider the codecs use.
 */
@SuppressWarnings("rawtypes")
public abstract class DocumentCodecFactory {

    protected JsonFactoryProvider factoryProvider;

    public DocumentCodecFactory() {
    }

    public DocumentCodecFactory(JsonFactoryProvider factoryProvider) {
        this.factoryProvider = factoryProvider;
    }

    public void setFactoryProvider(JsonFactoryProvider factoryProvider) {
        this.factoryProvider = factoryProvider;
    }

    public abstract DocumentCodec getCodec();
}
