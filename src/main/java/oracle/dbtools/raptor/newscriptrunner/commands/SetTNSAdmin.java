/*
 * Handles the SET TNS command and the SHOW TNS family of aliases, which locate tnsnames entries.
 * SET TNS stores a directory in the oracle.net.tns_admin system property, or clears it with OFF.
 * SHOW TNS reads that same property, plus any cloud wallet in the connection context's property
 * values, to report the lookup locations in use and the aliases they provide. With the tnsping
 * form, each TCP entry is also probed by opening a JDBC connection to its URL, and the outcome is
 * reported.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.jdbc.tns.TNSEntry;
import oracle.dbtools.jdbc.tns.TNSNames;
import oracle.dbtools.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.CommonServices;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorTypeCache;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.CloudConfigProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.WalletValue;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;
import oracle.jdbc.pool.OracleDataSource;

/**
 * Serves as a command listener for SET TNS and as a show command; needsDatabase returns false, so
 * SHOW TNS works without a connection.
 */
@Restricted(level = Restricted.Level.R4)
public class SetTNSAdmin extends CommandListener implements IShowCommand {

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		// Matches "set tns ..." with whitespace removed, so "SET TNS" and "set  tns" both reach
		// here; the original text is then split on runs of whitespace.
		if(cmd.getLoweredTrimmedNoWhitespaceSQL().startsWith("settns")) {
			// The original text is used rather than the lowered one so a directory path keeps its
			// case; parts[0] and parts[1] are SET and TNS, so at least one more token is needed.
			String[] parts = cmd.getSQLOrig().trim().split("\\s+");
			if(parts.length < 3) {
				ctx.write(Messages.getString("TNS_USAGE"));
				return true;
			}
			// OFF sets the property to an empty string rather than removing it, and handleShow
			// treats an empty value the same as an unset one.
			if(parts[2].equalsIgnoreCase("off")) {
				System.setProperty("oracle.net.tns_admin", "");
			} else {
				// Tokens from index 2 on are rejoined with single spaces so a path containing
				// spaces survives the split, though runs of spaces inside it collapse: 'set tns
				// /opt/my  dir' yields '/opt/my dir'.
				StringBuilder sb = new StringBuilder();
				for(int i = 2; i < parts.length; i++) {
					sb.append(parts[i]).append(" ");
				}
				File f = new File(sb.toString().trim());
				// Only an existing directory is accepted; a missing path or a plain file leaves
				// the property unchanged and reports the path resolved against the working
				// directory.
				if(f.exists() && f.isDirectory()) {
					ctx.write(MessageFormat.format(Messages.getString("TNS_LOCATION"), sb.toString().trim())+"\n");
					System.setProperty("oracle.net.tns_admin", sb.toString().trim());	
				} else {
					ctx.write(MessageFormat.format(Messages.getString("TNS_INVALID"), f.getAbsolutePath())+"\n");
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}


	@Override
	public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		
		// Splits on single whitespace characters; probing is enabled only for exactly two tokens
		// whose second is tnsping, so 'show tns' lists entries without pinging them.
		String[] bits = cmd.getSql().trim().split("\\s");

		boolean pingDB = bits.length == 2 && bits[1].equalsIgnoreCase("tnsping");

		ArrayList<TCPTNSEntry> entries = TNSHelper.getTNSEntries();
		ArrayList<String> usedLocations = new ArrayList<String>();
		TNSNames tnsNames = null;
		
		// The connection context is shared per script context, so a cloud config set earlier in
		// the session is seen here.
		PropertyValues properties = CommonServices.get(ConnectorTypeCache.class).getConnectionContext(ctx).getContextPropertyValues();

		// A wallet archive brings its own tnsnames; its location is listed first among the used
		// locations, and its aliases are merged in writeEntries.
		WalletValue cloudWallet = CloudConfigProperty.CLOUDCONFIG.getValue(properties);
		if (cloudWallet != null) {
			OracleWalletArchive walletArchive = cloudWallet.getArchive();
			tnsNames = walletArchive != null ? walletArchive.getTNSNames() : null;
			if(tnsNames != null) {
				String archiveLocation = cloudWallet.getLocation();
				
				String message = MessageFormat.format(Messages.getString("CLOUD_LOCATION"), archiveLocation);
				ctx.write(message);
				usedLocations.add(archiveLocation);				
			}
		} 		
		
		// An explicit tns_admin value replaces the lookup list entirely; otherwise every lookup
		// location except the last is printed, numbered from 1, and the last is recorded as used.
		String tnsAdminLocation = System.getProperty("oracle.net.tns_admin");
		if(tnsAdminLocation !=null && tnsAdminLocation.length() > 0) {
			String message = MessageFormat.format(Messages.getString("TNS_LOCATION"), tnsAdminLocation);
			ctx.write(message);
			usedLocations.add(tnsAdminLocation);				
		} else {
			Iterator<String> it = TNSHelper.getTNSLookupLocations().keySet().iterator();
			int i =1;
			ctx.write("\n");
			ctx.write(underline(Messages.getString("TNS_LOOKUP_LOCATIONS"), "\n"));
			ctx.write("\n");
				while(it.hasNext()) {
				String key = it.next();
				if(it.hasNext()) {
					ctx.write(MessageFormat.format("{0}.  {1}\n\t{2}\n", i, key, TNSHelper.getTNSLookupLocations().get(key)));
					i++;
				} else {
					// the last lookup location is the one in effect
					usedLocations.add(TNSHelper.getTNSLookupLocations().get(key));		
				}
			}
		}
		ctx.write("\n");
		// The heading is singular only for exactly one location: a wallet plus tns_admin gives 2
		// and the plural key, tns_admin alone gives 1.
		ctx.write(underline(Messages.getString(usedLocations.size() != 1 ? "TNS_LOOKUP_LOCATIONS_USED" : "TNS_LOOKUP_LOCATION_USED"), "\n"));
		ctx.write("\n");
		int i=1;
		for (String location : usedLocations) {
			ctx.write(MessageFormat.format("{0}.  {1}\n", i, location));
			i++;
		}
		writeEntries(ctx, entries, tnsNames, pingDB);
		
		return true;
	}

	@Override
	public String[] getShowAliases() {
		return new String[]{"tns","tnsadmin","tns_admin","tnsping"};
	}
	
	@Override
	public boolean needsDatabase() {
		return false;
	}
	@Override
	public boolean inShowAll() {
		return true;
	}
	

	/**
	 * Resolves an alias through TNSHelper and probes its JDBC URL, returning the same text SHOW
	 * TNSPING prints for an entry.
	 */
	public static String test(String entry_name) {
		return testURL(TNSHelper.getEntry(entry_name).getJDBCUrl());
	}
	
    /**
     * Connects through OracleDataSource using only the URL and classifies the outcome. On success
     * nothing is appended, so the result is an empty string; each error code handled below maps to
     * one message key, prefixed with a tab, and any other code gets the generic message with the
     * code and URL.
     */
    private static String testURL(String url) {
    	StringBuilder sb = new StringBuilder();
        Connection pconnection = null;
        long ping = 0;
        long start = 0;
        try {
			OracleDataSource ods = new OracleDataSource();
			ods.setURL(url);
			// start is taken just before connecting, so the latency measured in the 1017 branch
			// covers only the connect attempt.
			start = System.currentTimeMillis();
	        pconnection = ods.getConnection();
			ping = System.currentTimeMillis() - start;		
		}  catch (SQLException e) {
			switch (e.getErrorCode()) {
			case 17067:
				sb.append("\t");
				sb.append(MessageFormat.format(Messages.getString("TNS_PING_INVALID_CONNECT_URL"), url));
				break;
			case 1017:
				// invalid credentials: the database answered, so it is up
				ping = System.currentTimeMillis() - start;
				sb.append("\t");
				sb.append(Messages.getString("TNS_PING_DATABASE_UP"));
				sb.append("\n\t");
				sb.append(MessageFormat.format(Messages.getString("TNS_PING_LATENCY"), ping));
				break;
			case 17002:
				sb.append("\t");
				sb.append(Messages.getString("TNS_PING_LISTENER_DOWN"));
				break;
			case 12514:
				sb.append("\t");
				sb.append(Messages.getString("TNS_PING_DATABASE_DOWN"));
				break;
			default:
				sb.append("\t");
				sb.append(MessageFormat.format(Messages.getString("TNS_PING_CONNECT_ERROR"), e.getErrorCode(), url));
				break;
			}
		} finally {
            // Failures while closing are swallowed so they cannot replace the message built in the
            // catch block.
            try {
                if(pconnection!=null) {
                    pconnection.close();
                }
            } catch(Exception e) {}   
        }
		return sb.toString();
    }

	/**
	 * Aliases go into a case-insensitive sorted map, so names differing only by case appear once.
	 * Wallet entries are added first and win over a same-named file entry; only TCPTNSEntry values
	 * are pinged, so wallet aliases are listed without a probe.
	 */
	private void writeEntries(ScriptRunnerContext ctx, ArrayList<TCPTNSEntry> entries, TNSNames walletTNSNames, boolean pingDB) {
		ctx.write("\n");
		ctx.write(underline(Messages.getString("TNS_LOOKUP_AVAILABLE"), "\n"));
		ctx.write("\n");
		TreeMap<String, Object> availableEntries = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		if (walletTNSNames != null) {			
			for (String tnsName : walletTNSNames.nsNames()) {
				TNSEntry tnsEntry = walletTNSNames.getTNSEntry(tnsName);
				availableEntries.put(tnsName, tnsEntry);
			}
		}
		for (TCPTNSEntry tnsEntry : entries) {
			String tnsName = tnsEntry.getName();
			if (!availableEntries.containsKey(tnsName)) {
				availableEntries.put(tnsName, tnsEntry);
			}
		}
		for (Map.Entry<String, Object> entry : availableEntries.entrySet()) {
			ctx.write(entry.getKey() + "\n");
			if (pingDB && (entry.getValue() instanceof TCPTNSEntry)) {
				ctx.write(testURL(((TCPTNSEntry)entry.getValue()).getJDBCUrl()) + "\n");
			}
		}
	}

	/**
	 * Returns text, then the separator, then as many hyphens as text has characters;
	 * underline("Abc", "\n") gives "Abc\n---".
	 */
	private String underline(String text, String alignment) {
		StringBuilder sb = new StringBuilder(text);
		sb.append(alignment);
		char[] array = new char[text.length()];
		Arrays.fill(array, '-');
		sb.append(new String(array));
		return sb.toString();
	}

}
