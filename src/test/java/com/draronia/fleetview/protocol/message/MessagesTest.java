/*
 * The report an agent sends and the answer a proxy gives survive toJson then parse whole, and a
 * body that is not strict JSON, breaks a message's shape or passes a bound is refused.
 */
package com.draronia.fleetview.protocol.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.draronia.fleetview.protocol.JsonFields;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Builds one AgentReport holding one message of each kind, plus one ProxyAnswer, and expects
 * parse(toJson()) to give back an equal object. It then takes valid JSON from toJson and alters
 * one thing per body, expecting parse to throw InvalidMessageException for each.
 */
class MessagesTest {

    /**
     * The player lists hold random UUIDs, so each run encodes different ids; a malformed case
     * below finds one of them in the JSON by its toString.
     */
    private static final Heartbeat HEARTBEAT = new Heartbeat(19.5, 20, 20, 12.25, 30, 48, 1L << 30, 2L << 30, -1,
            7, 120, 0.25, 60_000, 20, 1,
            Optional.of(new PlayerList(false, List.of(UUID.randomUUID()), List.of(UUID.randomUUID()))));

    @Test
    void aReportAndAnAnswerSurviveTheirJson() throws JsonFields.InvalidMessageException {
        AgentReport report = new AgentReport(List.of(HEARTBEAT,
                new ServerEvents(List.of(new ServerEvents.Event(ServerEvents.Kind.STARTED, 10, Optional.empty()),
                        new ServerEvents.Event(ServerEvents.Kind.PLUGIN_ENABLED, 11, Optional.of("Maps")))),
                new WorldsReport(List.of(new WorldsReport.World("world", "NORMAL", 100, 20, 3, 1)), true, 140),
                new Inventory("0123456789abcdef0123456789abcdef", 0, 1, "Paper", "1.21", "1.21", "21", "Vendor",
                        "Linux", "amd64", 5, 20, true, List.of(new Inventory.AllowedAction("say", "ab12")),
                        List.of(new Inventory.PluginInfo("Maps", "2.0", true, List.of("Ann")))),
                new ActionResult("order-1", ActionResult.Status.REFUSED, 12, "not-allowed"),
                new Backlog(List.of(new Backlog.Minute(60_000, 12, -1, 11.5, 20, 1 << 20, 0.5, 3)))));
        assertEquals(report, AgentReport.parse(report.toJson()));

        ProxyAnswer answer = new ProxyAnswer("AAAAAAAAAAAAAAAAAAAAAA", 99, 10, true,
                List.of(new ActionOrder("order-2", "say", "ab12", 1_000, Map.of("count", "3"))));
        assertEquals(answer, ProxyAnswer.parse(answer.toJson()));
    }

    @Test
    void malformedOrOversizedBodiesAreRefused() {
        String answer = new ProxyAnswer("n", 1, 0, false, List.of()).toJson();
        // In order: trailing text after the object, an extra clock member, a number where a
        // boolean belongs, a fraction where an integer belongs, arrays nested twenty deep in an
        // unread member, and single quotes instead of double.
        for (String body : List.of(
                answer + " {}",
                answer.replace("{", "{\"clock\":2,"),
                answer.replace("\"resync\":false", "\"resync\":0"),
                answer.replace("\"cadenceSeconds\":0", "\"cadenceSeconds\":1.5"),
                answer.replace("{", "{\"unread\":" + "[".repeat(20) + "]".repeat(20) + ","),
                answer.replace('"', '\''))) {
            // The body is passed as the failure message, so a case that parses shows which one it
            // was.
            assertThrows(JsonFields.InvalidMessageException.class, () -> ProxyAnswer.parse(body), body);
        }
        String report = new AgentReport(List.of(HEARTBEAT)).toJson();
        // In order: an unknown message type, a tps1 of 2000, a fractional gcCount, a player entry
        // that is not a UUID, one message over MAX_MESSAGES, and an action id of 41 characters.
        for (String body : List.of(
                report.replace("heartbeat", "gossip"),
                report.replace("\"tps1\":19.5", "\"tps1\":2000"),
                report.replace("\"gcCount\":7", "\"gcCount\":7.5"),
                report.replace(HEARTBEAT.players().orElseThrow().added().getFirst().toString(), "not-a-player"),
                "{\"messages\":" + Collections.nCopies(AgentReport.MAX_MESSAGES + 1, report.substring(13, report.length() - 2)) + "}",
                new AgentReport(List.of(new ActionResult("x".repeat(41), ActionResult.Status.FAILED, 1, ""))).toJson())) {
            assertThrows(JsonFields.InvalidMessageException.class, () -> AgentReport.parse(body), body);
        }
    }
}
