package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.Collections;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.SetType;

/**
 * The SOCKS proxy (host:port) of a SOCKS connection, settable for the session with
 * "set socksproxy [-remotedns] host:port", where -remotedns has the proxy resolve host names.
 */
public final class SocksProxyProperty extends StringProperty {
    /**
     * The -remotedns option of set socksproxy; as a flag it takes no value.
     */
    public static final FlagProperty REMOTEDNS = new FlagProperty() {
        @Override
        public String getName() {
            return "REMOTEDNS";
        }
    };

    public static final SocksProxyProperty SOCKSPROXY = new SocksProxyProperty();

    private SocksProxyProperty() {
        super("SOCKSPROXY", null);
    }

    @Override
    public boolean matchesNull() {
        return false;
    }

    @Override
    public SetType getSetType() {
        // SETTABLE lets the value be set for the session, as in "set socksproxy host:port".
        return SetType.SETTABLE;
    }

    @Override
    public List<Property<?>> getOptions() {
        // REMOTEDNS is the only option this property accepts.
        return Collections.singletonList(REMOTEDNS);
    }
}
