/*
 * Action definitions as the agent reads them from config.yml: good ones of each kind, each kind of
 * refusal reported on its node, and order parameters validated and rendered into the command.
 */
package com.draronia.fleetview.protocol.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.Result;
import com.draronia.fleetview.libs.frontiercore.config.ConfigDocument;
import com.draronia.fleetview.libs.frontiercore.config.ValueParsers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Feeds YAML through ConfigDocument and ActionConfig.read the way config.yml is read, then checks
 * the outcome three ways. Good definitions must come back in file order with the command
 * normalised. Each bad one must put exactly the expected issue key on the expected path. An
 * ActionDefinition built by hand must refuse bad order parameters all at once and render good ones
 * into its command.
 */
class ActionConfigTest {

    /**
     * Binds the root node and sends each child of actions through ActionConfig.read, keeping only
     * the definitions it returns. The LinkedHashMap keeps config order, and any issues travel in
     * the returned Result.
     */
    private static Result<Map<String, ActionDefinition>> read(String yaml) {
        return ConfigDocument.parse("config.yml", yaml).flatMap(document -> document.bind(root -> {
            Map<String, ActionDefinition> actions = new LinkedHashMap<>();
            root.get("actions").children().forEach((name, node) ->
                    ActionConfig.read(name, node).ifPresent(action -> actions.put(name, action)));
            return actions;
        }, new ValueParsers()));
    }

    @Test
    void goodDefinitionsOfEachKindAreRead() {
        Map<String, ActionDefinition> actions = read("""
                actions:
                  say-count:
                    command: "/say Count {count}"
                    params: {count: "integer 0..64"}
                  announce:
                    internal: broadcast-local
                    params: {message: "text 1..200"}
                  save:
                    internal: save-all
                """).value();
        assertEquals(List.of("say-count", "announce", "save"), List.copyOf(actions.keySet()));
        // The leading slash of /say is dropped, while the {count} placeholder stays for render to
        // fill.
        assertEquals("say Count {count}", actions.get("say-count").command().orElseThrow());
        assertEquals(InternalAction.SAVE_ALL, actions.get("save").internal().orElseThrow());
    }

    @Test
    void eachKindOfRefusalIsReportedOnItsNode() {
        Result<Map<String, ActionDefinition>> result = read("""
                actions:
                  Bad Name: {internal: save-all}
                  unknown: {internal: explode}
                  both: {command: "say hi", internal: save-all}
                  unused: {command: "say hi", params: {who: player}}
                  bounds: {command: "say {n}", params: {n: "integer 9..1"}}
                  texty: {command: "say {m}", params: {m: "text 1..5"}}
                  contract: {internal: broadcast-local, params: {message: identifier}}
                """);
        assertTrue(result.hasErrors());
        // Keyed by path, so if one node had two issues, only the last key would be compared.
        Map<String, String> where = new LinkedHashMap<>();
        for (Issue issue : result.issues()) {
            where.put(issue.location().orElseThrow().path(), issue.key());
        }
        // Most refusals land on the action node itself. Only the unknown internal name is reported
        // on its internal child, and the reversed 9..1 range on the parameter n.
        assertEquals(Map.of(
                "actions.Bad Name", ActionConfig.INVALID_ACTION,
                "actions.unknown.internal", ActionConfig.INVALID_ACTION,
                "actions.both", ActionConfig.INVALID_ACTION,
                "actions.unused", ActionConfig.INVALID_ACTION,
                "actions.bounds.params.n", ActionConfig.INVALID_PARAM,
                "actions.texty", ActionConfig.INVALID_ACTION,
                "actions.contract", ActionConfig.INVALID_ACTION), where);
    }

    @Test
    void orderParametersAreValidatedBeforeTheyReachTheCommand() {
        ActionDefinition tell = new ActionDefinition("tell", java.util.Optional.of("/tell {who} {n} {wait}"),
                java.util.Optional.empty(), List.of(new ParamSpec("who", ParamType.PLAYER, 0, 0),
                new ParamSpec("n", ParamType.INTEGER, -10, 10), new ParamSpec("wait", ParamType.DURATION, 1, 3600)));
        // Expected: Steve_1 passes as a player, -007 becomes -7 and 2m becomes 120 for the
        // duration, so render yields tell Steve_1 -7 120 without the slash.
        ActionDefinition.ParamCheck good = tell.validate(Map.of("who", "Steve_1", "n", "-007", "wait", "2m"));
        assertTrue(good.accepted());
        assertEquals("tell Steve_1 -7 120", tell.render(good.values()));

        // Every problem is expected in one pass: the semicolon in who, 11 above n's upper bound of
        // 10, the missing wait and the undeclared extra.
        ActionDefinition.ParamCheck bad = tell.validate(Map.of("who", "Steve;op", "n", "11", "extra", "1"));
        assertEquals(Map.of("who", "not-player", "n", "out-of-bounds", "wait", "missing", "extra", "unknown-parameter"),
                bad.refused());
        assertTrue(bad.values().isEmpty());

        // Only n's upper bound changes, from 10 to 11, and the hash must differ, so parameter
        // bounds count toward it.
        ActionDefinition wider = new ActionDefinition("tell", tell.command(), tell.internal(),
                List.of(tell.params().get(0), new ParamSpec("n", ParamType.INTEGER, -10, 11), tell.params().get(2)));
        assertNotEquals(tell.hash(), wider.hash());
    }
}
