/*
 * Builds one combined grammar rule set from several sources: the PL/SQL BNF text, grammar files
 * for SQL*Plus, tool extensions, DataPump and fixes, JavaScript and GraphQL rules, and the SQL
 * rules. main runs extractRules through memorizeRules and writes each rule as one text line.
 * getRules later reads that file back into a set, so no grammar has to be rebuilt. The written
 * line format has to stay parseable by getRules.
 */
package oracle.dbtools.parser.plsql;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import oracle.dbtools.parser.Grammar;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.RuleTransforms;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.graphql.GQLParser;
import oracle.dbtools.parser.js.JavaScript;
import oracle.dbtools.util.Service;

public class UnifiedRules 
{
    /**
     * memorizeRules writes this file name and getRules reads it back, so both sides must use the
     * same name.
     */
    private static final String fname = "allRules.txt";
    private static final String path = "/"+ UnifiedRules.class.getPackage().getName().replace(".", "/") +"/";
    
    public static void main(String[] args) throws Exception 
    {
        long t1 = System.currentTimeMillis();
        memorizeRules();
        long t2 = System.currentTimeMillis();
        System.out.println("SQL grammar building time = " + (t2 - t1));
    }
    
    /**
     * This relative path resolves against the working directory, so main must be run from the
     * directory that contains common for the file to land in the resources tree.
     */
    private static final String maccessPath = "common/src/main/resources/oracle.dbtools.parser.plsql".replace(".", "/");
    private static String filePath = maccessPath +"/"+fname;

    /**
     * Writes one line per rule using RuleTuple.toString. getRules splits each line on ": " and
     * spaces, so that string form must keep the head, ": ", then space-separated symbols.
     */
    private static void memorizeRules() throws Exception 
    {
        Set<RuleTuple> rules = extractRules();
        File file = new File(filePath);
        FileWriter fw = new FileWriter(file.getAbsoluteFile());
        BufferedWriter bw = new BufferedWriter(fw);
        for( RuleTuple rule : rules ) {
            bw.write(rule.toString() + "\n");
        }
        bw.close();
    }
    
    /**
     * Rebuilds the rule set from the memorized file without re-running extractRules. Duplicate
     * lines collapse in the TreeSet under RuleTuple's ordering.
     */
    public static Set<RuleTuple> getRules() throws Exception { 
        // the rules file is produced by running UnifiedRules.main
    	String path = "/oracle/dbtools/parser/plsql/";
        URL u = PlsqlRules.class.getResource(path + fname);
        if (u == null) {
            // If the classpath has no such resource, the file is located through
            // Service.fileNameGitResource instead.
            u = Service.fileNameGitResource(PlsqlRules.class, "allRules.txt");
        }
        InputStream is = u.openStream();
        Set<RuleTuple> rules = new TreeSet<>();
        for( StringTokenizer st = new StringTokenizer(Service.readFile(is), "\n"); st.hasMoreTokens(); ) {
            String token = st.nextToken();
            token = token.trim();
            // Every line must contain ": ". For example, "stmt: 'SELECT' expr" gives head "stmt"
            // and right-hand side ['SELECT', expr].
            int colonPos = token.indexOf(": ");
            String head = token.substring(0, colonPos);
            StringTokenizer st1 = new StringTokenizer(token.substring(colonPos + ": ".length()), " ");
            List<String> rhs = new LinkedList<>();
            while( st1.hasMoreTokens() )
                rhs.add(st1.nextToken());
            rules.add(new RuleTuple(head, rhs));
        }
        is.close();
        return rules;
    }
    
    /**
     * Merges the rule sources in a fixed order into one set. It then checks symbol lengths and
     * applies the RuleTransforms passes, so they see every rule from every source.
     */
    private static Set<RuleTuple> extractRules() throws Exception 
    {
        Set<RuleTuple> ret = PlsqlRules.parseBNFtext(PlsqlRules.readBNFfile()); // plsql standard rules
        String input = Service.readFile(UnifiedRules.class, "SqlPlus.grammar");
        // Each grammar file goes through the same three steps: lex it, parse it as a grammar, then
        // let Grammar.grammar add its productions into ret.
        List<LexerToken> src = Lexer.parse(input, false, 49);
        ParseNode root = Grammar.parseGrammarFile(src, input);
        Grammar.grammar(root, src, ret);
        input = Service.readFile(UnifiedRules.class, "DbtoolsExtensions.grammar");
        src = Lexer.parse(input, false, 49);
        root = Grammar.parseGrammarFile(src, input);
        Grammar.grammar(root, src, ret);
        input = Service.readFile(JavaScript.class, "aggregate.rules");
        
        for( StringTokenizer st = new StringTokenizer(input, "\n"); st.hasMoreTokens(); ) {
            String token = st.nextToken();
            token = token.trim();
            int colonPos = token.indexOf(": ");
            // Lines with no ": " separator are skipped, such as blank or non-rule lines.
            if (colonPos < 0) 
            	continue;
            String head = token.substring(0, colonPos).trim();
            StringTokenizer st1 = new StringTokenizer(token.substring(colonPos + ": ".length()), " ");
            List<String> rhs = new LinkedList<>();
            while( st1.hasMoreTokens() ) {
                String symbol = st1.nextToken().trim();
                // Quoted terminals are uppercased, so 'if' becomes 'IF', matching the uppercase
                // quoted terminals the other sources use, such as 'INSERT'.
                if (symbol.charAt(0) == '\'') 
                	symbol = symbol.toUpperCase();
                rhs.add(symbol);
            }
            ret.add(new RuleTuple(head, rhs));
        }
        // Gives the JavaScript rules the start symbol javascript by mapping it to Statement_List1.
        ret.add(new RuleTuple("javascript", new String[] { "Statement_List1" }));
        
        /* GraphQL rules  */
        ret.addAll(GQLParser.getRules());
        
        ret.add(new RuleTuple("directive", new String[] { "'@'", "'INSERT'" }));
        ret.add(new RuleTuple("directive", new String[] { "'@'", "'UPDATE'" }));
        ret.add(new RuleTuple("argument", new String[] { "'FROM'", "':'", "value" }));
        
        /* DataPump rules */
        input = Service.readFile(UnifiedRules.class, "DataPump.grammar");
        src = Lexer.parse(input, false, 49);
        root = Grammar.parseGrammarFile(src, input);
        Grammar.grammar(root, src, ret);
        
        input = Service.readFile(UnifiedRules.class, "PlsqlFixes.grammar");
        src = Lexer.parse(input, false, 49);
        root = Grammar.parseGrammarFile(src, input);
        Grammar.grammar(root, src, ret);
        
        // Runs before the SQL rules are added, so it only sees rules gathered up to this point.
        PlsqlRules.fixIdentifierIsOrAs(ret);
        
        final boolean T = true, F = false;
        // Prints to standard output every rule whose head is exactly set_arg; ret is not changed.
        printOrderedRules("set_arg", T, T, ret); 

        Set<RuleTuple> sql = SqlRules.extractRules();
        ret.addAll(sql);
        ret.add(new RuleTuple("pls_expr", new String[] { "multiset_expression" }));

        // every right-hand side symbol is expected to be at least two characters long
        for( RuleTuple r : ret ) {
            // A symbol shorter than two characters aborts the build with the offending rule.
            // Quoted terminals such as "'@'" are always three or more characters long.
            for( String s : r.rhs )
                if( s.length() < 2 )
                    throw new AssertionError(r.toString());
        }

        RuleTransforms.eliminateEmptyProductions(ret);
        RuleTransforms.substituteSingleUnaryProductions(ret);
        RuleTransforms.intervals2Numbers(ret);
    	return ret;
    }
    
    /**
     * With hashSymb true, symbols must match s exactly, and with false a substring match is
     * enough. With nonHead false, right-hand sides are scanned too, and a rule is printed once per
     * matching symbol.
     */
    private static void printOrderedRules(String s, boolean nonHead, boolean hashSymb, Set<RuleTuple> ret) {
        for( RuleTuple t : ret ) {
        	if(( !hashSymb && t.head.contains(s)    ) || 
        	   (  hashSymb && t.head.equals(s)      )) {
        		System.out.println("     "+t.toString());
        	}
            
            //print all occurence of given symb in rhs usages
            if(!nonHead) {
            	for( String rhsi : t.rhs ) {
                    if(( !hashSymb && rhsi.contains(s) ) || 
                       (  hashSymb && rhsi.equals(s)   )) {
                        System.out.println(t.toString());
                    }
            	}
            }
        }
    }
    
    
}
