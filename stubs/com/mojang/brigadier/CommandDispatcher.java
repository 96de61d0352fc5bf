// Stand-in for Brigadier's CommandDispatcher: registers command trees and runs a command line
// through them, literals before arguments, following redirects and hiding nodes whose requirement fails.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                }
                reader.skip();
            }
            // Arguments read after a redirect go into the same context here, so the command sees
            // every argument of the line, while Brigadier parses the redirected part into a child
            // context whose command sees only its own arguments.
            CommandNode<S> parent = node.getRedirect() != null ? node.getRedirect() : node;
            List<CommandNode<S>> candidates = new ArrayList<>(parent.getChildren());
            candidates.sort(Comparator.comparing(child -> !child.isLiteral()));
            CommandSyntaxException argumentError = null;
            CommandNode<S> next = null;
            int start = reader.getCursor();
            for (CommandNode<S> child : candidates) {
                if (!child.canUse(source)) {
                    continue;
                }
                reader.setCursor(start);
                try {
                    if (child.parse(reader, context) && (!reader.canRead() || reader.peek() == ' ')) {
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    argumentError = e;
                }
            }
            if (next == null) {
                throw argumentError != null ? argumentError : new CommandSyntaxException("Unknown or incomplete command");
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return node.getCommand().run(context);
    }
}
