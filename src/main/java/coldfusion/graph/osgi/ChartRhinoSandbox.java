package coldfusion.graph.osgi;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import com.zingchart.Canvas;
import com.zingchart.ZingChartComponentD;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;

/**
 * Hardens the Rhino engine used for server-side chart rendering so that chart JavaScript cannot reach arbitrary Java classes, reflective
 * objects, processes, code evaluation, file writes through {@code Canvas.saveAs}, and (unless enabled by system property) image loading and
 * {@code URLReader}.
 *
 * <p>
 * A control that cannot be applied fails closed with a {@link SecurityException} rather than serving an un-hardened engine.
 */
final class ChartRhinoSandbox {

    /**
     * Class name prefixes the class shutter lets scripts see; every other class is denied.
     */
    private static final String[] ALLOWED_PACKAGE_PREFIXES =
    { "com.zingchart." };

    /**
     * The LiveConnect entry points an embedded script uses to reach Java. Each is removed from the global scope of a hardened engine.
     */
    private static final String[] LIVECONNECT_GLOBALS =
    { "Packages", "java", "javax", "org", "com", "edu", "net", "getClass", "JavaAdapter", "JavaImporter", "importPackage", "importClass" };

    /**
     * Legacy Rhino globals that evaluate source as code; each is removed from the global scope.
     */
    private static final String[] CODE_EVALUATION_GLOBALS =
    { "Script", "Continuation" };

    /**
     * The property flags READONLY | DONTENUM | PERMANENT, applied to each replaced binding so a later script cannot overwrite it.
     */
    private static final int LOCKED = ScriptableObject.READONLY | ScriptableObject.DONTENUM | ScriptableObject.PERMANENT;

    /**
     * The context factory used for sandboxed execution. {@link Context#FEATURE_ENHANCED_JAVA_ACCESS} is always reported as disabled;
     * {@link ChartRhinoSandbox#run} rejects any context whose factory is not this one.
     */
    private static final ContextFactory FACTORY = new ContextFactory() {

        @Override
        protected boolean hasFeature(Context cx, int featureIndex) {
            // Only this feature index is overridden; every other feature keeps the default
            // factory's answer.
            if (featureIndex == Context.FEATURE_ENHANCED_JAVA_ACCESS) {
                return false;
            }
            return super.hasFeature(cx, featureIndex);
        }
    };

    /** Allow chart scripts to load images; off by default, in which case {@code Image} is replaced by a sandboxed stand-in. */
    static final String ALLOW_IMAGE_PROPERTY = "coldfusion.chart.serverside.allowImage";

    /** Allow chart scripts to read URLs; off by default, in which case {@code URLReader} is replaced with a disabled stub. */
    static final String ALLOW_URL_READER_PROPERTY = "coldfusion.chart.serverside.allowURLReader";

    /** Latch so the "image loads disabled" notice is logged once. */
    private static final AtomicBoolean IMAGE_DISABLED_LOGGED = new AtomicBoolean();

    /** Latch so the "URL reader disabled" notice is logged once. */
    private static final AtomicBoolean URL_READER_DISABLED_LOGGED = new AtomicBoolean();

    /** Cap on how many denials are logged, which keeps a hostile script from flooding the log. */
    private static final int MAX_LOGGED_DENIALS = 100;

    /** True while {@link #newHardenedEngine} is constructing an engine; the wrap factory reads it to stub the output stream. */
    private static final ThreadLocal<Boolean> CONSTRUCTING = ThreadLocal.withInitial(() -> false);

    /** Classes already logged, so a script probing one class cannot flood the log with repeats of it. */
    private static final Set<String> LOGGED_DENIALS = ConcurrentHashMap.newKeySet();

    /** Number of classes logged, capped at {@link #MAX_LOGGED_DENIALS}. */
    private static final AtomicInteger LOGGED_DENIAL_COUNT = new AtomicInteger();

    /** Number of code-evaluation attempts logged, capped at {@link #MAX_LOGGED_DENIALS}. */
    private static final AtomicInteger LOGGED_EVAL_DENIAL_COUNT = new AtomicInteger();

    /** Set once hardening an engine has failed; no further engine is built until {@link #reset()}. */
    private static volatile boolean engineBuildFailed;

    /**
     * Allowed names are matched by prefix, so "com.zingchart.Canvas" passes and "java.lang.String"
     * is denied. Each denied name is logged only once, and logging stops after MAX_LOGGED_DENIALS
     * distinct names.
     */
    private static final ClassShutter DENY_BY_DEFAULT = fullClassName -> {
        for (String prefix : ALLOWED_PACKAGE_PREFIXES) {
            if (fullClassName.startsWith(prefix)) {
                return true;
            }
        }
        if (LOGGED_DENIAL_COUNT.get() < MAX_LOGGED_DENIALS && LOGGED_DENIALS.add(fullClassName)) {
            LOGGED_DENIAL_COUNT.incrementAndGet();
            CFLogs.SECURITY_LOG.warn(RB.getString(ChartRhinoSandbox.class, "ChartRhinoSandbox.classDenied") + fullClassName);
        }
        return false;
    };

    /**
     * Wrap factory that refuses to hand reflective or otherwise dangerous Java objects to scripts. While an engine is being constructed,
     * {@code System.out} is replaced by a no-op output stub. Objects or static types that are classes, class loaders, reflective members,
     * {@code Runtime}, {@code Process}, {@code ProcessBuilder}, threads, throwables, or anything in {@code java.lang.reflect} or
     * {@code java.lang.invoke} are denied with an {@link EvaluatorException}. Wrapping a Java class is always denied.
     */
    private static final class SandboxWrapFactory extends WrapFactory {

        @Override
        public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
            // This test comes before the reflective check and compares identity with System.out.
            // Outside construction, System.out is wrapped by the normal path below.
            if (CONSTRUCTING.get() && (javaObject == System.out)) {
                return newOutputStub(cx, scope);
            }
            // The declared static type is checked as well as the runtime value, so a value typed
            // as a denied class is refused even when its runtime class looks harmless.
            if (isReflective(javaObject) || isReflectiveType(staticType)) {
                CFLogs.SECURITY_LOG.warn(RB.getString(ChartRhinoSandbox.class, "ChartRhinoSandbox.denied"));
                throw new EvaluatorException(RB.getString(ChartRhinoSandbox.class, "ChartRhinoSandbox.denied"));
            }
            return super.wrapAsJavaObject(cx, scope, javaObject, staticType);
        }

        /**
         * Every class wrap is refused, whatever the class shutter allows, so scripts never receive
         * a static Java class object.
         */
        @Override
        public Scriptable wrapJavaClass(Context cx, Scriptable scope, Class<?> javaClass) {
            CFLogs.SECURITY_LOG.warn(RB.getString(ChartRhinoSandbox.class, "ChartRhinoSandbox.denied"));
            throw new EvaluatorException(RB.getString(ChartRhinoSandbox.class, "ChartRhinoSandbox.denied"));
        }

        /**
         * True when a value, or its runtime class, carries reflective or process-level power and must not cross the bridge.
         */
        private static boolean isReflective(Object o) {
            if (o == null) {
                return false;
            }
            // A Class value is tested as the type it names, so a Class for Runtime is caught here.
            // Any Class value is also denied by the list below.
            if (isReflectiveType(o instanceof Class ? (Class<?>)o : o.getClass())) {
                return true;
            }
            return (o instanceof Class) || (o instanceof ClassLoader) || (o instanceof AccessibleObject) || (o instanceof Member)
                    || (o instanceof Runtime) || (o instanceof Process) || (o instanceof ProcessBuilder) || (o instanceof Thread)
                    || (o instanceof Throwable);
        }

        /**
         * True when the type is, or extends, one of the denied types, or lies in the {@code java.lang.reflect} or {@code java.lang.invoke}
         * packages.
         */
        private static boolean isReflectiveType(Class<?> type) {
            if (type == null) {
                return false;
            }
            String name = type.getName();
            // isAssignableFrom also covers subclasses, for example any Thread or Exception
            // subtype. The package-name checks catch types such as method handles that are not in
            // the list.
            return Class.class.isAssignableFrom(type)
                    || ClassLoader.class.isAssignableFrom(type)
                    || AccessibleObject.class.isAssignableFrom(type)
                    || Member.class.isAssignableFrom(type)
                    || Runtime.class.isAssignableFrom(type)
                    || Process.class.isAssignableFrom(type)
                    || ProcessBuilder.class.isAssignableFrom(type)
                    || Thread.class.isAssignableFrom(type)
                    || Throwable.class.isAssignableFrom(type)
                    || name.startsWith("java.lang.reflect.")
                    || name.startsWith("java.lang.invoke.");
        }
    }

    /** One wrap factory shared by every sandboxed context. */
    private static final SandboxWrapFactory SANDBOX_WRAP_FACTORY = new SandboxWrapFactory();

    /**
     * A no-op output object whose {@code print} and {@code println} do nothing. Built as a plain JavaScript object so no Java object is exposed.
     */
    private static Scriptable newOutputStub(Context cx, Scriptable scope) {
        // The stub is plain JavaScript created by the Java-side evaluator, so no Java object is
        // exposed. The source name and line number only label error messages.
        return (Scriptable)cx.evaluateString(scope, "({ print: function() {}, println: function() {} })", "chart-sandbox", 1, null);
    }

    private ChartRhinoSandbox() {
    }

    /**
     * Clears the build-failure latch and the evaluation-denial log count.
     */
    static void reset() {
        // The per-name class denial log, its count and the once-only latches are not cleared, so
        // they last for the whole process.
        engineBuildFailed = false;
        LOGGED_EVAL_DENIAL_COUNT.set(0);
    }

    /**
     * Runs an action inside a freshly entered context from the sandbox factory, with the deny-by-default class shutter and the sandbox wrap
     * factory installed. A call made while a context is already current fails closed.
     */
    static <T> T run(Callable<T> body) throws Exception {
        // A fresh context is required because Rhino refuses to replace a class shutter that is
        // already set. Reusing an outer context could also run the body under another factory.
        if (Context.getCurrentContext() != null) {
            throw failClosed();
        }
        Context cx = FACTORY.enterContext();
        try {
            // A context from any other factory could report enhanced Java access as enabled, so it
            // is refused.
            if (cx.getFactory() != FACTORY) {
                throw failClosed();
            }
            cx.setClassShutter(DENY_BY_DEFAULT);
            cx.setWrapFactory(SANDBOX_WRAP_FACTORY);
            return body.call();
        } finally {
            // This is paired with enterContext, so the context is released even when the body
            // throws.
            Context.exit();
        }
    }

    /**
     * Builds a ZingChart engine and hardens its global scope. While the engine is constructed, {@code System.out} is wrapped as the no-op output
     * stub. If hardening fails, the failure is recorded and later builds fail closed until {@link #reset()}.
     */
    static ZingChartComponentD newHardenedEngine() throws Exception {
        // Once any hardening step has failed, every later build is refused until reset() is
        // called.
        if (engineBuildFailed) {
            throw failClosed();
        }
        // The flag must be set before the engine constructor runs, because that constructor is
        // where System.out gets wrapped. It is removed in finally so later wraps on a reused
        // thread do not see it.
        CONSTRUCTING.set(true);
        try {
            ZingChartComponentD engine = new ZingChartComponentD();
            harden(engine.context, engine.scope);
            return engine;
        } catch (SecurityException e) {
            engineBuildFailed = true;
            CFLogs.SECURITY_LOG.error(RB.getString(ChartRhinoSandbox.class, "ChartRhinoSandbox.notApplied"), e);
            throw e;
        } finally {
            CONSTRUCTING.remove();
        }
    }

    /**
     * Logs and returns the exception thrown when a control cannot be applied.
     */
    private static SecurityException failClosed() {
        CFLogs.SECURITY_LOG.error(RB.getString(ChartRhinoSandbox.class, "ChartRhinoSandbox.notApplied"));
        return new SecurityException(RB.getString(ChartRhinoSandbox.class, "ChartRhinoSandbox.notApplied"));
    }

    /** Hardens the global scope; see the per-step comments for what is stripped. */
    private static void harden(Context engineContext, Scriptable scope) {
        // The engine's own context must be the current one and must come from FACTORY, so this can
        // only run inside run().
        if (engineContext == null || (scope == null) || (engineContext.getFactory() != FACTORY) || (engineContext != Context.getCurrentContext())) {
            throw failClosed();
        }

        // 1. Remove the LiveConnect globals.
        for (String name : LIVECONNECT_GLOBALS) {
            // Deleting only names that are present keeps absent globals from being touched.
            if (scope.has(name, scope)) {
                scope.delete(name);
            }
        }

        // 2. Bind "out" to the no-op output stub.
        ScriptableObject.putProperty(scope, "out", newOutputStub(engineContext, scope));

        // 3. Remove the code-evaluation globals and replace eval, Function and the generator constructor.
        disableCodeEvaluation(engineContext, scope);

        // 4. Replace Canvas.saveAs so scripts cannot write files.
        disableCanvasFileWrites(scope);

        // 5. Replace Image with the sandboxed stand-in unless image loading is allowed.
        if (!Boolean.getBoolean(ALLOW_IMAGE_PROPERTY)) {
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case; if the property is unset, images stay disabled.
            disableImageLoading(engineContext, scope);
        }

        // 6. Replace URLReader with a disabled stub unless URL reading is allowed.
        if (!Boolean.getBoolean(ALLOW_URL_READER_PROPERTY)) {
            lock(scope, "URLReader", new DisabledURLReader(scope));
        }
    }

    /**
     * If the scope defines {@code Image}, replaces it with {@link SandboxedChartImage} and locks the binding.
     */
    private static void disableImageLoading(Context cx, Scriptable scope) {
        // A scope without an Image constructor is left as it is.
        Object existing = ScriptableObject.getProperty(scope, "Image");
        if (existing instanceof Scriptable) {
            try {
                ScriptableObject.defineClass(scope, SandboxedChartImage.class);
            } catch (Exception e) {
                throw failClosed();
            }
            Object image = ScriptableObject.getProperty(scope, "Image");
            Object proto = (image instanceof Scriptable) ? ScriptableObject.getProperty((Scriptable)image, "prototype") : null;
            // This confirms that defineClass really rebound "Image" to the sandboxed class before
            // locking it; otherwise the build fails closed.
            if (!(proto instanceof SandboxedChartImage)) {
                throw failClosed();
            }
            lock(scope, "Image", image);
        }
    }

    /** Logs an image-load denial once per process. */
    static void imageLoadBlocked() {
        logDisabledOnce(IMAGE_DISABLED_LOGGED, "ChartRhinoSandbox.imageDisabled");
    }

    /** Logs a disabled capability at most once per process, so a repeated probe does not flood the log. */
    private static void logDisabledOnce(AtomicBoolean logged, String key) {
        if (logged.compareAndSet(false, true)) {
            CFLogs.SECURITY_LOG.warn(RB.getString(ChartRhinoSandbox.class, key));
        }
    }

    /**
     * Disables code evaluation from script. The legacy Script/Continuation globals are deleted, {@code eval} is locked to a denying function,
     * and the Function constructor (global and {@code Function.prototype.constructor}) is locked to one that accepts only simple chart rule
     * bodies. The GeneratorFunction constructor, reached through a generator function's prototype, is locked to a denying function.
     */
    private static void disableCodeEvaluation(Context cx, Scriptable scope) {
        // A binding that survives delete, for example a permanent one, causes a fail-closed error
        // instead of staying reachable.
        for (String name : CODE_EVALUATION_GLOBALS) {
            if (scope.has(name, scope)) {
                scope.delete(name);
            }
            if (scope.has(name, scope)) {
                throw failClosed();
            }
        }

        Scriptable functionProto = ScriptableObject.getFunctionPrototype(scope);

        lock(scope, "eval", new DeniedFunction(scope, "eval"));
        RuleOnlyFunction ruleFunction = new RuleOnlyFunction(scope);
        // The replacement's prototype property is fixed to the real function prototype, so
        // "Function.prototype" still resolves for chart code.
        ruleFunction.setImmunePrototypeProperty(functionProto);
        lock(scope, "Function", ruleFunction);
        // Locking the constructor here also closes the path "(function(){}).constructor(src)",
        // which bypasses the global name.
        lock(functionProto, "constructor", ruleFunction);

        Object generatorProto;
        try {
            // If the generator syntax does not parse, the step is skipped. If the generator
            // prototype is the plain function prototype, its constructor is already locked above.
            generatorProto = cx.evaluateString(scope, "Object.getPrototypeOf(function*(){})", "chart-sandbox", 1, null);
        } catch (EvaluatorException e) {
            generatorProto = null;
        }
        if ((generatorProto instanceof Scriptable) && (generatorProto != functionProto)) {
            lock((Scriptable)generatorProto, "constructor", new DeniedFunction(scope, "GeneratorFunction"));
        }
    }

    /** Replaces {@code Canvas.prototype.saveAs} with {@link SafeSaveAs}, if the scope defines {@code Canvas}. */
    private static void disableCanvasFileWrites(Scriptable scope) {
        Object canvas = ScriptableObject.getProperty(scope, "Canvas");
        if (!(canvas instanceof Scriptable)) {
            return;
        }
        Object proto = ScriptableObject.getProperty((Scriptable)canvas, "prototype");
        if (!(proto instanceof Scriptable)) {
            throw failClosed();
        }
        lock((Scriptable)proto, "saveAs", new SafeSaveAs(scope));
    }

    /** Binds a value and makes the binding read-only, non-enumerable and permanent; fails closed if that does not take effect. */
    private static void lock(Scriptable target, String name, Object value) {
        // Only ScriptableObject supports property attributes, so any other target fails closed.
        if (!(target instanceof ScriptableObject obj)) {
            throw failClosed();
        }
        obj.put(name, obj, value);
        obj.setAttributes(name, LOCKED);
        // Both identity and all three flags are re-read, so a put that was silently ignored on an
        // existing read-only slot fails closed.
        if ((obj.get(name, obj) == value) && ((obj.getAttributes(name) & LOCKED) == LOCKED)) {
            return;
        }
        throw failClosed();
    }

    /**
     * Function constructor replacement: a single string argument that {@link ChartRuleEvaluator} accepts yields a function returning the
     * evaluated constant; anything else is denied.
     */
    private static final class RuleOnlyFunction extends BaseFunction {

        private static final long serialVersionUID = 1L;

        RuleOnlyFunction(Scriptable scope) {
            ScriptRuntime.setFunctionProtoAndParent(this, scope);
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // A plain call behaves like "new", as the JavaScript Function constructor does.
            return construct(cx, scope, args);
        }

        @Override
        public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
            // Exactly one string argument is accepted. No arguments, or parameter names plus a
            // body, are denied, as is any body the evaluator rejects and returns null for.
            if ((args.length == 1) && (args[0] instanceof CharSequence)) {
                ChartRuleEvaluator.Result result = ChartRuleEvaluator.evaluateRuleBody(args[0].toString());
                if (result != null) {
                    // The constant function is parented to this function's scope, not the
                    // caller's.
                    return new ConstantFunction(getParentScope(), result.value());
                }
            }
            throw denyEvaluation();
        }

        @Override
        public String getFunctionName() {
            return "Function";
        }
    }

    /** Returns a constant without executing caller source. */
    private static final class ConstantFunction extends BaseFunction {

        private static final long serialVersionUID = 1L;

        private final transient Object value;

        ConstantFunction(Scriptable scope, Object value) {
            this.value = value;
            ScriptRuntime.setFunctionProtoAndParent(this, scope);
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            return value;
        }

        @Override
        public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
            // Only calling is allowed; using the constant function with "new" is denied.
            throw denyEvaluation();
        }
    }

    /** A JS function that denies code evaluation when invoked as a function or as a constructor. */
    private static final class DeniedFunction extends BaseFunction {

        private static final long serialVersionUID = 1L;

        private final String name;

        DeniedFunction(Scriptable scope, String name) {
            this.name = name;
            ScriptRuntime.setFunctionProtoAndParent(this, scope);
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            throw denyEvaluation();
        }

        @Override
        public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
            throw denyEvaluation();
        }

        @Override
        public String getFunctionName() {
            return name;
        }
    }

    /**
     * {@code saveAs} replacement that never writes a file. A non-empty file name is logged as denied; when the receiver is a {@link Canvas},
     * the original save is invoked with an empty file name.
     */
    private static final class SafeSaveAs extends BaseFunction {

        private static final long serialVersionUID = 1L;

        SafeSaveAs(Scriptable scope) {
            ScriptRuntime.setFunctionProtoAndParent(this, scope);
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // An empty name or no argument is not logged; the save below runs the same way either
            // way.
            if ((args.length > 0) && !"".equals(Context.toString(args[0]))) {
                CFLogs.SECURITY_LOG.warn(RB.getString(ChartRhinoSandbox.class, "ChartRhinoSandbox.saveAsDenied"));
            }
            // The script's arguments are ignored; the canvas is saved with an empty file name.
            if (thisObj instanceof Canvas) {
                ((Canvas)thisObj).jsFunction_saveAs("");
            }
            return Undefined.instance;
        }

        @Override
        public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
            throw denyEvaluation();
        }

        @Override
        public String getFunctionName() {
            return "saveAs";
        }
    }

    /**
     * Builds the exception for a denied code evaluation, logging it while fewer than {@link #MAX_LOGGED_DENIALS} denials have been logged.
     */
    private static EvaluatorException denyEvaluation() {
        String msg = RB.getString(ChartRhinoSandbox.class, "ChartRhinoSandbox.evalDenied");
        // getAndUpdate returns the previous count, so exactly MAX_LOGGED_DENIALS messages are
        // logged until reset(). For example, at 99 the count moves to 100 and this denial logs; at
        // 100 it stays and nothing is logged. The exception is still returned every time.
        int n = LOGGED_EVAL_DENIAL_COUNT.getAndUpdate(current -> (current < MAX_LOGGED_DENIALS) ? (current + 1) : current);
        if (n < MAX_LOGGED_DENIALS) {
            CFLogs.SECURITY_LOG.warn(msg);
        }
        return new EvaluatorException(msg);
    }

    /** How many code-evaluation denials were logged (capped). */
    static int loggedEvaluationDenials() {
        return LOGGED_EVAL_DENIAL_COUNT.get();
    }

    /**
     * {@code URLReader} replacement that opens no connection. Calling or constructing it returns a plain object with empty {@code url} and
     * {@code response} properties and a {@code read} function that logs the denial once and sets {@code response} to an empty string.
     */
    private static final class DisabledURLReader extends BaseFunction {

        private static final long serialVersionUID = 1L;

        private final BaseFunction read;

        DisabledURLReader(Scriptable scope) {
            ScriptRuntime.setFunctionProtoAndParent(this, scope);
            read = new BaseFunction() {

                private static final long serialVersionUID = 1L;

                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    logDisabledOnce(URL_READER_DISABLED_LOGGED, "ChartRhinoSandbox.urlReaderDisabled");
                    // thisObj is normally the reader object from construct. Its response is set
                    // back to an empty string, never filled.
                    thisObj.put("response", thisObj, "");
                    return Undefined.instance;
                }
            };
            ScriptRuntime.setFunctionProtoAndParent(read, scope);
        }

        @Override
        public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
            // Every call builds a new, ordinary writable object; only the read function is shared
            // by all readers.
            Scriptable reader = cx.newObject(scope);
            reader.put("url", reader, "");
            reader.put("response", reader, "");
            reader.put("read", reader, read);
            return reader;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Calling without "new" gives the same stub object.
            return construct(cx, scope, args);
        }

        @Override
        public String getFunctionName() {
            return "URLReader";
        }
    }
}
