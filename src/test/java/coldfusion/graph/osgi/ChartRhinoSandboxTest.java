/*
 * Tests ChartRhinoSandbox by building a hardened chart engine inside ChartRhinoSandbox.run and
 * evaluating scripts in its scope. The cases check that Java, code evaluation, files and the
 * network are out of reach. They check that a context the sandbox did not enter makes it refuse
 * every call until reset, and that plain expressions in value-map rules still evaluate. The
 * sandbox keeps state between calls, namely a count of logged denials and its refusing state, so
 * reset runs after every case.
 */
package coldfusion.graph.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zingchart.ZingChartComponentD;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.ScriptableObject;

class ChartRhinoSandboxTest {

    @AfterEach
    void reset() {
        // Clears the denial count and the refusing state that a case such as sandboxFailsClosed
        // leaves behind.
        ChartRhinoSandbox.reset();
    }

    /** Builds a hardened engine inside the sandbox, hands it the Java value as "value" and runs the script in its scope. */
    private static String evaluate(String script, Object value) throws Exception {
        // Both the build and the evaluation happen inside run, because an engine built in a
        // context the sandbox did not enter cannot be hardened.
        return ChartRhinoSandbox.run(() -> {
            ZingChartComponentD engine = ChartRhinoSandbox.newHardenedEngine();
            // Whether this wrapped Java value reaches the script depends on its class: Thread,
            // Class and Method values throw "denied", and an ArrayList throws "prohibited".
            ScriptableObject.putProperty(engine.scope, "value", Context.javaToJS(value, engine.scope));
            return Context.toString(Context.getCurrentContext().evaluateString(engine.scope, script, "test", 1, null));
        });
    }

    private static String evaluate(String script) throws Exception {
        return evaluate(script, null);
    }

    @Test
    void javaIsOutOfReach() throws Exception {
        // Collects every name used to reach Java that is still visible in the global scope; an
        // empty join means none of them is.
        assertEquals("", evaluate("var g = this; ['Packages', 'java', 'javax', 'org', 'com', 'edu', 'net', 'getClass',"
                + " 'JavaAdapter', 'JavaImporter'].filter(function (name) { return name in g; }).join()"));
        // "out" is called but must print nothing, so standard output is captured for the call and
        // restored in finally. The call must not throw, since no assertThrows wraps it.
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            evaluate("out.println('printed')");
        } finally {
            System.setOut(original);
        }
        assertEquals("", printed.toString());
        // Handing the script a Thread, a Class or a Method fails as soon as the script reads the
        // value.
        for (Object reflective : new Object[] { Thread.currentThread(), String.class, Object.class.getMethods()[0] }) {
            EvaluatorException denied = assertThrows(EvaluatorException.class, () -> evaluate("value", reflective));
            assertTrue(denied.getMessage().contains("denied"), denied.getMessage());
        }
        // An ordinary collection is refused as well, but with a message that names its class as
        // prohibited rather than denied.
        EvaluatorException hidden = assertThrows(EvaluatorException.class, () -> evaluate("value", new java.util.ArrayList<>()));
        assertTrue(hidden.getMessage().contains("java.util.ArrayList\" is prohibited"), hidden.getMessage());
    }

    @Test
    void codeEvaluationIsDeniedAndCounted() throws Exception {
        // Each script reaches code evaluation by a different route, and each one must throw.
        String[] denied = { "eval('1')", "Function('a', 'return (a)')", "Function('return 1')",
            "(function () {}).constructor('return this')", "new (new Function('return (1)'))()" };
        for (String script : denied) {
            assertThrows(EvaluatorException.class, () -> evaluate(script), script);
        }
        // An engine is reused by its thread across contexts; in a later one a generator function's
        // constructor is the locked Function.
        ZingChartComponentD engine = ChartRhinoSandbox.run(ChartRhinoSandbox::newHardenedEngine);
        // The engine built in one run is then used in a later run, and the generator function's
        // constructor there still refuses.
        assertThrows(EvaluatorException.class, () -> ChartRhinoSandbox.run(() -> Context.getCurrentContext()
                .evaluateString(engine.scope, "Object.getPrototypeOf(function*(){}).constructor('yield 1')", "test", 1, null)));
        // Every refusal is logged and counted: five scripts plus the generator case make six.
        assertEquals(denied.length + 1, ChartRhinoSandbox.loggedEvaluationDenials());
        // Another 120 refusals would bring the total to 126, but the count stops at 100.
        evaluate("for (var i = 0; i < 120; i++) { try { eval('1'); } catch (e) {} }");
        assertEquals(100, ChartRhinoSandbox.loggedEvaluationDenials());
        ChartRhinoSandbox.reset();
        assertEquals(0, ChartRhinoSandbox.loggedEvaluationDenials());
        // Script and Continuation are not defined in the scope either.
        assertEquals("undefined undefined", evaluate("typeof Script + ' ' + typeof Continuation"));
    }

    @Test
    void filesAndNetworkAreClosed(@TempDir Path dir) throws Exception {
        Path saved = dir.resolve("saved.png");
        // saveAs would write the canvas to the given path; the file must not exist afterwards.
        evaluate("new Canvas(10, 10).saveAs(value)", saved.toString());
        assertFalse(Files.exists(saved));

        Path image = dir.resolve("image.png");
        // The test image is 7 by 5, so the width the script reads shows whether the load happened:
        // 0 while image loading is closed, 7 once ALLOW_IMAGE_PROPERTY is "true".
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", image.toFile());
        String load = "var image = new Image(); image.src = value; image.width";
        assertEquals("0", evaluate(load, image.toUri().toString()));
        // Every evaluate builds a fresh engine, and setting the property between two evaluations
        // changes the result, so the property is read at each build.
        System.setProperty(ChartRhinoSandbox.ALLOW_IMAGE_PROPERTY, "true");
        try {
            assertEquals("7", evaluate(load, image.toUri().toString()));
        } finally {
            System.clearProperty(ChartRhinoSandbox.ALLOW_IMAGE_PROPERTY);
        }

        // URLReader exists here, but a read of a local URL leaves its response empty.
        assertEquals("", evaluate("var reader = new URLReader('http://localhost/'); reader.read(); reader.response"));
        // Even with URL reading allowed, this engine has no URLReader at all.
        System.setProperty(ChartRhinoSandbox.ALLOW_URL_READER_PROPERTY, "true");
        try {
            // The engine's own URLReader is left in place; this engine has none.
            assertEquals("undefined", evaluate("typeof URLReader"));
        } finally {
            System.clearProperty(ChartRhinoSandbox.ALLOW_URL_READER_PROPERTY);
        }
    }

    @Test
    void sandboxFailsClosed() throws Exception {
        // A context entered straight from the global factory, not by the sandbox, makes run refuse
        // with SecurityException.
        ContextFactory.getGlobal().enterContext();
        try {
            assertThrows(SecurityException.class, () -> ChartRhinoSandbox.run(() -> null));
            // Built in a context that the sandbox did not enter, the engine cannot be hardened.
            assertThrows(SecurityException.class, ChartRhinoSandbox::newHardenedEngine);
        } finally {
            Context.exit();
        }
        // After that context has exited, the sandbox still refuses until reset, which makes "1"
        // evaluate again.
        assertThrows(SecurityException.class, () -> evaluate("1"));
        ChartRhinoSandbox.reset();
        assertEquals("1", evaluate("1"));
    }

    @Test
    void valueMapRulesGiveJavaScriptResults() throws Exception {
        // Wraps the expression the way a value-map rule does, in new Function('return (' + value +
        // ')'), and reports typeof with the result, so "1 + '2'" shows "string 12".
        String rule = "var result = new Function('return (' + value + ')')(); typeof result + ' ' + result";
        // Literals, arithmetic, comparisons, logic and the conditional operator are accepted with
        // JavaScript's own coercions, and so are 31 levels of nested parentheses.
        Map<String, String> results = Map.ofEntries(Map.entry("'1' + 2", "string 12"), Map.entry("1 + '2'", "string 12"),
                Map.entry("true + 1", "number 2"), Map.entry("0 || 'x'", "string x"), Map.entry("2 || 'x'", "number 2"),
                Map.entry("1 && 'y'", "string y"), Map.entry("1 - -1", "number 2"), Map.entry("1 < 2 ? 'a' : 'b'", "string a"),
                Map.entry("1/0", "number Infinity"), Map.entry("'a' === 'a'", "boolean true"), Map.entry("1 == '1'", "boolean true"),
                Map.entry("(".repeat(31) + "1" + ")".repeat(31), "number 1"));
        for (Map.Entry<String, String> result : results.entrySet()) {
            assertEquals(result.getValue(), evaluate(rule, result.getKey()), result.getKey());
        }
        // Refused: a name, a call, property access, assignment, a comment, "1--1" (a decrement),
        // an escape, unclosed or multi-line strings, 513 terms joined by "+", and 32 levels of
        // parentheses, one more than the deepest accepted.
        String[] refused = { "a", "(1)(2)", "'a'.length", "1 = 1", "1 /* c */", "1--1", "'\\n'", "'a", "'a\nb'",
            "1+".repeat(512) + "1", "(".repeat(32) + "1" + ")".repeat(32) };
        for (String expression : refused) {
            assertThrows(EvaluatorException.class, () -> evaluate(rule, expression), expression);
        }
    }
}
