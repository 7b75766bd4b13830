package coldfusion.graph.osgi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Lets only JSON data reach the chart engine: the text is parsed as JSON and written out again by
 * the parser, so no script in it survives.
 */
final class ChartScriptSanitizer {

    /** Trailing text after the JSON value is refused, so "{} alert(1)" does not pass as "{}". */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private ChartScriptSanitizer() {
    }

    /**
     * Returns the JSON text as the parser writes it; null stays null. Text that is not JSON, empty
     * text included, throws IllegalArgumentException.
     */
    static String sanitize(String json) {
        if (json == null) {
            return null;
        }
        try {
            JsonNode node = MAPPER.readTree(json);
            if (node == null || node.isMissingNode()) {
                throw new IllegalArgumentException("Chart data is empty");
            }
            return MAPPER.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Chart data is not JSON: " + e.getOriginalMessage(), e);
        }
    }
}
