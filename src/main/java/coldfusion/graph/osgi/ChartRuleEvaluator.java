/*
 * Evaluates a rule body of the form return (expr) to a single JavaScript-style value, using
 * literals and operators only. The text is first split into a token list ending in an END
 * sentinel. A recursive-descent parser then walks that list once and computes each value as it
 * parses, without building a tree. Each parser instance owns a token cursor and a nesting counter,
 * and evaluate creates a fresh instance per call. Any rejection is raised as
 * IllegalArgumentException, which evaluateRuleBody turns into a null return.
 */
package coldfusion.graph.osgi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Token;

/** Allow-list evaluator for value-map rules. Rules are pure expressions over literals (numbers, quoted strings, true/false/null), handled by a small recursive-descent parser that uses Rhino's ScriptRuntime for JS-compatible value semantics and its compare() for relational ordering. Only the exact shape {@code return (expr)} is accepted; property access, index access, calls, assignment and any identifier are rejected. Nesting is depth-capped so deeply nested rules cannot overflow Java's thread stack. */
final class ChartRuleEvaluator {

    /** Maximum accepted rule-expression length in characters. Keeps hostile input bounded. */
    static final int MAX_LENGTH = 1_024;
    /** Maximum operator/negation nesting depth. */
    static final int MAX_DEPTH = 64;

    /** Result of evaluating a rule function body. */
    record Result(Object value) {}

    /** Evaluates a value-map rule of the exact shape {@code return (expr)}. Returns null for any other shape or invalid expression instead of throwing. */
    static Result evaluateRuleBody(String functionBody) {
        // A null body gives null rather than an exception, which matches every other rejected
        // shape.
        if (functionBody == null) {
            return null;
        }
        // The greedy group takes everything between the first "return (" and the final ")". For
        // example, "return (1) + (2)" yields "1) + (2", which then fails on the stray ")" and
        // returns null.
        Matcher m = RULE_BODY.matcher(functionBody);
        if (!m.matches()) {
            return null;
        }
        try {
            // Wrapping in Result keeps a successful null (from the literal null) apart from the
            // null that signals failure.
            return new Result(evaluate(m.group(1)));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Anchored and exact: one space, no leading or trailing whitespace, and DOTALL so the inner
     * expression may span lines.
     */
    private static final Pattern RULE_BODY = Pattern.compile("^return \\((.*)\\)$", Pattern.DOTALL);

    private enum Kind { NUMBER, STRING, KEYWORD, OPERATOR, END }

    /**
     * The value field holds the already converted literal; it is null for operators, END and the
     * keyword null.
     */
    private record Tok(Kind kind, String text, Object value) {}

    /** Ordered for longest-match tokenization. "++" and "--" are listed only so that they are matched and rejected. */
    private static final String[] OPERATORS = {
        "===", "!==", "==", "!=", "<=", ">=", "&&", "||",
        "++", "--",
        "<", ">", "+", "-", "*", "/", "%", "!", "(", ")", "?", ":"};

    private final List<Tok> tokens;
    /**
     * Index of the next unread token, advanced only by accept and primary.
     */
    private int pos;
    /**
     * Current nesting level, raised by enter() and restored in finally blocks.
     */
    private int depth;

    private ChartRuleEvaluator(List<Tok> tokens) {
        this.tokens = tokens;
    }

    /** Parses and evaluates a rule expression with JS operator precedence (lowest first): {@code ?:} right-assoc, then {@code ||}, {@code &&}, {@code ===} {@code !==} {@code ==} {@code !=}, relational, additive ({@code +} string-concats like JS when either operand is a string), multiplicative, then unary {@code ! - +}. Throws {@link IllegalArgumentException} on anything out of the allow-list. */
    static Object evaluate(String expr) {
        // Length is checked before any tokenizing, so oversized input costs no scanning.
        if (expr == null || expr.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("rule expression too long");
        }
        ChartRuleEvaluator parser = new ChartRuleEvaluator(tokenize(expr));
        Object value = parser.conditional();
        // Leftover tokens are rejected, so "1 2" fails instead of evaluating to 1.
        if (parser.peek().kind != Kind.END) {
            throw new IllegalArgumentException("unexpected token");
        }
        return value;
    }

    /**
     * Scans left to right and dispatches on the first character: whitespace is skipped, then
     * numbers, quoted strings, words and operators are read in that order.
     */
    private static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<>();
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                i = readNumber(s, i, out);
            } else if (c == '\'' || c == '"') {
                i = readString(s, i, out);
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = i;
                // The whole word is consumed before the keyword check, so "trueish" is rejected
                // rather than read as true followed by junk.
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$')) {
                    i++;
                }
                String word = s.substring(start, i);
                switch (word) {
                    case "true" -> out.add(new Tok(Kind.KEYWORD, word, Boolean.TRUE));
                    case "false" -> out.add(new Tok(Kind.KEYWORD, word, Boolean.FALSE));
                    case "null" -> out.add(new Tok(Kind.KEYWORD, word, null));
                    // bare identifiers (outside quoted strings) are never valid; this is what blocks method calls and property access.
                    default -> throw new IllegalArgumentException("identifiers are not allowed");
                }
            } else {
                String op = null;
                // First match wins, and longer operators precede their prefixes, so "<=" is taken
                // before "<".
                for (String candidate : OPERATORS) {
                    if (s.startsWith(candidate, i)) {
                        op = candidate;
                        break;
                    }
                }
                // Characters outside the list, such as "=", "[", "," or ".", land here, which also
                // rules out assignment and indexing.
                if (op == null || op.equals("++") || op.equals("--")) {
                    throw new IllegalArgumentException("unsupported character");
                }
                if (op.equals("/") && i + 1 < n && (s.charAt(i + 1) == '/' || s.charAt(i + 1) == '*')) {
                    throw new IllegalArgumentException("comments are not allowed");
                }
                out.add(new Tok(Kind.OPERATOR, op, null));
                i += op.length();
            }
        }
        // The END sentinel lets peek() run without bounds checks and gives the parsers a clean
        // stopping point.
        out.add(new Tok(Kind.END, "", null));
        return out;
    }

    /**
     * Reads digits, an optional fraction, then an optional signed exponent. For example, "2e-3"
     * becomes 0.002, "1." is accepted, and "1e" or "1e+" throws.
     */
    private static int readNumber(String s, int i, List<Tok> out) {
        int n = s.length();
        int start = i;
        while (i < n && Character.isDigit(s.charAt(i))) {
            i++;
        }
        if (i < n && s.charAt(i) == '.') {
            i++;
            while (i < n && Character.isDigit(s.charAt(i))) {
                i++;
            }
        }
        if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            int exp = i + 1;
            if (exp < n && (s.charAt(exp) == '+' || s.charAt(exp) == '-')) {
                exp++;
            }
            if (exp >= n || !Character.isDigit(s.charAt(exp))) {
                throw new IllegalArgumentException("malformed number");
            }
            i = exp;
            while (i < n && Character.isDigit(s.charAt(i))) {
                i++;
            }
        }
        // reject letters directly glued to a number ("1bad").
        if (i < n && (Character.isLetter(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$')) {
            throw new IllegalArgumentException("malformed number");
        }
        String text = s.substring(start, i);
        // The scanned text holds only digits, a dot and an exponent, so parseDouble receives a
        // plain decimal literal.
        out.add(new Tok(Kind.NUMBER, text, ScriptRuntime.wrapNumber(Double.parseDouble(text))));
        return i;
    }

    /**
     * Returns the index just past the closing quote and appends one STRING token holding the
     * unescaped content.
     */
    private static int readString(String s, int i, List<Tok> out) {
        char quote = s.charAt(i);
        StringBuilder sb = new StringBuilder();
        int n = s.length();
        i++;
        while (i < n) {
            char c = s.charAt(i);
            if (c == quote) {
                out.add(new Tok(Kind.STRING, sb.toString(), sb.toString()));
                return i + 1;
            }
            // Raw line breaks are refused, as in JavaScript string literals.
            if (c == '\n' || c == '\r' || c == '\u2028' || c == '\u2029') {
                throw new IllegalArgumentException("line break in string");
            }
            if (c == '\\') {
                if (i + 1 >= n) {
                    throw new IllegalArgumentException("unterminated string");
                }
                char next = s.charAt(i + 1);
                // Only backslash and the two quote escapes are decoded; 'it\'s' becomes it's,
                // while "\n" written as an escape throws.
                if (next == '\\' || next == '\'' || next == '"') {
                    sb.append(next);
                } else {
                    throw new IllegalArgumentException("unsupported escape");
                }
                i += 2;
            } else {
                sb.append(c);
                i++;
            }
        }
        throw new IllegalArgumentException("unterminated string");
    }

    /**
     * pos never passes END, because only literal tokens and matched operators advance it.
     */
    private Tok peek() {
        return tokens.get(pos);
    }

    /**
     * Only OPERATOR tokens match, so a string literal "+" is never taken as the operator.
     */
    private boolean accept(String op) {
        Tok t = peek();
        if (t.kind == Kind.OPERATOR && t.text.equals(op)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String op) {
        if (!accept(op)) {
            throw new IllegalArgumentException("expected " + op);
        }
    }

    /**
     * Only conditional and unary call this. Each parenthesis level passes through both, so "((1))"
     * reaches depth 6 and the cap allows roughly 31 nested parentheses. Flat chains like 1+1+1
     * loop without adding depth.
     */
    private void enter() {
        if (++depth > MAX_DEPTH) {
            throw new IllegalArgumentException("rule expression too deeply nested");
        }
    }

    private Object conditional() {
        enter();
        try {
            Object test = logicalOr();
            if (!accept("?")) {
                return test;
            }
            // The recursion makes ?: right-associative. Both branches are parsed and evaluated;
            // only the selected value is returned.
            Object whenTrue = conditional();
            expect(":");
            Object whenFalse = conditional();
            // Uses JS truthiness; "0 ? 'a' : 'b'" yields "b".
            return ScriptRuntime.toBoolean(test) ? whenTrue : whenFalse;
        } finally {
            depth--;
        }
    }

    private Object logicalOr() {
        Object left = logicalAnd();
        while (accept("||")) {
            Object right = logicalAnd();
            // Yields an operand, not a boolean: "'' || 'x'" gives "x". The right side is evaluated
            // in every case.
            left = ScriptRuntime.toBoolean(left) ? left : right;
        }
        return left;
    }

    private Object logicalAnd() {
        Object left = equality();
        while (accept("&&")) {
            Object right = equality();
            // "1 && 0" gives 0, and "0 && 5" gives 0.
            left = ScriptRuntime.toBoolean(left) ? right : left;
        }
        return left;
    }

    private Object equality() {
        Object left = relational();
        while (true) {
            if (accept("===")) {
                // shallowEq is strict and eq is loose, so "1 === '1'" is false while "1 == '1'" is
                // true.
                left = ScriptRuntime.shallowEq(left, relational());
            } else if (accept("!==")) {
                left = !ScriptRuntime.shallowEq(left, relational());
            } else if (accept("==")) {
                left = ScriptRuntime.eq(left, relational());
            } else if (accept("!=")) {
                left = !ScriptRuntime.eq(left, relational());
            } else {
                return left;
            }
        }
    }

    private Object relational() {
        Object left = additive();
        while (true) {
            // Rhino comparison operator codes passed to ScriptRuntime.compare()
            int op;
            if (accept("<=")) {
                op = Token.LE;
            } else if (accept(">=")) {
                op = Token.GE;
            } else if (accept("<")) {
                op = Token.LT;
            } else if (accept(">")) {
                op = Token.GT;
            } else {
                return left;
            }
            // Left-associative with a boolean result, so "3 > 2 > 1" compares true with 1 and
            // yields false.
            left = ScriptRuntime.compare(left, additive(), op);
        }
    }

    private Object additive() {
        Object left = multiplicative();
        while (true) {
            if (accept("+")) {
                Object right = multiplicative();
                // A string on either side forces concatenation; "1 + 2 + 'x'" gives "3x" because
                // the sum is formed first.
                if (left instanceof CharSequence || right instanceof CharSequence) {
                    left = ScriptRuntime.toString(left) + ScriptRuntime.toString(right);
                } else {
                    // Non-string operands are converted to numbers, so "true + 1" gives 2 and
                    // "null + 1" gives 1.
                    left = ScriptRuntime.wrapNumber(ScriptRuntime.toNumber(left) + ScriptRuntime.toNumber(right));
                }
            } else if (accept("-")) {
                // Subtraction is always numeric: "'5' - 2" gives 3.
                left = ScriptRuntime.wrapNumber(ScriptRuntime.toNumber(left) - ScriptRuntime.toNumber(multiplicative()));
            } else {
                return left;
            }
        }
    }

    private Object multiplicative() {
        Object left = unary();
        while (true) {
            if (accept("*")) {
                left = ScriptRuntime.wrapNumber(ScriptRuntime.toNumber(left) * ScriptRuntime.toNumber(unary()));
            } else if (accept("/")) {
                // Plain double arithmetic: "1 / 0" gives Infinity and "1 % 0" gives NaN, without
                // exceptions.
                left = ScriptRuntime.wrapNumber(ScriptRuntime.toNumber(left) / ScriptRuntime.toNumber(unary()));
            } else if (accept("%")) {
                left = ScriptRuntime.wrapNumber(ScriptRuntime.toNumber(left) % ScriptRuntime.toNumber(unary()));
            } else {
                return left;
            }
        }
    }

    private Object unary() {
        enter();
        try {
            if (accept("!")) {
                // Prefix operators recurse into unary, so "!!''" gives false and "-'3'" gives -3.
                return !ScriptRuntime.toBoolean(unary());
            }
            if (accept("-")) {
                return ScriptRuntime.wrapNumber(-ScriptRuntime.toNumber(unary()));
            }
            if (accept("+")) {
                return ScriptRuntime.wrapNumber(ScriptRuntime.toNumber(unary()));
            }
            return primary();
        } finally {
            depth--;
        }
    }

    private Object primary() {
        Tok t = peek();
        switch (t.kind) {
            // A literal token is consumed and its precomputed value returned.
            case NUMBER, STRING, KEYWORD -> {
                pos++;
                return t.value;
            }
            case OPERATOR -> {
                // A parenthesized group restarts at the lowest precedence level.
                if (accept("(")) {
                    Object value = conditional();
                    expect(")");
                    return value;
                }
                // An operator in operand position, such as the "*" in "1 + * 2", ends parsing.
                throw new IllegalArgumentException("unexpected operator");
            }
            // Reached when input stops where an operand is required, as in "1 +".
            default -> throw new IllegalArgumentException("unexpected end of rule");
        }
    }
}
