/*
 * Names a documentation link as a manual plus a page-and-paragraph suffix. The link is built by
 * concatenating the manual's base address with that suffix. Public and private links currently
 * resolve to the same text, and toString yields the public one. main looks up two grammar symbols
 * through SqlEarley and prints the documentation templates harvested for that symbol pair.
 */
package oracle.dbtools.parser.plsql.doc;

import java.io.Serializable;
import java.util.Set;

import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.util.Service;

// Link into one of the Oracle documentation manuals
public class DocURL implements Serializable {



	private static final long serialVersionUID = 1L;

	public enum Manual implements Serializable {
		SQL, PLSQL, SQLPLUS;

		public String getBasePrivateURL() {
			
			// private URLs currently coincide with the public ones
			return getBasePublicURL();
		}		

		
		/**
		 * Each manual has its own fixed base address, which ends in a slash so the page suffix can
		 * be appended directly.
		 */
		public String getBasePublicURL() {
			switch (this) {
			case SQL:
				return "https://docs-stage.oracle.com/en/database/oracle/oracle-database/" +  "23/" + "sqlrf/";
			case PLSQL:
				return "https://docs-stage.oracle.com/en/database/oracle/oracle-database/" +  "23/" + "lnpls/";
			case SQLPLUS:
				return "https://docs.oracle.com/en/database/oracle/oracle-database/" +  "19/" + "sqpqr/";

			default:
				throw new AssertionError("VT:impossible");
			}
		}		
	}

	public DocURL(Manual man, String doc) {
		
		this.pageParagraph = doc;
		this.man = man;
	}

	/**
	 * The name must match an enum constant exactly. "PLSQL" maps to Manual.PLSQL, while "plsql" or
	 * any unknown name throws an AssertionError.
	 */
	public DocURL(String man, String doc) {
		this.pageParagraph = doc;
		if (Manual.SQL.toString().equals(man)) {
			this.man = Manual.SQL;
		} else
		if (Manual.PLSQL.toString().equals(man))
		{this.man = Manual.PLSQL;} else
		if (Manual.SQLPLUS.toString().equals(man))
		{this.man = Manual.SQLPLUS;} else throw new AssertionError(man+"??");
	}
	
	final String pageParagraph; // page and paragraph appended to the manual's base URL
	
	Manual man;

	
	/**
	 * Needs man to be non-null; the String constructor always sets it.
	 */
	public String getPublicURL() {
		
		return man.getBasePublicURL() + pageParagraph;
	}

	
	public String getPrivateURL() {
		
		return man.getBasePrivateURL() + pageParagraph;
	}


    @Override
    public String toString() {
        return getPublicURL();
    }
    
	public static void main(String[] args) {
		int regexp_like_condition = SqlEarley.getInstance().getSymbol("regexp_like_condition");
		int where_clause = SqlEarley.getInstance().getSymbol("where_clause");
		// Templates are keyed by the pair of symbol ids, here the regexp_like_condition symbol
		// together with the where_clause symbol.
		Set<Substr> templates = HarvestDoc.getTemplates().get(Service.lPair(regexp_like_condition, where_clause));
		for (Substr t : templates) {
			System.out.println(t.toString());
		}
	}




}
