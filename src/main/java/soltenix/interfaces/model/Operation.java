/*
 * An operation of the model: a type such as "mac.element.click" and its parameters, which may
 * hold ${name} placeholders that are resolved against the run's variables.
 */
package soltenix.interfaces.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Operation {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private final String operationType;
    private final Map<String, Object> parameters;

    public Operation(String operationType, Map<String, Object> parameters) {
        this.operationType = operationType;
        this.parameters = parameters;
    }

    public String getOperationType() { return operationType; }

    /** A copy of the parameters with every placeholder replaced, in nested maps and lists too. */
    public Map<String, Object> resolveParametersDeep(Map<String, Object> variables) {
        @SuppressWarnings("unchecked")
        Map<String, Object> resolved = (Map<String, Object>) resolve(parameters, variables);
        return resolved;
    }

    private static Object resolve(Object value, Map<String, Object> variables) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> copy.put(String.valueOf(key), resolve(item, variables)));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) copy.add(resolve(item, variables));
            return copy;
        }
        if (!(value instanceof String)) return value;
        Matcher whole = PLACEHOLDER.matcher((String) value);
        // A string that is just one placeholder takes the variable's value with its own type.
        if (whole.matches()) return variable(whole.group(1), variables);
        Matcher matcher = PLACEHOLDER.matcher((String) value);
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(text, Matcher.quoteReplacement(String.valueOf(variable(matcher.group(1), variables))));
        }
        matcher.appendTail(text);
        return text.toString();
    }

    private static Object variable(String name, Map<String, Object> variables) {
        if (variables == null || !variables.containsKey(name)) {
            throw new IllegalArgumentException("Unknown variable: " + name);
        }
        return variables.get(name);
    }
}
