/*
 * Defines the CLOUDCONFIG property, whose value is a WalletValue built from a file path. It can be
 * set for the session by SET, and a connector type cannot match while it is unset. The single
 * shared instance is CLOUDCONFIG.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.io.File;
import java.text.MessageFormat;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.RawPropertyValues;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.SetType;

/**
 * The cloud wallet archive (a zip file) a wallet connection needs, settable for the session with
 * "set cloudconfig FILE".
 */
public final class CloudConfigProperty implements Property<WalletValue> {
    public static final CloudConfigProperty CLOUDCONFIG = new CloudConfigProperty();

    private CloudConfigProperty() {
    }

    @Override
    public String getName() {
        return "CLOUDCONFIG";
    }

    @Override
    public boolean matchesNull() {
        // False means a connector type depending on this property is not chosen when no cloud
        // config was given.
        return false;
    }

    @Override
    public SetType getSetType() {
        return SetType.SETTABLE;
    }

    /**
     * A file that is not there gives CLOUD_INVALID.
     */
    @Override
    public WalletValue createValue(ScriptRunnerContext ctx, RawPropertyValues rawValues, Consumer<String> errors) {
        Object raw = rawValues.get(getName());
        if (raw == null) {
            return null;
        }
        // The raw value may be a relative path; the error message shows the absolute one, resolved
        // against the working directory.
        File file = new File(raw.toString());
        // isFile is false both for a directory and for a path that does not exist, so both report
        // CLOUD_INVALID; the file's contents are not checked here.
        if (!file.isFile()) {
            errors.accept(MessageFormat.format(Messages.getString(Messages.Key.CLOUD_INVALID), file.getAbsolutePath()));
            return null;
        }
        return new WalletValue(file);
    }
}
