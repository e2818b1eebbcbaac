// Stand-in for Minecraft's dedicated server start: opens ./world, ticks 20 times a second and runs
// each line typed on standard input as a console command; "stop" stops and saves.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;

/**
 * Unlike Minecraft's dedicated server, this start reads no eula.txt or server.properties, always
 * opens ./world and runs the tick loop on the main thread itself.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Path.of("world"));
        server.start();
        CommandSourceStack console = server.createCommandSourceStack(message -> System.out.println(message.getString()));
        System.out.println("Server started. Type a command, or stop.");

        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    String command = line.strip();
                    if (command.equals("stop")) break;
                    if (!command.isEmpty()) server.execute(() -> server.runCommand(command, console));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            server.execute(server::halt);
        }, "console");
        input.setDaemon(true);
        input.start();

        while (server.isRunning()) {
            long next = System.nanoTime() + 50_000_000L;
            server.tick();
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        server.stop();
        System.out.println("Server stopped.");
    }
}
