/*
 * Exercises the command-line utilities directly, without a shell: a Parser built from a SPOOL type
 * definition, the SQLPLUS tokenizer, the list and enum transformers, and the help page builder.
 * Parser and tokenizer report problems through a consumer, here a list's add method, and the tests
 * compare the exact messages collected. The help test supplies texts through an anonymous
 * container and checks wrapping to a fixed width.
 */
package oracle.dbtools.raptor.newscriptrunner.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParameterBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.parser.TypeBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.SQLPLUSTokenizer;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.IntRange;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.StringEnum;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.StringList;

/**
 * The jobs of the option parser, tokenizer, transformers and help system.
 */
class UtilJobsTest {

    private static Type spoolType() {
        // SPOOL may be shortened as far as SPO, so "spoo" also matches. ROWS must convert to an
        // integer from 1 to 100, APPEND is a Boolean option used as a bare flag, and FILE is the
        // one positional parameter.
        return new TypeBuilder("SPOOL").truncations("SPO")
                .add(new OptionBuilder(Integer.class, "ROWS").transformer(new IntRange(1, 100)).build())
                .add(new OptionBuilder(Boolean.class, "APPEND").build())
                .add(new ParameterBuilder(String.class, "FILE").build())
                .build();
    }

    @Test
    void parsesTruncatedCommandWithOptionFlagAndParameter() {
        List<String> errors = new ArrayList<>();
        // Shows both option forms, a value joined by '=' and a flag with no value; the quoted
        // parameter keeps its inner space.
        Optional<ParsedCommand> parsed = new Parser(spoolType()).parse("spoo -rows=20 -append 'my file'", errors::add);
        assertTrue(parsed.isPresent(), errors.toString());
        assertEquals(Integer.valueOf(20), parsed.get().getOptionValue("ROWS"));
        assertTrue(parsed.get().isFlagSet("APPEND"));
        assertEquals("my file", parsed.get().getParameterValue("FILE"));
    }

    @Test
    void reportsUnknownOptionAndOutOfRangeValue() {
        List<String> errors = new ArrayList<>();
        Parser parser = new Parser(spoolType());
        assertFalse(parser.parse("spool -nosuch f", errors::add).isPresent());
        assertEquals(Arrays.asList("Unrecognized option: -nosuch"), errors);
        errors.clear();
        // Here the value follows after a space; 500 is above the IntRange bound of 100, so parsing
        // yields empty with one message.
        assertFalse(parser.parse("spool -rows 500 f", errors::add).isPresent());
        assertEquals(Arrays.asList("Invalid value \"500\" for ROWS"), errors);
    }

    @Test
    void tokenizesQuotedLiteralsAndReportsUnterminatedQuote() {
        List<String> errors = new ArrayList<>();
        // Three tokens result: the word set and two literals. Inside single quotes a doubled quote
        // stands for one, so 'it''s' becomes it's.
        List<Token> tokens = new SQLPLUSTokenizer().tokenize("set 'it''s' \"a b\"", errors::add);
        assertTrue(errors.isEmpty(), errors.toString());
        assertEquals(3, tokens.size());
        assertEquals(Token.Type.LITERAL, tokens.get(1).getType());
        assertEquals("it's", tokens.get(1).getValue());
        assertEquals("a b", tokens.get(2).getValue());

        // errors is still empty at this point, so it ends with just this message. The open quote
        // is the fifth character of "set 'open", so positions count from one, and the failed input
        // yields no tokens at all.
        assertTrue(new SQLPLUSTokenizer().tokenize("set 'open", errors::add).isEmpty());
        assertEquals(Arrays.asList("Syntax error at position 5:  '"), errors);
    }

    @Test
    void convertsListsAndEnums() {
        // The quoted 'b,c' keeps its comma, and the empty field between the last two commas
        // becomes "", while nothing is added after the final comma.
        assertEquals(Arrays.asList("a", "b,c", ""), new StringList().apply("a,'b,c',,"));
        // Matching ignores case and returns the canonical spelling; a value outside the set throws
        // IllegalArgumentException.
        assertEquals("ON", new StringEnum("ON", "OFF").apply("on"));
        assertThrows(IllegalArgumentException.class, () -> new StringEnum("ON", "OFF").apply("maybe"));
    }

    @Test
    void assemblesHelpPageAtLineWidth() {
        // Answers text only for the command key SPOOL and for ROWS_SH; every other key is empty.
        HelpContainer texts = new HelpContainer() {
            @Override
            public String getContainerName() {
                return "test";
            }

            @Override
            public Optional<String> get(String key) {
                switch (key) {
                    case "SPOOL": return Optional.of("Writes query output to a file on the local disk.");
                    case "ROWS_SH": return Optional.of("Rows to write");
                    default: return Optional.empty();
                }
            }
        };
        // lineSize(30) caps each output line; addPagesFor makes pages for the given type, looked
        // up here by command name.
        String page = new HelpPagesBuilder().lineSize(30).addHelpContainer(texts).addPagesFor(spoolType())
                .build().get("SPOOL").get();
        for (String line : page.split("\n")) {
            // ANSI colour codes are stripped before measuring because they take no visible width.
            assertTrue(line.replace("\u001b[33m", "").replace("\u001b[0m", "").length() <= 30, line);
        }
        // "Writes query output to a file" is 29 characters; adding " on" would make 32, so the
        // text wraps there.
        assertTrue(page.startsWith("Writes query output to a file\non the local disk."), page);
        assertTrue(page.contains("Options:"), page);
        assertTrue(page.contains("Rows to write"), page);
        // APPEND has no _SH text in the container, so its key shows through as a !APPEND_SH!
        // marker.
        assertTrue(page.contains("!APPEND_SH!"), page);
    }
}
