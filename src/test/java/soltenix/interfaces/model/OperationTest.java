/*
 * Checks Operation.resolveParametersDeep: placeholders inside nested maps and lists are replaced,
 * a string that is only a placeholder takes the variable with its own type, text with a repeated
 * placeholder has each occurrence replaced, and an unknown variable throws
 * IllegalArgumentException.
 */
package soltenix.interfaces.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OperationTest {
    @Test
    void placeholdersAreResolvedInNestedMapsListsAndText() {
        Operation operation = new Operation("mac.element.input", Map.of(
                "selector", Map.of("bundleId", "${app}", "path", List.of(Map.of("index", "${index}"))),
                "text", "Hello ${name}, ${name}!"));

        Map<String, Object> resolved = operation.resolveParametersDeep(
                Map.of("app", "com.example.TextEdit", "index", 2, "name", "Ann"));

        // "${index}" alone resolves to the Integer 2, not the string "2"; Map and List equality
        // compare by content, so the resolved copies equal these Map.of and List.of values.
        assertEquals(Map.of("bundleId", "com.example.TextEdit", "path", List.of(Map.of("index", 2))),
                resolved.get("selector"));
        assertEquals("Hello Ann, Ann!", resolved.get("text"));
    }

    @Test
    void unknownVariableIsRejected() {
        Operation operation = new Operation("mac.element.click", Map.of("text", "x ${missing}"));
        assertThrows(IllegalArgumentException.class, () -> operation.resolveParametersDeep(Map.of()));
    }
}
