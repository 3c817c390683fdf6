/*
 * Issues a web link for a command sender and shows it. run keeps only the service permissions the
 * sender holds, identifies the operator by entity UUID or the CONSOLE constant, and asks the
 * service for a link. An empty answer sends the not-running message and returns 0. Otherwise an
 * entity receives a localized component showing the validity in minutes, with a click event that
 * opens the URL; any other sender gets the URL and the minutes as text, and the method returns 1.
 */
package com.draronia.fleetview.libs.frontiercore.paper.internal;

import com.draronia.fleetview.libs.frontiercore.i18n.MessageKey;
import com.draronia.fleetview.libs.frontiercore.i18n.Messages;
import com.draronia.fleetview.libs.frontiercore.i18n.Placeholders;
import com.draronia.fleetview.libs.frontiercore.web.WebService;
import com.mojang.brigadier.Command;

import java.net.URI;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/**
 * The web link command. It issues a link through the web service and
 * presents it: clickable in a player chat, verbatim on the console.
 */
public final class WebLink {

    /** The console operator, when no player issued the link. */
    public static final UUID CONSOLE = new UUID(0L, 0L);

    /**
     * Catalog keys for the clickable player message, the console text carrying the URL, and the
     * service-down notice.
     */
    private static final MessageKey LINK = MessageKey.of("frontiercore.command.web-link");
    private static final MessageKey LINK_TEXT = MessageKey.of("frontiercore.command.web-link-text");
    private static final MessageKey NOT_RUNNING = MessageKey.of("frontiercore.command.web-not-running");

    private WebLink() {
    }

    /**
     * Runs the command for the given sender and returns the command result.
     *
     * @param service the web service
     * @param messages the message catalog
     * @param sender the issuing sender
     * @return {@code 1} once the link is presented, {@code 0} when the
     *         service issued no link
     */
    public static int run(final WebService service, final Messages messages,
            final CommandSender sender) {
        // The link carries only permissions that the service offers and this sender holds; a
        // sender holding none of them passes an empty set.
        final Set<String> granted = service.permissions().stream()
                .filter(sender::hasPermission)
                .collect(Collectors.toSet());
        final UUID operator = sender instanceof Entity entity ? entity.getUniqueId() : CONSOLE;
        final Optional<URI> link = service.createLink(operator, sender.getName(), granted);
        if (link.isEmpty()) {
            messages.send(sender, NOT_RUNNING);
            return 0;
        }
        // toMinutes truncates, so a validity of 90 seconds is shown as 1 minute.
        final long minutes = service.linkValidity().toMinutes();
        if (sender instanceof Entity) {
            // Players get a clickable message opening the link.
            final String language = messages.language(sender);
            sender.sendMessage(messages.component(language, LINK,
                    Placeholders.unparsed("minutes", minutes))
                    .clickEvent(ClickEvent.openUrl(link.get().toString())));
        } else {
            // The console gets the link as plain text.
            messages.send(sender, LINK_TEXT, Placeholders.unparsed("url", link.get().toString()),
                    Placeholders.unparsed("minutes", minutes));
        }
        return Command.SINGLE_SUCCESS;
    }
}
