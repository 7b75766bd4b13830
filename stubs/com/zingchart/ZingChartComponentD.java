/*
 * Stand-in for the chart engine, a renderer that is not rebuilt here. It builds a script scope
 * with the engine's Canvas and Image host objects and draws a plain bar chart from the chart
 * JSON: one bar a value, each series in its own colour, coloured by the series' rules.
 */
package com.zingchart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ZingChartComponentD {

    private static final String[] PALETTE = { "#29a2cc", "#7ca82b", "#ef8535", "#a14bc9", "#d31e1e" };
    private static final int MARGIN = 20;

    /** The context current when the engine was built. */
    public Context context;

    /** The engine's global scope. */
    public ScriptableObject scope;

    private BufferedImage image;
    private String htmlArea = "";
    private String nodeInfo = "";

    public ZingChartComponentD() throws Exception {
        context = Context.getCurrentContext();
        context.setLanguageVersion(Context.VERSION_ES6);
        scope = context.initStandardObjects();
        ScriptableObject.defineClass(scope, Canvas.class);
        ScriptableObject.defineClass(scope, Image.class);
        ScriptableObject.putProperty(scope, "out", Context.javaToJS(System.out, scope));
    }

    /** Draws the chart in attrs "data" at attrs "width" x "height", with attrs "defaults" as the theme. */
    public void render(Map<String, String> attrs) {
        Context cx = Context.getCurrentContext();
        int width = Integer.parseInt(attrs.get("width"));
        int height = Integer.parseInt(attrs.get("height"));
        Object data = parse(cx, attrs.get("data"));
        Object background = property(data, "background-color");
        if (background == null && attrs.get("defaults") != null) {
            background = property(parse(cx, attrs.get("defaults")), "background-color");
        }
        List<Object> series = list(property(data, "series"));
        int nodes = 0;
        double max = 0;
        for (Object one : series) {
            List<Object> values = list(property(one, "values"));
            nodes = Math.max(nodes, values.size());
            for (Object value : values) {
                max = Math.max(max, Context.toNumber(value));
            }
        }

        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background == null ? Color.WHITE : color(Context.toString(background)));
        g.fillRect(0, 0, width, height);
        StringBuilder areas = new StringBuilder();
        StringBuilder info = new StringBuilder();
        double groupWidth = (width - 2.0 * MARGIN) / Math.max(nodes, 1);
        double barWidth = groupWidth * 0.8 / Math.max(series.size(), 1);
        int plotHeight = height - 2 * MARGIN;
        for (int s = 0; s < series.size(); s++) {
            Object one = series.get(s);
            Object seriesColor = property(one, "background-color");
            List<Object> values = list(property(one, "values"));
            List<Object> rules = list(property(one, "rules"));
            for (int n = 0; n < values.size(); n++) {
                String value = Context.toString(values.get(n));
                double number = Context.toNumber(values.get(n));
                String fill = seriesColor == null ? PALETTE[s % PALETTE.length] : Context.toString(seriesColor);
                for (Object rule : rules) {
                    if (ruleHolds(cx, Context.toString(property(rule, "rule")), value)) {
                        fill = Context.toString(property(rule, "background-color"));
                    }
                }
                double left = MARGIN + n * groupWidth + groupWidth * 0.1;
                int x1 = (int) (left + s * barWidth);
                int x2 = (int) (left + (s + 1) * barWidth);
                int barHeight = max > 0 && number > 0 ? (int) Math.round(number / max * plotHeight) : 0;
                int y1 = height - MARGIN - barHeight;
                g.setColor(color(fill));
                g.fillRect(x1, y1, x2 - x1, barHeight);
                areas.append("<area shape=\"rect\" coords=\"").append(x1).append(',').append(y1).append(',').append(x2)
                        .append(',').append(height - MARGIN).append("\" title=\"").append(value)
                        .append("\"/>");
                info.append(s).append(',').append(n).append(',').append(value).append(';');
            }
        }
        g.dispose();
        htmlArea = areas.toString();
        nodeInfo = info.toString();
    }

    public BufferedImage getImage() {
        return image;
    }

    public String getHtmlArea() {
        return htmlArea;
    }

    public String getNodeInfo() {
        return nodeInfo;
    }

    /** Parses the text with the scope's JSON. */
    private Object parse(Context cx, String text) {
        Scriptable json = (Scriptable) ScriptableObject.getProperty(scope, "JSON");
        return ScriptableObject.callMethod(cx, json, "parse", new Object[] { text });
    }

    /** Runs a rule, %v standing for the value, through the scope's Function constructor. */
    private boolean ruleHolds(Context cx, String rule, String value) {
        Function constructor = (Function) ScriptableObject.getProperty(scope, "Function");
        Function function = (Function) constructor.construct(cx, scope,
                new Object[] { "return (" + rule.replace("%v", value) + ")" });
        return Context.toBoolean(function.call(cx, scope, scope, new Object[0]));
    }

    private static Object property(Object object, String name) {
        if (!(object instanceof Scriptable)) {
            return null;
        }
        Object value = ScriptableObject.getProperty((Scriptable) object, name);
        return value == Scriptable.NOT_FOUND ? null : value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object array) {
        return array instanceof List ? (List<Object>) array : new ArrayList<>();
    }

    /** A colour from "#rgb" or "#rrggbb". */
    private static Color color(String text) {
        String hex = text.substring(1);
        if (hex.length() == 3) {
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        return new Color(Integer.parseInt(hex, 16));
    }
}
